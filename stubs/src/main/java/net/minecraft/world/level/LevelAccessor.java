// Stand-in for Minecraft: LevelAccessor, read/write access to a level with scheduled ticks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;

public interface LevelAccessor extends LevelReader, LevelWriter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    LevelTickAccess<Fluid> getFluidTicks();

    RandomSource getRandom();

    long getGameTime();

    MinecraftServer getServer();

    /**
     * Passes only the trigger time; Minecraft's ScheduledTick also carries a priority and a
     * sub-tick order.
     */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) { getFluidTicks().schedule(pos, fluid, getGameTime() + delay); }
}
