// Stand-in for Minecraft: net.minecraft.client.color.block.BlockTintSources, the game's tint sources.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.BiomeColors;

public class BlockTintSources {
    private BlockTintSources() {
    }

    /** Water is tinted by the biome's water colour. */
    public static BlockTintSource water() {
        return (state, level, pos) -> BiomeColors.getAverageWaterColor(level, pos);
    }
}
