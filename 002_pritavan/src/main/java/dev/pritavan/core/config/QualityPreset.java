/*
 * Fixed bundles of fifteen numeric and boolean settings, one per named level, are read through
 * public final fields, and a static lookup maps a name, ignoring case, to one level's valley-snap
 * radius.
 */
package dev.pritavan.core.config;

public enum QualityPreset {
    /**
     * Arguments bind by position to the constructor's parameters, so MEDIUM's leading 16, 768, 32,
     * 8 become gridSpacing, plateScale, terrainSampleSpacing and valleySnapRadius. Adding a
     * setting means inserting a value at the same position in every row.
     */
    POTATO   (24, 512,  48, 0, 1, 0, 0, false,1,2, 0, 0.0, 0.0, 0, 6),
    LOW      (20, 768,  40, 8, 1, 1, 1, false,1,2, 1, 2.0, 6.0, 2, 5),
    MEDIUM   (16, 768,  32, 8, 1, 1, 1, true, 1,3, 1, 2.0, 6.0, 4, 4),
    HIGH     (12, 1024, 24, 8, 1, 1, 1, true, 1,3, 1, 1.0, 5.0, 4, 3),
    EXTREME  (8,  1536, 16, 4, 1, 1, 1, true, 1,3, 1, 1.0, 3.0, 4, 2),
    MAX      (6,  2048, 0,  2, 1, 1, 1, true, 1,3, 2, 0.0, 0.0, 4, 2);

    public final int     gridSpacing;
    public final int     plateScale;
    public final int     terrainSampleSpacing;
    public final int     valleySnapRadius;
    public final int     prefetchRadius;
    public final int     vegetation;
    public final int     allWaterFlora;
    public final boolean clearFloatingSnow;
    public final int     allWaterBanks;
    public final int     underwaterFlora;
    public final int     terrainSamplingMode;
    public final double  gradeWindowAbove;
    public final double  gradeWindowBelow;
    public final int     terrainFit;
    public final int     lakeSampleSpacing;

    /**
     * Each parameter is copied into the final field of the same name, so a level's values cannot
     * change after the enum loads.
     */
    QualityPreset(int gridSpacing, int plateScale, int terrainSampleSpacing, int valleySnapRadius, int prefetchRadius,
                  int vegetation, int allWaterFlora, boolean clearFloatingSnow, int allWaterBanks, int underwaterFlora, int terrainSamplingMode,
                  double gradeWindowAbove, double gradeWindowBelow, int terrainFit, int lakeSampleSpacing) {
        this.gridSpacing = gridSpacing; this.plateScale = plateScale; this.terrainSampleSpacing = terrainSampleSpacing;
        this.valleySnapRadius = valleySnapRadius; this.prefetchRadius = prefetchRadius;
        this.vegetation = vegetation;
        this.allWaterFlora = allWaterFlora; this.clearFloatingSnow = clearFloatingSnow;
        this.allWaterBanks = allWaterBanks; this.underwaterFlora = underwaterFlora;
        this.terrainSamplingMode = terrainSamplingMode;
        this.gradeWindowAbove = gradeWindowAbove; this.gradeWindowBelow = gradeWindowBelow;
        this.terrainFit = terrainFit; this.lakeSampleSpacing = lakeSampleSpacing;
    }

    /** Valley-snap radius of the named preset as written, without overrides; MEDIUM's for an unknown name. */
    public static int legacyValleySnapRadius(String presetName) {
        // Matching ignores case, so "extreme" returns 4. A null name matches nothing, because
        // equalsIgnoreCase returns false for null.
        for (QualityPreset preset : values()) if (preset.name().equalsIgnoreCase(presetName)) return preset.valleySnapRadius;
        // Unknown or null names fall back to MEDIUM, which gives 8.
        return MEDIUM.valleySnapRadius;
    }
}
