/*
 * Supplies NeoForge's answers to the hooks of IPlatformHelper: loader facts from ModList,
 * FMLEnvironment and FMLPaths, biome wetness from the biome's climate, the block states used to
 * place stream water, and tuning values read from StreamsConfigNeo. Only the two stream state
 * methods build anything: with the baked stream fluid enabled they return the registered stream
 * block with FLOW set, and otherwise they defer to the interface defaults. The class keeps no
 * state of its own and reads its source on every call, so each getter returns whatever
 * StreamsConfigNeo holds at that moment.
 */
package dev.pritavan.platform;

import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.neoforge.fluid.StreamLiquidBlock;
import dev.pritavan.platform.services.IPlatformHelper;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/**
 * NeoForge side of the platform hooks. Almost every tuning getter forwards straight to
 * StreamsConfigNeo with no clamping or conversion, so any range rule has to live there. Hooks
 * not overridden here, such as riverSeamAgreement, bankFeatures, vesselDriftSpeed, gpuAcceleration
 * and generateRivers, keep the interface defaults on NeoForge.
 */
public class NeoForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {

        return "NeoForge";
    }

    @Override
    public BlockState streamWaterState(int flowDir8) {
        // With bakedStreamFluid off the interface default is used and STREAM_BLOCK is never
        // touched; with it on, STREAM_BLOCK must already be bound by registration. The clamp maps
        // e.g. -3 to 0 and 12 to 8, which is FLOW_INHERIT and matches any neighbour's FLOW in
        // StreamLiquidBlock's edge test.
        if (!StreamsConfigNeo.bakedStreamFluid()) return IPlatformHelper.super.streamWaterState(flowDir8);
        // The stream block carries the direction in its own FLOW property. flowDir8 goes through
        // Mth.clamp with bounds 0 and 8 before it is set.
        return StreamFluids.STREAM_BLOCK.get().defaultBlockState().setValue(StreamLiquidBlock.FLOW,
                Mth.clamp(flowDir8, 0, 8));
    }

    @Override
    public BlockState streamFallingState(int flowDir8) {
        // Same fallback and clamping as streamWaterState; the falling state reported for LEVEL 8
        // is what the FlowingFluid.FALLING checks in StreamLiquidBlock.animateTick look for when
        // finding cascades.
        if (!StreamsConfigNeo.bakedStreamFluid()) return IPlatformHelper.super.streamFallingState(flowDir8);
        // Fluid level 8 marks falling water
        return StreamFluids.STREAM_BLOCK.get().defaultBlockState()
                .setValue(BlockStateProperties.LEVEL, 8)
                .setValue(StreamLiquidBlock.FLOW,
                        Mth.clamp(flowDir8, 0, 8));
    }

    @Override
    public boolean flowVanillaRivers() {
        return StreamsConfigNeo.flowVanillaRivers();
    }

    @Override
    public String terrainAccuracyPreset() {
        // Returns name() of the current preset object; gradeWindowAbove and gradeWindowBelow read
        // fields of that same object, so all three change together when the preset changes.
        return StreamsConfigNeo.preset().name();
    }

    @Override
    public boolean vanillaWaterFlow() {
        return StreamsConfigNeo.vanillaWaterFlow();
    }

    @Override
    public boolean isModLoaded(String modId) {

        // True only for mods loaded in this running instance, as reported by NeoForge's mod list.
        return ModList.get().isLoaded(modId);
    }

    @Override
    public String modVersion(String modId) {
        // An id with no mod container yields null, not an empty string, so callers must check for
        // null; otherwise the result is the toString of the version in the mod info.
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString()).orElse(null);
    }

    @Override
    public boolean isDevelopmentEnvironment() {

        // FMLEnvironment.production is false in a development run, so this returns true there and
        // false in a normal install.
        return !FMLEnvironment.production;
    }

    @Override
    public boolean generateStreams() {
        return StreamsConfigNeo.generateStreams();
    }

    @Override
    public boolean generateLakes() {
        return StreamsConfigNeo.generateLakes();
    }

    @Override
    public double biomeWetness(Holder<Biome> biome) {
        // Wetness is the downfall value of the climate after NeoForge biome modifications, passed
        // on unscaled; wetnessMultiplier and wetnessDryFloor are separate getters and are not
        // applied here.
        return biome.value().getModifiedClimateSettings().downfall();
    }

    /**
     * One-line forwards: each value reaches callers in the units and types StreamsConfigNeo
     * returns.
     */
    @Override public int gridSpacing()            { return StreamsConfigNeo.gridSpacing(); }
    @Override public double widthScale()          { return StreamsConfigNeo.widthScale(); }
    @Override public double wetnessMultiplier()   { return StreamsConfigNeo.wetnessMultiplier(); }
    @Override public double wetnessDryFloor()     { return StreamsConfigNeo.wetnessDryFloor(); }
    @Override public int minStreamLength()        { return StreamsConfigNeo.minStreamLength(); }
    @Override public int minLengthScope()         { return StreamsConfigNeo.minLengthScope(); }
    @Override public int riverDrainageSize()      { return StreamsConfigNeo.riverDrainageSize(); }
    @Override public double lakeMinArea()         { return StreamsConfigNeo.lakeMinArea(); }
    @Override public double lakeMaxArea()         { return StreamsConfigNeo.lakeMaxArea(); }
    @Override public int plateScale()             { return StreamsConfigNeo.plateScale(); }
    @Override
    public int terrainSampleSpacing() { return StreamsConfigNeo.terrainSampleSpacing(); }
    @Override
    public int valleySnapRadius() { return StreamsConfigNeo.valleySnapRadius(); }
    @Override
    public boolean connectNearbyWater() { return StreamsConfigNeo.connectNearbyWater(); }
    @Override
    public int connectRadius() { return StreamsConfigNeo.connectRadius(); }
    @Override
    public boolean fastChunkLoading() { return StreamsConfigNeo.fastChunkLoading(); }
    @Override
    public int prefetchRadius() { return StreamsConfigNeo.prefetchRadius(); }
    @Override
    public boolean sinkRooted() { return StreamsConfigNeo.sinkRooted(); }
    @Override
    public double growDensity() { return StreamsConfigNeo.growDensity(); }
    @Override
    public boolean confineToBanks() { return StreamsConfigNeo.confineToBanks(); }
    @Override
    public boolean containmentBerm() { return StreamsConfigNeo.containmentBerm(); }
    @Override
    public double meanderStrength() { return StreamsConfigNeo.meanderStrength(); }
    @Override
    public double baseWidth() { return StreamsConfigNeo.baseWidth(); }
    @Override
    public double maxWidth() { return StreamsConfigNeo.maxWidth(); }
    @Override
    public double streamDepth() { return StreamsConfigNeo.streamDepth(); }
    @Override
    public double widthFollowsSlope() { return StreamsConfigNeo.widthFollowsSlope(); }
    @Override
    public double widthFollowsClimate() { return StreamsConfigNeo.widthFollowsClimate(); }
    @Override
    public double widthVariation() { return StreamsConfigNeo.widthVariation(); }
    @Override
    public double depthFollowsTerrain() { return StreamsConfigNeo.depthFollowsTerrain(); }
    @Override
    public double bendAsymmetry() { return StreamsConfigNeo.bendAsymmetry(); }
    @Override
    public double channelBars() { return StreamsConfigNeo.channelBars(); }
    @Override
    public double deltaMouths() { return StreamsConfigNeo.deltaMouths(); }
    @Override
    public double bankNoise() { return StreamsConfigNeo.bankNoise(); }
    @Override
    public boolean bermYieldToStreams() { return StreamsConfigNeo.bermYieldToStreams(); }
    @Override
    public boolean customBanks() { return StreamsConfigNeo.customBanks(); }
    @Override
    public boolean fastTerrainEstimate() { return StreamsConfigNeo.fastTerrainEstimate(); }
    @Override
    public int terrainSamplingMode() { return StreamsConfigNeo.terrainSamplingMode(); }
    /**
     * The grade windows have no config entries of their own; they are fields of the selected
     * preset and change only with it.
     */
    @Override
    public double gradeWindowAbove() { return StreamsConfigNeo.preset().gradeWindowAbove; }
    @Override
    public double gradeWindowBelow() { return StreamsConfigNeo.preset().gradeWindowBelow; }
    /**
     * vegetation, allWaterFlora, allWaterBanks and physicsModWater are ints passed through
     * unchanged, so what each number means is set by StreamsConfigNeo.
     */
    @Override
    public int vegetation() { return StreamsConfigNeo.vegetation(); }
    @Override
    public int allWaterFlora() { return StreamsConfigNeo.allWaterFlora(); }
    @Override
    public int allWaterBanks() { return StreamsConfigNeo.allWaterBanks(); }
    @Override
    public int physicsModWater() { return StreamsConfigNeo.physicsModWater(); }
    /**
     * Biome lists such as outletBiomes and the blacklists come through as single raw strings, with
     * no splitting or parsing done here.
     */
    @Override
    public String outletBiomes() { return StreamsConfigNeo.outletBiomes(); }
    @Override
    public boolean reterraforgedCompat() { return StreamsConfigNeo.reterraforgedCompat(); }
    @Override
    public boolean fastOceanSkip() { return StreamsConfigNeo.fastOceanSkip(); }
    @Override
    public int biomeBoostPercent() { return StreamsConfigNeo.biomeBoostPercent(); }
    @Override
    public String biomeBoostBlacklist() { return StreamsConfigNeo.biomeBoostBlacklist(); }
    @Override
    public String streamBiomeBlacklist() { return StreamsConfigNeo.streamBiomeBlacklist(); }
    @Override
    public String underwaterFloraBiomeBlacklist() { return StreamsConfigNeo.underwaterFloraBiomeBlacklist(); }
    @Override
    public int bankGrassPercent() { return StreamsConfigNeo.bankGrassPercent(); }
    @Override
    public int underwaterFlora() { return StreamsConfigNeo.underwaterFlora(); }
    @Override
    public int underwaterFloraPercent() { return StreamsConfigNeo.underwaterFloraPercent(); }
    @Override
    public int floraRadius() { return StreamsConfigNeo.floraRadius(); }
    @Override
    public boolean clearFloatingSnow() { return StreamsConfigNeo.clearFloatingSnow(); }
    /**
     * The interface names end in Mode while the config getters are rebiomeStreams and
     * rebiomeLakes, so a search for one name will not find the other.
     */
    @Override
    public int rebiomeStreamsMode() { return StreamsConfigNeo.rebiomeStreams(); }
    @Override
    public int rebiomeLakesMode() { return StreamsConfigNeo.rebiomeLakes(); }
    @Override
    public boolean welcomeMessage() { return StreamsConfigNeo.welcomeMessage(); }

    /**
     * Uses NeoForge's config directory instead of the relative "config" path of the default.
     */
    @Override
    public Path configDir() { return FMLPaths.CONFIGDIR.get(); }
}
