// Stand-in for Minecraft: ScopedDensityBuffer, sampled densities of a volume, released on close.
package net.minecraft.world.level.levelgen.densityfunction;

public final class ScopedDensityBuffer implements AutoCloseable {
    private float[] values;

    ScopedDensityBuffer(float[] values) { this.values = values; }

    public float get(int index) {
        if (values == null) throw new IllegalStateException("Density buffer used after close");
        return values[index];
    }

    @Override public void close() { values = null; }
}
