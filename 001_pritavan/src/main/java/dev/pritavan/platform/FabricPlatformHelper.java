/*
 * Supplies the Fabric loader's side of the shared platform interface, so common generation code
 * can read settings, loader facts and networking without referring to Fabric types. Most methods
 * forward directly to static getters on StreamsSettings, overriding the fixed defaults the
 * interface would otherwise return. Loader questions go to the FabricLoader singleton, and
 * region-build frames go to the Fabric server and client networking classes. The class holds no
 * fields, so each call re-reads its source.
 */
package dev.pritavan.platform;

import dev.pritavan.config.StreamsSettings;
import dev.pritavan.fabric.client.OffloadClientNet;
import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.fabric.fluid.StreamLiquidBlock;
import dev.pritavan.fabric.mixin.BiomeClimateAccessor;
import dev.pritavan.fabric.net.OffloadNet;
import dev.pritavan.platform.services.IPlatformHelper;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Exposes every setting it overrides under the interface's method name, even where the
 * StreamsSettings getter is spelled differently, as with the rebiome modes.
 */
public class FabricPlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public BlockState streamWaterState(int flowDir8) {
        // With the baked stream fluid setting off, this falls back to the interface default, which
        // is plain vanilla water whatever the direction. With it on, an out-of-range direction
        // such as 12 is stored as 8, and -1 as 0.
        if (!StreamsSettings.bakedStreamFluid()) return IPlatformHelper.super.streamWaterState(flowDir8);
        // Flow direction is clamped into the block's FLOW range (0..8)
        return StreamFluids.STREAM_BLOCK.defaultBlockState()
                .setValue(StreamLiquidBlock.FLOW, net.minecraft.util.Mth.clamp(flowDir8, 0, 8));
    }

    @Override
    public BlockState streamFallingState(int flowDir8) {
        // With baked fluid off, the interface default returns null, so callers of this method must
        // handle a null state.
        if (!StreamsSettings.bakedStreamFluid()) return IPlatformHelper.super.streamFallingState(flowDir8);
        // Level 8 is the value vanilla liquid blocks use to mark falling liquid, and it is set
        // before the same 0..8 flow clamp used for still stream water.
        return StreamFluids.STREAM_BLOCK.defaultBlockState()
                .setValue(BlockStateProperties.LEVEL, 8)
                .setValue(StreamLiquidBlock.FLOW, net.minecraft.util.Mth.clamp(flowDir8, 0, 8));
    }

    @Override
    public boolean flowVanillaRivers() {
        return StreamsSettings.flowVanillaRivers();
    }

    @Override
    public String terrainAccuracyPreset() {
        // Reports the enum constant's name of the active quality preset, replacing the interface's
        // "unknown" placeholder.
        return StreamsSettings.qualityPreset().name();
    }

    @Override
    public boolean vanillaWaterFlow() {
        return StreamsSettings.vanillaWaterFlow();
    }

    @Override
    public double vesselDriftSpeed() {
        return StreamsSettings.vesselDriftSpeed();
    }

    @Override
    public boolean isModLoaded(String modId) {
        // Answers from the Fabric loader's registry of mod containers, so it reflects mods present
        // at launch.
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public String modVersion(String modId) {
        // A missing container leaves the Optional empty and yields null, matching the interface
        // contract. A present one gives its metadata's human-readable version string.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public boolean generateStreams() {
        return StreamsSettings.generateStreams();
    }

    @Override
    public boolean offloadRegionBuilds() {
        return StreamsSettings.offloadRegionBuilds();
    }

    @Override
    public boolean helpPrepareRegions() {
        return StreamsSettings.helpPrepareRegions();
    }

    /**
     * Overrides the interface default of 3 with the configured count.
     */
    @Override
    public int helpRegionsAtOnce() {
        return StreamsSettings.helpRegionsAtOnce();
    }

    /**
     * Returns whatever OffloadNet reports. Per the interface contract, false means the frame was
     * not sent, so the caller must not assume the client received it.
     */
    @Override
    public boolean offloadToClient(ServerPlayer player, byte[] frame) {
        return OffloadNet.toClient(player, frame);
    }

    /**
     * Runs on the client and forwards the built frame through the client networking class. The
     * interface default does nothing here, so this override is what lets a client send a frame to
     * the server.
     */
    @Override
    public void offloadToServer(byte[] frame) {
        OffloadClientNet.toServer(frame);
    }

    /**
     * The interface's generateRivers is true when either this or generateStreams is true.
     * Disabling both, therefore, turns rivers off as well.
     */
    @Override
    public boolean generateLakes() {
        return StreamsSettings.generateLakes();
    }

    /**
     * The cast to Object lets the instanceof test compile even though Biome does not itself
     * declare the accessor interface, which the mixin adds at runtime. A biome lacking the
     * accessor gets 1.0, the same value the interface default returns.
     */
    @Override
    public double biomeWetness(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        // Reads the biome's climate downfall through the accessor mixin; 1.0 when unavailable.
        return (Object) biome.value() instanceof BiomeClimateAccessor climate
                ? climate.pritavan$climate().downfall() : 1.0;
    }

    /**
     * Replaces the interface's fixed 16 with the configured grid spacing. Callers see a changed
     * setting on the next call because nothing is stored here.
     */
    @Override
    public int gridSpacing() {
        return StreamsSettings.gridSpacing();
    }

    @Override
    public int terrainFit() {
        return StreamsSettings.terrainFit();
    }

    @Override
    public double widthScale() {
        return StreamsSettings.widthScale();
    }

    @Override
    public double wetnessMultiplier() {
        return StreamsSettings.wetnessMultiplier();
    }

    @Override
    public double wetnessDryFloor() {
        return StreamsSettings.wetnessDryFloor();
    }

    @Override
    public int minStreamLength() {
        return StreamsSettings.minStreamLength();
    }

    @Override
    public int minLengthScope() {
        return StreamsSettings.minLengthScope();
    }

    @Override
    public int riverDrainageSize() {
        return StreamsSettings.riverDrainageSize();
    }

    @Override
    public double lakeMinArea() {
        return StreamsSettings.lakeMinArea();
    }

    @Override
    public double lakeMaxArea() {
        return StreamsSettings.lakeMaxArea();
    }

    /**
     * The interface default takes this value from WatershedSize.DEFAULT in blocks. Here, the
     * configured plate scale supplies it instead.
     */
    @Override
    public int plateScale() {
        return StreamsSettings.plateScale();
    }

    @Override
    public int terrainSampleSpacing() {
        return StreamsSettings.terrainSampleSpacing();
    }

    @Override
    public int valleySnapRadius() {
        return StreamsSettings.valleySnapRadius();
    }

    @Override
    public int lakeSampleSpacing() {
        return StreamsSettings.lakeSampleSpacing();
    }

    @Override
    public boolean legacyShaping() {
        return StreamsSettings.legacyShaping();
    }

    @Override
    public boolean adaptiveGridRead() {
        return StreamsSettings.adaptiveGridRead();
    }

    @Override
    public boolean alignReadPoints() {
        return StreamsSettings.alignReadPoints();
    }

    @Override
    public boolean fastChunkLoading() {
        return StreamsSettings.fastChunkLoading();
    }

    @Override
    public int prefetchRadius() {
        return StreamsSettings.prefetchRadius();
    }

    @Override
    public boolean connectNearbyWater() {
        return StreamsSettings.connectNearbyWater();
    }

    @Override
    public int connectRadius() {
        return StreamsSettings.connectRadius();
    }

    @Override
    public double growDensity() {
        return StreamsSettings.growDensity();
    }

    @Override
    public double baseWidth() {
        return StreamsSettings.baseWidth();
    }

    @Override
    public double maxWidth() {
        return StreamsSettings.maxWidth();
    }

    @Override
    public double meanderStrength() {
        return StreamsSettings.meanderStrength();
    }

    @Override
    public double streamDepth() {
        return StreamsSettings.streamDepth();
    }

    @Override
    public double widthFollowsSlope() {
        return StreamsSettings.widthFollowsSlope();
    }

    @Override
    public double widthFollowsClimate() {
        return StreamsSettings.widthFollowsClimate();
    }

    @Override
    public double widthVariation() {
        return StreamsSettings.widthVariation();
    }

    @Override
    public double depthFollowsTerrain() {
        return StreamsSettings.depthFollowsTerrain();
    }

    @Override
    public double bendAsymmetry() {
        return StreamsSettings.bendAsymmetry();
    }

    @Override
    public double channelBars() {
        return StreamsSettings.channelBars();
    }

    @Override
    public double deltaMouths() {
        return StreamsSettings.deltaMouths();
    }

    @Override
    public int vegetation() {
        return StreamsSettings.vegetation();
    }

    @Override
    public int allWaterFlora() {
        return StreamsSettings.allWaterFlora();
    }

    @Override
    public int allWaterBanks() {
        return StreamsSettings.allWaterBanks();
    }

    @Override
    public boolean customBanks() {
        return StreamsSettings.customBanks();
    }

    @Override
    public boolean fastTerrainEstimate() {
        return StreamsSettings.fastTerrainEstimate();
    }

    /**
     * Returns the configured int mode in place of the interface's fixed 1.
     */
    @Override
    public int terrainSamplingMode() {
        return StreamsSettings.terrainSamplingMode();
    }

    /**
     * Starts from the active quality preset's gradeWindowAbove field and returns whatever
     * PresetOverrides gives for it. This path replaces the interface's fixed 2.0 with a per-preset
     * base.
     */
    @Override
    public double gradeWindowAbove() {
        return PresetOverrides.gradeWindowAbove(StreamsSettings.qualityPreset().gradeWindowAbove);
    }

    /**
     * Mirrors the method above for the lower window, starting from the preset's gradeWindowBelow
     * in place of the interface's 6.0.
     */
    @Override
    public double gradeWindowBelow() {
        return PresetOverrides.gradeWindowBelow(StreamsSettings.qualityPreset().gradeWindowBelow);
    }

    @Override
    public int physicsModWater() {
        return StreamsSettings.physicsModWater();
    }

    /**
     * Returns the configured comma list of biome ids and tags. This overrides the interface
     * default naming the river, ocean and swamp tags.
     */
    @Override
    public String outletBiomes() {
        return StreamsSettings.outletBiomes();
    }

    @Override
    public boolean reterraforgedCompat() {
        return StreamsSettings.reterraforgedCompat();
    }

    @Override
    public boolean fastOceanSkip() {
        return StreamsSettings.fastOceanSkip();
    }

    @Override
    public int floraRadius() {
        return StreamsSettings.floraRadius();
    }

    @Override
    public int biomeBoostPercent() {
        return StreamsSettings.biomeBoostPercent();
    }

    @Override
    public String biomeBoostBlacklist() {
        return StreamsSettings.biomeBoostBlacklist();
    }

    @Override
    public String streamBiomeBlacklist() {
        return StreamsSettings.streamBiomeBlacklist();
    }

    @Override
    public String underwaterFloraBiomeBlacklist() {
        return StreamsSettings.underwaterFloraBiomeBlacklist();
    }

    @Override
    public int bankGrassPercent() {
        return StreamsSettings.bankGrassPercent();
    }

    @Override
    public int underwaterFlora() {
        return StreamsSettings.underwaterFlora();
    }

    @Override
    public int underwaterFloraPercent() {
        return StreamsSettings.underwaterFloraPercent();
    }

    @Override
    public boolean containmentBerm() {
        return StreamsSettings.containmentBerm();
    }

    @Override
    public boolean confineToBanks() {
        return StreamsSettings.confineToBanks();
    }

    @Override
    public boolean clearFloatingSnow() {
        return StreamsSettings.clearFloatingSnow();
    }

    /**
     * Feeds the interface's boolean rebiomeStreams, which is true for any mode but 0. For example,
     * a configured mode of 2 still reads as enabled.
     */
    @Override
    public int rebiomeStreamsMode() {
        return StreamsSettings.rebiomeStreams();
    }

    /**
     * Likewise backs rebiomeLakes, where only mode 0 turns lake rebioming off.
     */
    @Override
    public int rebiomeLakesMode() {
        return StreamsSettings.rebiomeLakes();
    }

    @Override
    public boolean welcomeMessage() {
        return StreamsSettings.welcomeMessage();
    }

    /**
     * Returns the configured value in place of the interface default of false.
     */
    @Override
    public boolean sinkRooted() {
        return StreamsSettings.sinkRooted();
    }

    /**
     * Returns the configured bank noise, overriding the interface default of 0.21.
     */
    @Override
    public double bankNoise() {
        return StreamsSettings.bankNoise();
    }

    /**
     * Uses Fabric's config directory in place of the interface's relative "config" path, which
     * would resolve against the working directory.
     */
    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
