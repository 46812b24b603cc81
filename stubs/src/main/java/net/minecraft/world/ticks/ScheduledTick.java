// Stand-in for Minecraft: ScheduledTick, one pending block or fluid tick.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, long subTickOrder) {
}
