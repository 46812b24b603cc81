// Stand-in for Minecraft: PlacementContext, what placement modifiers see.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlacementContext {
    private final WorldGenLevel level;
    private final PlacedFeature topFeature;

    /**
     * The generator is dropped here, though Minecraft keeps it; topFeature is nullable here and an
     * Optional there.
     */
    public PlacementContext(WorldGenLevel level, ChunkGenerator generator, PlacedFeature topFeature) {
        this.level = level;
        this.topFeature = topFeature;
    }

    public WorldGenLevel getLevel() { return level; }
    public PlacedFeature topFeature() { return topFeature; }
    public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z); }
    public int getMinY() { return level.getMinY(); }
}
