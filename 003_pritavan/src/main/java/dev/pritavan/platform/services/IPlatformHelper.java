package dev.pritavan.platform.services;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loader hooks. Only getPlatformName, isModLoaded and isDevelopmentEnvironment lack a default, and
 * every other method falls back to the built-in value below. generateRivers is derived from the
 * stream and lake switches, so it is true unless both are off.
 */
public interface IPlatformHelper {

    /* Config-mirror defaults; loader implementations override them with
     * their configured values. */
    /** Directory holding the config files. */
    default Path configDir() { return Path.of("config"); }

    /**
     * Gets the name of the current platform
     *
     * @return The name of the current platform.
     */
    String getPlatformName();

    /**
     * Checks if a mod with the given id is loaded.
     *
     * @param modId The mod to check if it is loaded.
     * @return True if the mod is loaded, false otherwise.
     */
    boolean isModLoaded(String modId);

    /**
     * Raw version string of a loaded mod, or {@code null} when absent/unknown.
     */
    default String modVersion(String modId) { return null; }

    /**
     * Check if the game is currently in a development environment.
     *
     * @return True if in a development environment, false otherwise.
     */
    boolean isDevelopmentEnvironment();

    /**
     * Name of the terrain accuracy preset in effect. Default "unknown".
     */
    default String terrainAccuracyPreset() { return "unknown"; }

    /** Master stream switch. */
    default boolean generateStreams() { return true; }

    /** Master lake switch. */
    default boolean generateLakes() { return true; }

    /**
     * Rivers active at all: true when streams or lakes are generated.
     */
    default boolean generateRivers() { return generateStreams() || generateLakes(); }

    /**
     * The water block state for a stream cell with the given flow direction.
     * Default plain water.
     */
    default BlockState streamWaterState(int flowDir8) {
        // Ignores flowDir8. Without a loader-specific fluid, the direction is not stored in the
        // state.
        return Blocks.f_49990_.m_49966_();
    }

    /**
     * Falling stream water state for the given flow direction, or null when
     * the loader provides none.
     */
    default BlockState streamFallingState(int flowDir8) {
        // Callers must handle null, which is the result whenever a loader does not override this.
        return null;
    }

    /**
     * Flow vanilla rivers. Off by default.
     */
    default boolean flowVanillaRivers() { return false; }

    /**
     * Cross-seam agreement between river cells. On by default.
     */
    default boolean riverSeamAgreement() { return true; }

    /**
     * River bank feature level. Default 3.
     */
    default int bankFeatures() { return 3; }

    /**
     * Flow real flowing water on the surface streams. Default off.
     */
    default boolean vanillaWaterFlow() { return false; }

    /** Drift speed of vessels. Default 30.0. */
    default double vesselDriftSpeed() { return 30.0; }

    /**
     * Fast chunk loading path. Default on.
     */
    default boolean fastChunkLoading() { return true; }

    /**
     * GPU acceleration. Default off.
     */
    default boolean gpuAcceleration() { return false; }

    /**
     * Runoff wetness of a biome. Neutral default 1.0.
     */
    default double biomeWetness(Holder<Biome> biome) {
        return 1.0;
    }

    /**
     * Fallback tuning values for loaders that supply no setting. Changing a value here only
     * affects loaders that leave the matching getter unoverridden.
     */
    default int gridSpacing()              { return 16; }
    default double widthScale()            { return 1.0; }
    default double wetnessMultiplier()     { return 1.0; }
    default double wetnessDryFloor()       { return 0.02; }
    default int minStreamLength()          { return 50; }
    default int minLengthScope()           { return 2; }
    default int riverDrainageSize()        { return 1; }
    default double lakeMinArea()           { return 1024.0; }
    default double lakeMaxArea()           { return 0.0; }
    default int plateScale()               { return 768; }
    /** Grid spacing (blocks) for terrain sampling. */
    default int terrainSampleSpacing()     { return 32; }
    default int valleySnapRadius()         { return 8; }
    default int prefetchRadius()           { return 5; }
    /** Connect nearby waters. */
    default boolean connectNearbyWater() { return false; }
    default int connectRadius()            { return 24; }
    default boolean sinkRooted()           { return false; }
    default double growDensity()           { return 0.75; }
    default boolean confineToBanks()       { return false; }
    default boolean containmentBerm()      { return true; }
    default double meanderStrength()       { return 1.2; }
    default double baseWidth()             { return 0.4; }
    default double maxWidth()              { return 10.0; }
    default double streamDepth()           { return 0.24; }
    default double widthFollowsSlope()    { return 0.5; }
    default double widthFollowsClimate()  { return 0.5; }
    default double widthVariation()       { return 0.5; }
    default double depthFollowsTerrain()  { return 0.5; }
    default double bendAsymmetry()        { return 0.5; }
    default double channelBars()          { return 0.5; }
    default double deltaMouths()          { return 0.5; }
    default double bankNoise()             { return 0.21; }
    default boolean bermYieldToStreams()   { return true; }
    default boolean customBanks()          { return true; }
    default int physicsModWater()          { return 1; }
    /** Comma-separated biome tags where rivers may end. */
    default String outletBiomes() { return "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp,#c:is_wet"; }
    default boolean reterraforgedCompat()  { return true; }
    default boolean fastOceanSkip()        { return true; }
    default boolean fastTerrainEstimate()  { return true; }
    default int terrainSamplingMode()      { return 1; }
    /**
     * Grade window defaults are 2.0 above and 6.0 below. A loader may take them from a preset
     * instead of separate settings.
     */
    default double gradeWindowAbove()      { return 2.0; }
    default double gradeWindowBelow()      { return 6.0; }

    /** Vegetation level. Default 2. */
    default int vegetation()               { return 2; }
    /** All-water flora level. Default 2. */
    default int allWaterFlora() {
        return 2;
    }
    /** All-water banks level. Default 1. */
    default int allWaterBanks() {
        return 1;
    }
    /** Flora radius (blocks). Default 5. */
    default int floraRadius() {
        return 5;
    }
    /** Biome boost percentage (0..100). Default 4. */
    default int biomeBoostPercent()       { return 4; }
    default String biomeBoostBlacklist()  { return ""; }
    default String streamBiomeBlacklist() { return ""; }
    default String underwaterFloraBiomeBlacklist() { return ""; }
    /** Bank grass density (0..100). Default 40. */
    default int bankGrassPercent()        { return 40; }
    /** Underwater flora level. Default 2. */
    default int underwaterFlora() {
        return 2;
    }
    /** Underwater flora density (0..100). Default 35. */
    default int underwaterFloraPercent() { return 35; }
    /** Clear floating snow. Default on. */
    default boolean clearFloatingSnow() {
        return true;
    }
    /** First-join welcome message. Default on. */
    default boolean welcomeMessage() { return true; }

    /**
     * Derived from the mode hooks, so implementations override rebiomeStreamsMode and
     * rebiomeLakesMode rather than these. Any nonzero mode counts as on: mode 1 and mode 2 both
     * give true.
     */
    default boolean rebiomeStreams() { return rebiomeStreamsMode() != 0; }
    default boolean rebiomeLakes() { return rebiomeLakesMode() != 0; }

    /** Stream rebiome mode; 0 off. Default 1. */
    default int rebiomeStreamsMode() {
        return 1;
    }

    /** Lake rebiome mode; 0 off. Default 1. */
    default int rebiomeLakesMode() {
        return 1;
    }

    /**
     * Returns the name of the current environment type as a string.
     *
     * @return A string representing the environment type, either "development" or
     * "production".
     */
    default String getEnvironmentName() {
        // Only two names are produced. Anything not flagged as development reports as production.
        return isDevelopmentEnvironment() ? "development" : "production";
    }

}
