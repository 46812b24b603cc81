// Stand-in for Minecraft: LevelTickAccess, where ticks are scheduled for blocks or fluids.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> {
    void schedule(BlockPos pos, T type, long triggerTick);
}
