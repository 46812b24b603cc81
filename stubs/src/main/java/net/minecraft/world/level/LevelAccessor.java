// Stand-in for Minecraft: LevelAccessor, read/write access to a level with scheduled ticks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;

public interface LevelAccessor extends LevelReader, LevelWriter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    LevelTickAccess<Block> getBlockTicks();

    LevelTickAccess<Fluid> getFluidTicks();

    RandomSource getRandom();

    long getGameTime();

    MinecraftServer getServer();

    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }

    default boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) { getFluidTicks().schedule(pos, fluid, getGameTime() + delay); }

    default void scheduleTick(BlockPos pos, Block block, int delay) { getBlockTicks().schedule(pos, block, getGameTime() + delay); }
}
