// Stand-in for Minecraft: WorldGenerationContext, min y and height while generating.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
        minY = Math.max(level.getMinY(), generator.getMinY());
        height = Math.min(level.getHeight(), generator.getGenDepth());
    }

    public int getMinGenY() { return minY; }
    public int getGenDepth() { return height; }
}
