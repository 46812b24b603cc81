// Stand-in for Minecraft: NoiseSettings, vertical extent and cell size of noise generation.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public static final NoiseSettings OVERWORLD_NOISE_SETTINGS = new NoiseSettings(-64, 384, 1, 2);

    public int getCellHeight() { return noiseSizeVertical << 2; }
    public int getCellWidth() { return noiseSizeHorizontal << 2; }

    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int min = Math.max(minY, level.getMinY());
        int max = Math.min(minY + height, level.getMaxY() + 1) - min;
        return new NoiseSettings(min, max, noiseSizeHorizontal, noiseSizeVertical);
    }
}
