// Stand-in for Minecraft: StructurePlacement, which chunks may start a structure of a set (the stand-in has
// no structure sets, so the base placement allows none).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
