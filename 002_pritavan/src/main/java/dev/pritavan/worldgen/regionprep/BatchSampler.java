package dev.pritavan.worldgen.regionprep;

import dev.pritavan.core.terrain.TerrainSampler;

/**
 * Decorates a {@link TerrainSampler} with the {@link PrepBackend} fast path for
 * batched column heights: one dispatch replaces what would otherwise be one
 * CPU density walk per column. Everything else delegates unchanged.
 */
public final class BatchSampler implements TerrainSampler {
    private final TerrainSampler inner;
    private final PrepBackend backend;

    public BatchSampler(TerrainSampler inner, PrepBackend backend) {
        this.inner = inner;
        this.backend = backend;
    }

    @Override
    public boolean batchCapable() {
        // Reports capable until the backend is marked broken, including before the self-test
        // verdict; a batch call made then waits for the verdict inside backend.heights.
        return !backend.broken();
    }

    @Override
    public void heightsBatch(int[] xs, int[] zs, double[] out, int count) {
        // A false result may follow partial GPU slices, so all count columns are recomputed, not
        // just the missing ones.
        if (!backend.heights(xs, zs, out, count)) {
            // GPU refused or failed: fill the whole batch on the CPU, on this thread.
            for (int i = 0; i < count; i++) out[i] = inner.height(xs[i], zs[i]);
        }
    }

    @Override public double height(int x, int z) { return inner.height(x, z); }
    @Override public double surfaceHeight(int x, int z) { return inner.surfaceHeight(x, z); }
    @Override public double groundHeight(int x, int z) { return inner.groundHeight(x, z); }
    @Override public boolean hasEstimate() { return inner.hasEstimate(); }
    @Override public boolean useHybridGridFill() { return inner.useHybridGridFill(); }
    @Override public double estimate(int x, int z) { return inner.estimate(x, z); }
    @Override public double groundHeightExact(int x, int z) { return inner.groundHeightExact(x, z); }
    @Override public boolean bakedCalibration() { return inner.bakedCalibration(); }
    @Override public boolean openAt(int x, int y, int z) { return inner.openAt(x, y, z); }
}
