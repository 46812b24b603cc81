// Stand-in for Minecraft: net.minecraft.client.renderer.BiomeColors, the grass, foliage and water tints of a place.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;

public class BiomeColors {
    /** Named by the mod's WaterTintMixin (@Shadow): without it the mixin cannot apply to this class. */
    public static final ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> biome.getGrassColor(x, z);
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getFoliageColor();
    public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> biome.getWaterColor();

    private BiomeColors() {
    }

    private static int getAverageColor(BlockAndTintGetter level, BlockPos pos, ColorResolver resolver) {
        return level.getBlockTint(pos, resolver);
    }

    public static int getAverageFoliageColor(BlockAndTintGetter level, BlockPos pos) {
        return getAverageColor(level, pos, FOLIAGE_COLOR_RESOLVER);
    }

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return getAverageColor(level, pos, WATER_COLOR_RESOLVER);
    }
}
