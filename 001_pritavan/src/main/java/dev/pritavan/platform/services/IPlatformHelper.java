package dev.pritavan.platform.services;

import dev.pritavan.core.config.WatershedSize;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Platform hooks that shared code calls through. Every method except getPlatformName, isModLoaded
 * and isDevelopmentEnvironment has a default. A platform therefore overrides only the hooks it
 * supports or exposes in its config.
 */
public interface IPlatformHelper {
    /** The game's configuration directory. */
    default Path configDir() {
        // This is a relative path, so it resolves against the process working directory.
        return Path.of("config");
    }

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

    /** A loaded mod's version string, or null if absent. */
    default String modVersion(String modId) {
        // Null stands for an unknown or absent version, so callers must handle it.
        return null;
    }

    /**
     * Check if the game is currently in a development environment.
     *
     * @return True if in a development environment, false otherwise.
     */
    boolean isDevelopmentEnvironment();

    // Config passthroughs — the "terrain accuracy" preset name plus the generation switches,
    // driven by the platform's config.
    default String terrainAccuracyPreset() { return "unknown"; }
    default boolean generateStreams() { return true; }

    /**
     * Off by default. Unless a platform overrides offloadToClient, it also reports every frame as
     * not sent.
     */
    default boolean offloadRegionBuilds() { return false; }

    default boolean helpPrepareRegions() { return true; }

    default int helpRegionsAtOnce() { return 3; }

    /** Sends a region-build frame to a client. Returns false when it was not sent. */
    default boolean offloadToClient(ServerPlayer player, byte[] frame) { return false; }

    /** Sends a client-built region frame to the server. No-op by default. */
    default void offloadToServer(byte[] frame) { }

    default boolean generateLakes() { return true; }

    /**
     * True when either streams or lakes are on, and false only when both are off. It follows
     * whatever the platform returns for those two hooks.
     */
    default boolean generateRivers() { return generateStreams() || generateLakes(); }

    /** The water state a stream places; plain vanilla water by default. */
    default BlockState streamWaterState(int flowDir8) {
        // The flowDir8 argument is ignored here because vanilla water carries no flow direction.
        return Blocks.WATER.defaultBlockState();
    }

    /** The falling water state a stream places. Null by default. */
    default BlockState streamFallingState(int flowDir8) { return null; }

    default boolean flowVanillaRivers() { return false; }

    default boolean riverSeamAgreement() { return true; }

    default int bankFeatures() { return 3; }

    default boolean vanillaWaterFlow() { return false; }

    default double vesselDriftSpeed() { return 30.0; }

    default boolean fastChunkLoading() { return true; }

    default boolean gpuAcceleration() { return false; }

    /** Local biome wetness; 1 by default. */
    default double biomeWetness(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return 1.0;
    }
    default int gridSpacing() { return 16; }
    /** The config's {@code terrain_fit}. */
    default int terrainFit() { return 4; }
    default double widthScale() { return 1.0; }
    default double wetnessMultiplier() { return 1.0; }
    default double wetnessDryFloor() { return 0.02; }
    /** Minimum stream length in blocks. */
    default int minStreamLength() { return 75; }
    default int minLengthScope() { return 2; }
    default int riverDrainageSize() { return 1; }
    default double lakeMinArea() { return 1024; }
    default double lakeMaxArea() { return 0; }
    /**
     * Follows WatershedSize.DEFAULT rather than a separate literal, so the two stay in step.
     */
    default int plateScale() { return WatershedSize.DEFAULT.blocks(); }
    default int terrainSampleSpacing() { return 32; }
    default int valleySnapRadius() { return 8; }
    default int lakeSampleSpacing() { return 4; }
    default boolean legacyShaping() { return false; }
    default boolean adaptiveGridRead() { return true; }
    default boolean alignReadPoints() { return true; }
    default int prefetchRadius() { return 1; }
    default boolean connectNearbyWater() { return false; }
    default int connectRadius() { return 24; }
    default boolean sinkRooted() { return false; }
    default double growDensity() { return 0.75; }
    default boolean confineToBanks() { return false; }
    default boolean containmentBerm() { return true; }
    default double meanderStrength() { return 1.2; }
    default double baseWidth() { return 0.4; }
    default double maxWidth() { return 10.0; }
    default double streamDepth() { return 0.24; }
    default double widthFollowsSlope() { return 0.5; }
    default double widthFollowsClimate() { return 0.5; }
    default double widthVariation() { return 0.5; }
    default double depthFollowsTerrain() { return 0.5; }
    default double bendAsymmetry() { return 0.5; }
    default double channelBars() { return 0.5; }
    default double deltaMouths() { return 0.5; }
    default double bankNoise() { return 0.21; }
    default boolean bermYieldToStreams() { return true; }
    default boolean customBanks() { return true; }
    default int physicsModWater() { return 1; }
    /** Comma-list of biome ids/tags. */
    default String outletBiomes() { return "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp"; }
    default boolean reterraforgedCompat() { return true; }
    default boolean fastOceanSkip() { return true; }
    default boolean fastTerrainEstimate() { return true; }
    default int terrainSamplingMode() { return 1; }
    default double gradeWindowAbove() { return 2.0; }
    default double gradeWindowBelow() { return 6.0; }

    default int vegetation() { return 1; }
    default int allWaterFlora() { return 1; }
    default int allWaterBanks() { return 1; }
    default int floraRadius() { return 5; }
    default int biomeBoostPercent() { return 4; }
    /** Biome ids/tags the biome boost skips — comma list. */
    default String biomeBoostBlacklist() { return ""; }

    /** Biome ids/tags excluded from streams — comma list. */
    default String streamBiomeBlacklist() { return ""; }

    /** Biome ids/tags excluded from underwater flora — comma list. */
    default String underwaterFloraBiomeBlacklist() { return ""; }

    default int bankGrassPercent() { return 40; }

    default int underwaterFlora() { return 3; }

    default int underwaterFloraPercent() { return 35; }

    default boolean clearFloatingSnow() { return true; }

    /** True unless the stream rebiome mode is 0 (off). */
    default boolean rebiomeStreams() { return rebiomeStreamsMode() != 0; }

    /** True unless the lake rebiome mode is 0 (off). */
    default boolean rebiomeLakes() { return rebiomeLakesMode() != 0; }

    /**
     * Mode 1 makes rebiomeStreams() true by default. Any nonzero mode, such as 2, also counts as
     * on.
     */
    default int rebiomeStreamsMode() { return 1; }

    /**
     * Mode 1 makes rebiomeLakes() true by default; only 0 turns it off.
     */
    default int rebiomeLakesMode() { return 1; }

    default boolean welcomeMessage() { return true; }

    /** "development" or "production", depending on the environment. */
    default String getEnvironmentName() {
        // Derived from isDevelopmentEnvironment, so a platform only needs to override that one
        // hook.
        return isDevelopmentEnvironment() ? "development" : "production";
    }
}
