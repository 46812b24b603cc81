// Stand-in for Minecraft: StaticCache2D, values for a square of chunk positions around a centre.
package net.minecraft.util;

import java.util.function.BiFunction;

public final class StaticCache2D<T> {
    private final int minX, minZ, size;
    private final Object[] values;

    private StaticCache2D(int centerX, int centerZ, int radius, BiFunction<Integer, Integer, T> factory) {
        this.minX = centerX - radius;
        this.minZ = centerZ - radius;
        this.size = radius * 2 + 1;
        this.values = new Object[size * size];
        for (int dz = 0; dz < size; dz++) for (int dx = 0; dx < size; dx++) values[dz * size + dx] = factory.apply(minX + dx, minZ + dz);
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int radius, BiFunction<Integer, Integer, T> factory) {
        return new StaticCache2D<>(centerX, centerZ, radius, factory);
    }

    public boolean contains(int x, int z) { return x >= minX && x < minX + size && z >= minZ && z < minZ + size; }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        if (!contains(x, z)) throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ")");
        return (T) values[(z - minZ) * size + (x - minX)];
    }
}
