// Stand-in for Minecraft: StructureSet, structures that share a placement.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<Holder<Structure>> structures, StructurePlacement placement) {
}
