package dev.pritavan.core.terrain;

/**
 * Terrain heights for river planning. Only {@link #height} is required; the other readings
 * default to it, and a backend that can tell them apart overrides them.
 */
@FunctionalInterface
public interface TerrainSampler {
    /** Planning height of the column: the ground a stream is graded against. */
    double height(int x, int z);

    /** Top of the column including water and anything standing on the ground. */
    default double surfaceHeight(int x, int z) { return height(x, z); }

    /** Ground height as served to carving, possibly from a calibrated table. */
    default double groundHeight(int x, int z) { return height(x, z); }

    /** Ground height read from the terrain itself, never from a table. */
    default double groundHeightExact(int x, int z) { return groundHeight(x, z); }

    /** A cheap estimate of the height; only meaningful when {@link #hasEstimate()}. */
    default double estimate(int x, int z) { return height(x, z); }

    default boolean hasEstimate() { return false; }

    /** Whether a coarse grid may be filled from exact corners blended with estimates. */
    default boolean useHybridGridFill() { return false; }

    /** Whether groundHeight serves a baked table that the engine verifies per plate. */
    default boolean bakedCalibration() { return false; }

    /** Whether {@link #heightsBatch} is faster than one {@link #height} call per column. */
    default boolean batchCapable() { return false; }

    /** Heights of {@code count} columns at once into {@code out}. */
    default void heightsBatch(int[] xs, int[] zs, double[] out, int count) {
        for (int i = 0; i < count; i++) out[i] = height(xs[i], zs[i]);
    }

    /** Ground heights of {@code count} columns at once, as {@link #groundHeight} reads them. */
    default void groundHeightsBatch(int[] xs, int[] zs, double[] out, int count) {
        for (int i = 0; i < count; i++) out[i] = groundHeight(xs[i], zs[i]);
    }

    /** Ground height from the game's own generator, bypassing any replacement terrain. */
    default double groundHeightReal(int x, int z) { return groundHeightExact(x, z); }

    /** Surface height from the game's own generator, bypassing any replacement terrain. */
    default double surfaceHeightReal(int x, int z) { return surfaceHeight(x, z); }

    /** Water surface of a river the terrain itself carries here, or NaN where it has none. */
    default double riverSurface(int x, int z) { return Double.NaN; }

    /** Water class of the column's biome: 0 land, 1 river, 2 ocean. */
    default int waterBiomeClass(int x, int z) { return 0; }

    /** {@link #waterBiomeClass} at a height, for sources whose biomes vary with height. */
    default int waterBiomeClassAt(int x, int y, int z) { return waterBiomeClass(x, z); }

    /** Whether a stream may end in the sea at this point (the outlet biome settings). */
    default boolean outletBiomeOk(int x, int y, int z) { return true; }

    /** Whether the block at this height is open rather than ground. */
    default boolean openAt(int x, int y, int z) { return y > groundHeight(x, z); }
}
