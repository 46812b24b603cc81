// Stand-in for Minecraft: net.minecraft.world.level.BlockAndTintGetter, blocks plus the biome tints at them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    int getBlockTint(BlockPos pos, ColorResolver resolver);
}
