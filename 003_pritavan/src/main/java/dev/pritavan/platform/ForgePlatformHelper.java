/*
 * Supplies the Forge loader's answers to the shared platform interface, so common code can read
 * settings, mod presence and environment details without touching Forge directly. Most methods
 * delegate to StreamsConfigForge, while mod queries go to ModList, environment checks to FMLLoader
 * and the config folder to FMLPaths. The two stream state methods build states on the mod's own
 * stream block when bakedStreamFluid() is on. When it is off, they defer to the interface defaults
 * instead.
 */
package dev.pritavan.platform;

import dev.pritavan.forge.StreamsConfigForge;
import dev.pritavan.forge.fluid.StreamFluids;
import dev.pritavan.forge.fluid.StreamLiquidBlock;
import dev.pritavan.platform.services.IPlatformHelper;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Members not overridden here keep their interface defaults, such as generateRivers,
 * riverSeamAgreement, bankFeatures, vesselDriftSpeed and gpuAcceleration.
 */
public class ForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {

        return "Forge";
    }

    @Override
    public BlockState streamWaterState(int flowDir8) {
        // With the baked stream fluid off, the interface default is returned, so shared code gets
        // the same state it would on a loader without this block.
        if (!StreamsConfigForge.bakedStreamFluid()) return IPlatformHelper.super.streamWaterState(flowDir8);
        // The stream block carries the direction in its own FLOW property. flowDir8 goes through
        // Mth.clamp with bounds 0 and 8 before it is set.
        return StreamFluids.STREAM_BLOCK.get().defaultBlockState().setValue(StreamLiquidBlock.FLOW,
                Mth.clamp(flowDir8, 0, 8));
    }

    /**
     * Sets LEVEL to 8 and then FLOW, clamped as in streamWaterState, so flowDir8 of 11 becomes 8
     * and -3 becomes 0. With the baked fluid off, the interface default returns null, so callers
     * must handle a null state.
     */
    @Override
    public BlockState streamFallingState(int flowDir8) {
        if (!StreamsConfigForge.bakedStreamFluid()) return IPlatformHelper.super.streamFallingState(flowDir8);
        // Fluid level 8 marks falling water
        return StreamFluids.STREAM_BLOCK.get().defaultBlockState()
                .setValue(BlockStateProperties.LEVEL, 8)
                .setValue(StreamLiquidBlock.FLOW,
                        Mth.clamp(flowDir8, 0, 8));
    }

    @Override
    public boolean flowVanillaRivers() {
        return StreamsConfigForge.flowVanillaRivers();
    }

    @Override
    public String terrainAccuracyPreset() {
        // Returns the name() of the active preset object, replacing the interface's "unknown"
        // fallback. gradeWindowAbove and gradeWindowBelow read their fields from this same preset.
        return StreamsConfigForge.preset().name();
    }

    @Override
    public boolean vanillaWaterFlow() {
        return StreamsConfigForge.vanillaWaterFlow();
    }

    @Override
    public boolean isModLoaded(String modId) {

        // Queries Forge's loaded mod list directly, so the answer covers any mod Forge has loaded,
        // not just those known to this code.
        return ModList.get().isLoaded(modId);
    }

    @Override
    public String modVersion(String modId) {
        // The Optional from getModContainerById is empty when no mod has that id, and orElse(null)
        // turns that into null, keeping the interface contract of null for an absent mod.
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString()).orElse(null);
    }

    @Override
    public boolean isDevelopmentEnvironment() {

        // Inverts FMLLoader.isProduction(), so the interface's getEnvironmentName() reports
        // "development" only when Forge says it is not production.
        return !FMLLoader.isProduction();
    }

    @Override
    public boolean generateStreams() {
        return StreamsConfigForge.generateStreams();
    }

    @Override
    public boolean generateLakes() {
        return StreamsConfigForge.generateLakes();
    }

    @Override
    public double biomeWetness(Holder<Biome> biome) {
        // Uses the downfall of the biome's modified climate settings as wetness instead of the
        // neutral 1.0, so a biome with downfall 0.4 yields 0.4.
        return biome.value().getModifiedClimateSettings().downfall();
    }

    /**
     * Each setting below calls StreamsConfigForge on every call, and none reads the interface's
     * numeric defaults.
     */
    @Override public int gridSpacing()            { return StreamsConfigForge.gridSpacing(); }
    @Override public double widthScale()          { return StreamsConfigForge.widthScale(); }
    @Override public double wetnessMultiplier()   { return StreamsConfigForge.wetnessMultiplier(); }
    @Override public double wetnessDryFloor()     { return StreamsConfigForge.wetnessDryFloor(); }
    @Override public int minStreamLength()        { return StreamsConfigForge.minStreamLength(); }
    @Override public int minLengthScope()         { return StreamsConfigForge.minLengthScope(); }
    @Override public int riverDrainageSize()      { return StreamsConfigForge.riverDrainageSize(); }
    @Override public double lakeMinArea()         { return StreamsConfigForge.lakeMinArea(); }
    @Override public double lakeMaxArea()         { return StreamsConfigForge.lakeMaxArea(); }
    @Override public int plateScale()             { return StreamsConfigForge.plateScale(); }
    @Override
    public int terrainSampleSpacing() { return StreamsConfigForge.terrainSampleSpacing(); }
    @Override
    public int valleySnapRadius() { return StreamsConfigForge.valleySnapRadius(); }
    @Override
    public boolean connectNearbyWater() { return StreamsConfigForge.connectNearbyWater(); }
    @Override
    public int connectRadius() { return StreamsConfigForge.connectRadius(); }
    @Override
    public boolean fastChunkLoading() { return StreamsConfigForge.fastChunkLoading(); }
    @Override
    public int prefetchRadius() { return StreamsConfigForge.prefetchRadius(); }
    @Override
    public boolean sinkRooted() { return StreamsConfigForge.sinkRooted(); }
    @Override
    public double growDensity() { return StreamsConfigForge.growDensity(); }
    @Override
    public boolean confineToBanks() { return StreamsConfigForge.confineToBanks(); }
    @Override
    public boolean containmentBerm() { return StreamsConfigForge.containmentBerm(); }
    @Override
    public double meanderStrength() { return StreamsConfigForge.meanderStrength(); }
    @Override
    public double baseWidth() { return StreamsConfigForge.baseWidth(); }
    @Override
    public double maxWidth() { return StreamsConfigForge.maxWidth(); }
    @Override
    public double streamDepth() { return StreamsConfigForge.streamDepth(); }
    @Override
    public double widthFollowsSlope() { return StreamsConfigForge.widthFollowsSlope(); }
    @Override
    public double widthFollowsClimate() { return StreamsConfigForge.widthFollowsClimate(); }
    @Override
    public double widthVariation() { return StreamsConfigForge.widthVariation(); }
    @Override
    public double depthFollowsTerrain() { return StreamsConfigForge.depthFollowsTerrain(); }
    @Override
    public double bendAsymmetry() { return StreamsConfigForge.bendAsymmetry(); }
    @Override
    public double channelBars() { return StreamsConfigForge.channelBars(); }
    @Override
    public double deltaMouths() { return StreamsConfigForge.deltaMouths(); }
    @Override
    public double bankNoise() { return StreamsConfigForge.bankNoise(); }
    @Override
    public boolean bermYieldToStreams() { return StreamsConfigForge.bermYieldToStreams(); }
    @Override
    public boolean customBanks() { return StreamsConfigForge.customBanks(); }
    @Override
    public boolean fastTerrainEstimate() { return StreamsConfigForge.fastTerrainEstimate(); }
    @Override
    public int terrainSamplingMode() { return StreamsConfigForge.terrainSamplingMode(); }
    /**
     * Both grade windows are read as fields of the active preset rather than as separate config
     * entries, so changing the preset moves them together.
     */
    @Override
    public double gradeWindowAbove() { return StreamsConfigForge.preset().gradeWindowAbove; }
    @Override
    public double gradeWindowBelow() { return StreamsConfigForge.preset().gradeWindowBelow; }
    @Override
    public int vegetation() { return StreamsConfigForge.vegetation(); }
    @Override
    public int allWaterFlora() { return StreamsConfigForge.allWaterFlora(); }
    @Override
    public int allWaterBanks() { return StreamsConfigForge.allWaterBanks(); }
    @Override
    public int physicsModWater() { return StreamsConfigForge.physicsModWater(); }
    @Override
    public String outletBiomes() { return StreamsConfigForge.outletBiomes(); }
    @Override
    public boolean reterraforgedCompat() { return StreamsConfigForge.reterraforgedCompat(); }
    @Override
    public boolean fastOceanSkip() { return StreamsConfigForge.fastOceanSkip(); }
    @Override
    public int biomeBoostPercent() { return StreamsConfigForge.biomeBoostPercent(); }
    @Override
    public String biomeBoostBlacklist() { return StreamsConfigForge.biomeBoostBlacklist(); }
    @Override
    public String streamBiomeBlacklist() { return StreamsConfigForge.streamBiomeBlacklist(); }
    @Override
    public String underwaterFloraBiomeBlacklist() { return StreamsConfigForge.underwaterFloraBiomeBlacklist(); }
    @Override
    public int bankGrassPercent() { return StreamsConfigForge.bankGrassPercent(); }
    @Override
    public int underwaterFlora() { return StreamsConfigForge.underwaterFlora(); }
    @Override
    public int underwaterFloraPercent() { return StreamsConfigForge.underwaterFloraPercent(); }
    @Override
    public int floraRadius() { return StreamsConfigForge.floraRadius(); }
    @Override
    public boolean clearFloatingSnow() { return StreamsConfigForge.clearFloatingSnow(); }
    /**
     * Returns the raw mode number, and the interface's rebiomeStreams() is true for any non-zero
     * value, so mode 2 still counts as on. rebiomeLakesMode below follows the same rule.
     */
    @Override
    public int rebiomeStreamsMode() { return StreamsConfigForge.rebiomeStreams(); }
    @Override
    public int rebiomeLakesMode() { return StreamsConfigForge.rebiomeLakes(); }
    @Override
    public boolean welcomeMessage() { return StreamsConfigForge.welcomeMessage(); }

    /**
     * Uses Forge's resolved config directory instead of the interface's relative "config" path,
     * which would depend on the working directory.
     */
    @Override
    public Path configDir() { return FMLPaths.CONFIGDIR.get(); }
}
