/*
 * Holds one fixed row of thirteen tuning values per preset. The constructor copies each argument
 * straight into a public final field of the same name, so callers read a preset's settings
 * directly, with no lookup or computation.
 */
package dev.pritavan.core.config;

/** Graphics-quality presets, from the fastest ({@link #POTATO}) to the most
 *  detailed ({@link #MAX}). */
public enum QualityPreset {
    /**
     * Values follow the constructor's parameter order. From POTATO down to MAX, gridSpacing falls
     * 24, 20, 16, 12, 8, 6 and plateScale never falls (512 up to 2048). POTATO is the only row
     * with valleySnapRadius, vegetation, allWaterFlora and terrainSamplingMode all 0.
     */
    POTATO (24,  512, 48, 0,   1, 0,   0, false,   1, 2, 0, 0.0, 0.0),
    LOW    (20,  768, 40, 8,   1, 1,   1, false,   1, 2, 1, 2.0, 6.0),
    MEDIUM (16,  768, 32, 8,   1, 1,   1, true,    1, 3, 1, 2.0, 6.0),
    HIGH   (12, 1024, 24, 8,   1, 1,   1, true,    1, 3, 1, 1.0, 5.0),
    EXTREME( 8, 1536, 16, 4,   1, 1,   1, true,    1, 3, 1, 1.0, 3.0),
    /**
     * MAX is the only row with terrainSampleSpacing 0 and terrainSamplingMode 2. Like POTATO, its
     * two grade windows are 0.0.
     */
    MAX    ( 6, 2048,  0, 2,   1, 1,   1, true,    1, 3, 2, 0.0, 0.0);

    public final int gridSpacing;
    public final int plateScale;
    public final int terrainSampleSpacing;
    public final int valleySnapRadius;
    public final int prefetchRadius;
    public final int vegetation;
    public final int allWaterFlora;
    /** Whether floating snow is cleared. */
    public final boolean clearFloatingSnow;
    /** All-water bank dressing level. */
    public final int allWaterBanks;
    /** Underwater flora level. */
    public final int underwaterFlora;
    /** Terrain sampling mode. */
    public final int terrainSamplingMode;
    /** Grade window above the water line. */
    public final double gradeWindowAbove;
    /** Grade window below the water line. */
    public final double gradeWindowBelow;

    /**
     * Many parameters share a type, so reordering them here or in the rows would move values into
     * the wrong fields without any compile error.
     */
    QualityPreset(int gridSpacing, int plateScale, int terrainSampleSpacing,
                  int valleySnapRadius, int prefetchRadius,
                  int vegetation, int allWaterFlora, boolean clearFloatingSnow,
                  int allWaterBanks, int underwaterFlora,
                  int terrainSamplingMode, double gradeWindowAbove,
                  double gradeWindowBelow) {
        this.gridSpacing = gridSpacing;
        this.plateScale = plateScale;
        this.terrainSampleSpacing = terrainSampleSpacing;
        this.valleySnapRadius = valleySnapRadius;
        this.prefetchRadius = prefetchRadius;
        this.vegetation = vegetation;
        this.allWaterFlora = allWaterFlora;
        this.clearFloatingSnow = clearFloatingSnow;
        this.allWaterBanks = allWaterBanks;
        this.underwaterFlora = underwaterFlora;
        this.terrainSamplingMode = terrainSamplingMode;
        this.gradeWindowAbove = gradeWindowAbove;
        this.gradeWindowBelow = gradeWindowBelow;
    }
}
