// Stand-in for Minecraft: PalettedContainer, a cubic array of values (no real palette compression).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int bits;
    private final Object[] values;

    /** A container of (1 << bits)^3 cells, all {@code initial}. */
    public PalettedContainer(int bits, T initial) {
        this.bits = bits;
        this.values = new Object[1 << (3 * bits)];
        Arrays.fill(values, initial);
    }

    private int index(int x, int y, int z) { return (y << bits | z) << bits | x; }

    @SuppressWarnings("unchecked")
    @Override public T get(int x, int y, int z) { return (T) values[index(x, y, z)]; }

    public void set(int x, int y, int z, T value) { values[index(x, y, z)] = value; }

    /**
     * Unlike the game's PalettedContainer, which fails when two threads use it at once, this stub
     * locks, so one caller waits.
     */
    @SuppressWarnings("unchecked")
    public synchronized T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    @SuppressWarnings("unchecked")
    @Override public boolean maybeHas(Predicate<T> predicate) {
        for (Object v : values) if (predicate.test((T) v)) return true;
        return false;
    }
}
