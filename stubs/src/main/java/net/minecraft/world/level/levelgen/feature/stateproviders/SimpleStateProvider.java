// Stand-in for Minecraft: SimpleStateProvider, always the same state.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public class SimpleStateProvider extends BlockStateProvider {
    private final BlockState state;

    protected SimpleStateProvider(BlockState state) { this.state = state; }

    public BlockState state() { return state; }

    @Override public BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos) { return state; }
}
