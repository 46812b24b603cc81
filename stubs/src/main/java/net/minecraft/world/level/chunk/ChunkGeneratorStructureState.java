// Stand-in for Minecraft: ChunkGeneratorStructureState, the structure sets a generator may place (none in the
// stand-in's overworld).
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    /**
     * Holds only the random state and structure sets; Minecraft's class also computes structure
     * placement positions such as concentric rings.
     */
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(RandomState randomState, List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    public RandomState randomState() { return randomState; }
    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
}
