// Stand-in for Minecraft: LevelTicks, the scheduled ticks of a level, run in trigger order.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;

public class LevelTicks<T> implements LevelTickAccess<T> {
    private final PriorityQueue<ScheduledTick<T>> queue = new PriorityQueue<>(
            Comparator.<ScheduledTick<T>>comparingLong(ScheduledTick::triggerTick).thenComparingLong(ScheduledTick::subTickOrder));
    private final Set<Key<T>> pending = new HashSet<>();
    private long nextOrder;

    private record Key<T>(BlockPos pos, T type) {}

    @Override
    public synchronized void schedule(BlockPos pos, T type, long triggerTick) {
        BlockPos at = pos.immutable();
        if (pending.add(new Key<>(at, type))) queue.add(new ScheduledTick<>(type, at, triggerTick, nextOrder++));
    }

    /**
     * Runs every tick due at {@code gameTime} whose position {@code canTick} allows, at most {@code maxTicks} of them,
     * in scheduling order; due ticks at other positions stay scheduled.
     */
    public void tick(long gameTime, int maxTicks, Predicate<BlockPos> canTick, BiConsumer<BlockPos, T> runner) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        List<ScheduledTick<T>> held = new ArrayList<>();
        synchronized (this) {
            while (!queue.isEmpty() && queue.peek().triggerTick() <= gameTime && due.size() < maxTicks) {
                ScheduledTick<T> t = queue.poll();
                if (!canTick.test(t.pos())) {
                    held.add(t);
                    continue;
                }
                pending.remove(new Key<>(t.pos(), t.type()));
                due.add(t);
            }
            queue.addAll(held);
        }
        for (ScheduledTick<T> t : due) runner.accept(t.pos(), t.type());
    }
}
