// Stand-in for Minecraft: StructureTemplatePool, a pool of jigsaw pieces and their projection.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    public enum Projection { TERRAIN_MATCHING, RIGID }
}
