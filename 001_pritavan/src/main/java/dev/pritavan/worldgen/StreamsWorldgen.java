/*
 * Builds and holds one river engine per server level, and uses the most recent overworld engine to
 * keep structures and oversized features off planned stream and lake water. engine() builds the
 * engine: it reads heights from the level's chunk generator, wraps them in a terrain sampler from
 * worldSampler(), sets up biome-driven wetness, and attaches file stores, probes and hooks before
 * registering the result. The structure path runs keepOffWater, then trimStructurePieces or
 * structureFootprintOnStream, then awaitFootprintPlates and corridorWaterAmong, and it waits or
 * gives up while regions are still being planned. Static volatile fields carry the active engine,
 * registry and level between these calls. unloadLevel and clearActive drop that state.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.MapCodec;

import dev.pritavan.Constants;
import dev.pritavan.compat.DynamicTreesCompat;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.api.FootprintVeto;
import dev.pritavan.core.cache.NetworkStore;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.math.Hashing;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.core.terrain.CachingTerrainSampler;
import dev.pritavan.core.terrain.ChunkFillProbe;
import dev.pritavan.core.terrain.ChunkHeightCache;
import dev.pritavan.core.terrain.ReadLattice;
import dev.pritavan.core.terrain.ReadLocality;
import dev.pritavan.core.terrain.SampleClock;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import dev.pritavan.flow.RawFlowTileStore;
import dev.pritavan.flow.RawFlowTiles;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankFallenLogFeature;
import dev.pritavan.worldgen.bank.BankRockFeature;
import dev.pritavan.worldgen.bank.BankTemplateFeature;
import dev.pritavan.worldgen.compat.CompatFeature;
import dev.pritavan.worldgen.compat.NoneFeatureConfiguration;
import dev.pritavan.worldgen.compat.RTFBridge;
import dev.pritavan.worldgen.compat.WorldgenCompat;
import dev.pritavan.worldgen.regionprep.HeightAccuracy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Worldgen entry points: the mod's feature registrations, one river engine per level,
 * and the checks that keep structures off planned stream and lake water.
 */
public final class StreamsWorldgen {

    static {
        // Runs when the class is first initialised, before any field below, so any access to a
        // constant here (such as a feature registration) also points engine build requests at the
        // prefetcher's chunk-demand queue.
        RiverEngine.setBuildRequester(StreamPrefetcher::submitChunkDemand);
    }

    public static final TagKey<EntityType<?>> IGNORES_CURRENT = TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("pritavan", "ignores_current"));

    public static final TagKey<EntityType<?>> DRIFTS_IN_CURRENT = TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("pritavan", "drifts_in_current"));

    /**
     * Each feature below follows one pattern: an id used to register the Feature instance, the
     * instance itself, and resource keys naming its configured and placed entries in the
     * data-driven registries. The keys only name those entries; the entries come from data.
     */
    public static final Identifier RIVER_CARVER_ID =
            Identifier.fromNamespaceAndPath("pritavan", "river_carver");
    /**
     * A single shared instance is created on class load and reused for every chunk it runs in, so
     * it must not hold per-chunk state in fields.
     */
    public static final CompatFeature<NoneFeatureConfiguration> RIVER_CARVER =
            new RiverCarverFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> RIVER_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "river"));
    public static final ResourceKey<PlacedFeature> RIVER_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "river"));

    /**
     * The bank features take their own Config codecs. They have no configured or placed keys here
     * because nothing in this class refers to those entries by key.
     */
    public static final Identifier BANK_ROCK_ID =
            Identifier.fromNamespaceAndPath("pritavan", "bank_rock");
    public static final CompatFeature<BankRockFeature.Config> BANK_ROCK =
            new BankRockFeature(BankRockFeature.Config.CODEC);

    public static final Identifier BANK_TEMPLATE_ID =
            Identifier.fromNamespaceAndPath("pritavan", "bank_template");
    public static final CompatFeature<BankTemplateFeature.Config> BANK_TEMPLATE =
            new BankTemplateFeature(BankTemplateFeature.Config.CODEC);

    public static final Identifier FALLEN_LOG_ID =
            Identifier.fromNamespaceAndPath("pritavan", "fallen_log");
    public static final CompatFeature<BankFallenLogFeature.Config> FALLEN_LOG =
            new BankFallenLogFeature(BankFallenLogFeature.Config.CODEC);

    public static final Identifier STREAM_VEGETATION_ID =
            Identifier.fromNamespaceAndPath("pritavan", "stream_vegetation");
    public static final CompatFeature<NoneFeatureConfiguration> STREAM_VEGETATION =
            new StreamVegetationFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> STREAM_VEGETATION_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "stream_vegetation"));
    public static final ResourceKey<PlacedFeature> STREAM_VEGETATION_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "stream_vegetation"));

    /**
     * Tag key for placed features. It is built once so that every comparison uses the same key
     * object.
     */
    public static final TagKey<PlacedFeature> BIOME_BOOST_EXCLUDED =
            TagKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "biome_boost_excluded"));

    /** Biomes masked from the bar-top grass pass. */
    public static final TagKey<Biome> NO_BANK_GRASS =
            TagKey.create(Registries.BIOME,
                    Identifier.fromNamespaceAndPath("pritavan", "no_bank_grass"));

    /**
     * Block tag key in the mod namespace, created once like the other tag keys.
     */
    public static final TagKey<Block> UNDERWATER_VEGETATION_FLOOR =
            TagKey.create(Registries.BLOCK,
                    Identifier.fromNamespaceAndPath("pritavan", "underwater_vegetation_floor"));

    /**
     * Same id, instance and key pattern as the river carver above.
     */
    public static final Identifier SNOW_CLEANUP_ID =
            Identifier.fromNamespaceAndPath("pritavan", "snow_cleanup");
    public static final CompatFeature<NoneFeatureConfiguration> SNOW_CLEANUP =
            new StreamSnowCleanupFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> SNOW_CLEANUP_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "snow_cleanup"));
    public static final ResourceKey<PlacedFeature> SNOW_CLEANUP_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "snow_cleanup"));

    /**
     * Same id, instance and key pattern as the river carver above.
     */
    public static final Identifier RIVER_FLOW_ID =
            Identifier.fromNamespaceAndPath("pritavan", "river_flow");
    public static final CompatFeature<NoneFeatureConfiguration> RIVER_FLOW =
            new StreamRiverFlowFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> RIVER_FLOW_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "river_flow"));
    public static final ResourceKey<PlacedFeature> RIVER_FLOW_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "river_flow"));

    /**
     * Same id, instance and key pattern as the river carver above.
     */
    public static final Identifier WATER_SKIN_ID =
            Identifier.fromNamespaceAndPath("pritavan", "water_skin");
    public static final CompatFeature<NoneFeatureConfiguration> WATER_SKIN =
            new WaterSkinFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> WATER_SKIN_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "water_skin"));
    public static final ResourceKey<PlacedFeature> WATER_SKIN_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "water_skin"));

    /**
     * Weak keys let a level that is no longer referenced drop out together with its engine. Single
     * calls are synchronised by the wrapper. Compound steps (get then put in engine(), iteration
     * in levelOf and clearActive) lock the map object itself, which is the same monitor the
     * synchronised wrapper uses.
     */
    private static final Map<ServerLevel, RiverEngine> enginesByLevel =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Minimum upstream accumulation for a column to carve. */
    private static final double minRiverAccumulation = 6.0;

    /** Scales the platform's wetness multiplier onto the engine's units. */
    private static final double wetnessScale = 0.8;

    /** Entry budget for the terrain-height memo; override via -Dstreamsreflowing.samplecache. */
    private static final int sampleCacheSize = Integer.getInteger("pritavan.samplecache", 65536);

    /** Most recent overworld engine, registry and level. */
    private static volatile RiverEngine activeEngine;
    /**
     * Written together with activeEngine, and only for the overworld, in engine(). Each is read on
     * its own by the structure checks and cleared by unloadLevel and clearActive.
     */
    private static volatile RegistryAccess activeRegistry;
    private static volatile ServerLevel activeLevel;

    private static final double hydrationRatio = 0.390625;

    private static final int maxProbeSamples = 200;

    /**
     * Default target count of land columns for analyzeCalibration when its property is not set.
     */
    private static final int calibrationSampleCount = 800;

    /**
     * Spacing in blocks of the probe lattice in estimatorFaster. Offsets of -14..14 steps give x
     * within ±10752, and offsets of -11..11 give z within ±8448.
     */
    private static final int probeSpacing = 768;

    private static final int minCellSize = 2;

    private static final int fastCalLimit = 80;

    private static final int regionSize = 16;

    private static final int sampleRingRadius = 6;

    /** Persisted calibration file, in the world's per-dimension folder. */
    private static final String fastCalFileName = "fastcal-v10.txt";

    /**
     * Used as the required in-window fraction: a band passes when at most 1 - 0.95 = 5% of its
     * counted samples fall outside. With 40 counted, at most 2 may be outside.
     */
    private static final double wetnessFloorRatio = 0.95;

    private static final double minRiverFlow = 6.0;

    /**
     * Minimum validation samples a band needs before fitBandCorrection can mark it safe. With
     * fewer than this, the band is unsafe however small its error.
     */
    private static final int hybridGridMinGrade = 20;

    /** Emits the calibration and structure diagnostics when set. */
    private static final boolean calDiagnostics = Boolean.getBoolean("pritavan.caldiag");

    private static final int prepBatchSize = 40;

    private static final int calibrationSpread = 2000;

    private static final int bandSafeWindow = 300;

    private static final int structureSearchRadius = 384;

    /**
     * estimatorFaster returns true when real time divided by estimate time exceeds this. Real 1.0
     * ms against estimate 1.3 ms gives 0.77, which passes.
     */
    private static final double timeRatioLimit = 0.7;

    private static final double halfWeight = 0.5;

    private static final double errorSlack = 1.1;

    private static final int nearbyChunkRadius = 120;

    private static final int structureWaitFallbackS = 1800;

    /** Half-width of the wider generation-point scan. */
    private static final int chunkMarginBlocks = 12;

    /**
     * Values returned by heightsOf. In the shown build path only HEIGHTS_GAME is recorded, and
     * only when the ground sampler is the unmodified generator read. Otherwise no entry is kept
     * and heightsOf reports -1.
     */
    public static final int HEIGHTS_GAME = 0;

    public static final int HEIGHTS_FORM = 1;

    public static final int HEIGHTS_FORM_HANDBACK = 2;

    /** Per-engine resolved terrain, for rebuilding its sampler elsewhere. */
    private static final Map<RiverEngine, EngineTerrain> terrainByEngine =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Extra reach of features whose footprint exceeds the normal one, keyed by feature type id. */
    private static final Map<String, Integer> featureRadiusByKey = Map.of(
            "biomeswevegone:noise_sphere", 16,
            "minecraft:forest_rock", 4,
            "minecraft:block_blob", 4);

    /** Feature codec -> reach (0 = none) memo. */
    private static final ConcurrentHashMap<Object, Integer> featureRadiusCache = new ConcurrentHashMap<>();

    /** Default structure wait, in seconds, when C2ME is loaded. */
    private static final long modWaitLimitS = 180L;

    /** Padding around a structure footprint that is checked for water. */
    private static final int structurePad = Math.max(0, Integer.getInteger("pritavan.structurepad", 8));

    private static final int unusedCount = 6;

    /** Structures that are never removed for water. */
    private static final TagKey<Structure> alwaysGenerates = TagKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("pritavan", "always_generates"));

    /**
     * Optional extra check installed through setFootprintVeto. footprintHasWater and
     * footprintVetoed consult it only after their own corridor and lake scan finds no water. Null
     * means no extra check.
     */
    private static volatile FootprintVeto footprintVeto;

    /** Set while a structure placement is only being tried; unready plates then throw instead of waiting. */
    public static final ThreadLocal<Boolean> STRUCTURE_TRIAL = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Nanotime at which the wait for each region was given up. */
    private static final ConcurrentHashMap<PlateKey, Long> gaveUpAt = new ConcurrentHashMap<>();

    /** How long a give-up stays remembered. */
    private static final long structureWaitGiveUpNanos = 600_000_000_000L;

    /** C2ME, probed once. */
    private static volatile Boolean c2meLoaded;

    /** Default structure wait, in seconds. */
    private static final long structureWaitDefaultS = 45L;

    /**
     * -1 means unset. Any value of 0 or more replaces the computed limit, and 0 makes
     * awaitStructurePlates return false at once without waiting.
     */
    private static final long structureWaitOverrideS = Long.getLong("pritavan.structurewait", -1L);

    /** Poll granularity while waiting. */
    private static final long structureWaitPollS = 5L;

    /** How often a waiting step logs that it is waiting. */
    private static final long waitLogIntervalS = 15L;

    /** Steps currently blocked on plates. */
    private static final AtomicInteger structureWaiters = new AtomicInteger();

    /** Give-up reports so far; only the first few carry thread stacks. */
    private static final AtomicInteger giveUpReports = new AtomicInteger();

    /** Whether jigsaw starts are judged piece by piece. */
    private static final boolean pieceRuleOn =
            !Boolean.getBoolean("pritavan.nopiecerule");

    /** Padding used when testing a single piece box for water. */
    private static final int waterPad = 4;

    /**
     * wideFeatureBlocked subtracts this from the feature anchor before asking for lakes near the
     * chunk.
     */
    private static final int halfChunk = 8;

    /**
     * Static holder only; never instantiated.
     */
    private StreamsWorldgen() {}

    /** Times the real height against the estimate on land columns; true when the estimate is fast enough. */
    private static boolean estimatorFaster(TerrainSampler real, TerrainSampler estimator, BiomeSource biomes,
                                           Climate.Sampler climate, int seaQuartY) {
        // Sums the nanoseconds of each sampler separately over the same land columns, so both
        // totals cover identical work.
        long realNanos = 0L;
        long estimateNanos = 0L;
        int probes = 0;
        // Tries at most 200 lattice points and stops after 16 land probes, which bounds the cost
        // when most candidates are ocean.
        for (int i = 0; i < 200 && probes < 16; i++) {
            // i*5 % 29 runs 0..28, so the offset is -14..14 steps. For i = 3: x = 768 * (15 - 14)
            // = 768, and z = 768 * (21 - 11) = 7680.
            int x = probeSpacing * (i * 5 % 29 - 14);
            int z = probeSpacing * (i * 7 % 23 - 11);
            // Biomes are read at the sea-level quart Y. Ocean columns are skipped so the timing
            // reflects land reads only.
            if (!WorldgenCompat.noiseBiome(biomes, QuartPos.fromBlock(x), seaQuartY, QuartPos.fromBlock(z), climate)
                    .is(BiomeTags.IS_OCEAN)) {
                // The real read is timed first, then the estimate on the same column straight
                // after, so both see similar cache conditions.
                long t0 = System.nanoTime();
                real.height(x, z);
                long t1 = System.nanoTime();
                estimator.height(x, z);
                realNanos += t1 - t0;
                estimateNanos += System.nanoTime() - t1;
                probes++;
            }
        }
        // Needs at least 8 land probes and a non-zero estimate total, otherwise the verdict is
        // false. The 0.7 ratio means an estimate up to about 1.43 times the real cost still
        // counts.
        return estimateNanos > 0L && probes >= 8 && (double) realNanos / estimateNanos > timeRatioLimit;
    }

    /**
     * Returns the generator read unchanged; the other arguments are not read. engine() tests
     * ground == vanilla to decide whether it can record HEIGHTS_GAME, so a different sampler
     * returned here would stop that record.
     */
    private static TerrainSampler realGround(TerrainSampler vanilla, ChunkGenerator generator, RandomState randomState,
                                             ServerLevel level, long seed) {
        return vanilla;
    }

    /** Logs what a biome classify costs against a height read (-Dstreamsreflowing.prepdiag). */
    private static void logPrepCost(TerrainSampler sampler, RiverFlowField.BiomeClass oceanClass) {
        // Diagnostic only: runs when the property is set and an ocean classifier exists.
        if (!Boolean.getBoolean("pritavan.prepdiag") || oceanClass == null) {
            return;
        }
        try {
            int cells = 15;
            int step = 211;
            int origin = 100000;
            long t0 = System.nanoTime();
            int columns = 0;
            // First pass: 15 by 15 = 225 columns, 211 blocks apart, starting at 100000 on both
            // axes, which is away from the spawn area.
            for (int gx = 0; gx < 15; gx++) {
                for (int gz = 0; gz < 15; gz++) {
                    oceanClass.classify(100000 + gx * 211, 100000 + gz * 211);
                    columns++;
                }
            }
            long cold = System.nanoTime() - t0;
            long t1 = System.nanoTime();
            // Repeats exactly the same 225 columns, so anything the classifier keeps from the
            // first pass is hit and the two timings separate first-touch cost from repeat cost.
            for (int gx = 0; gx < 15; gx++) {
                for (int gz = 0; gz < 15; gz++) {
                    oceanClass.classify(100000 + gx * 211, 100000 + gz * 211);
                }
            }
            long warm = System.nanoTime() - t1;
            long t2 = System.nanoTime();
            // Height reads over the same columns give the baseline that both classify timings are
            // compared against.
            for (int gx = 0; gx < 15; gx++) {
                for (int gz = 0; gz < 15; gz++) {
                    sampler.height(100000 + gx * 211, 100000 + gz * 211);
                }
            }
            long height = System.nanoTime() - t2;
            // Per-column averages in nanoseconds. The ratios in the log guard against a zero
            // classify time by printing 0.
            double coldPer = (double) cold / columns;
            double warmPer = (double) warm / columns;
            double heightPer = (double) height / columns;
            Constants.LOG.info("[SR-PREP] cost per column: classify cold {}us, warm {}us; height {}us -> height is {}x a cold classify, {}x a warm one",
                    micros(coldPer), micros(warmPer), micros(heightPer),
                    String.format(Locale.ROOT, "%.0f", coldPer > 0.0 ? heightPer / coldPer : 0.0),
                    String.format(Locale.ROOT, "%.0f", warmPer > 0.0 ? heightPer / warmPer : 0.0));
        } catch (RuntimeException ex) {
            // Any runtime failure is logged and swallowed, so the probe cannot break engine setup.
            Constants.LOG.info("[SR-PREP] cost probe failed:", ex);
        }
    }

    /**
     * Nanoseconds to microseconds at two decimals. For example, 1534.0 becomes "1.53".
     */
    private static String micros(double nanos) {
        return String.format(Locale.ROOT, "%.2f", nanos / 1000.0);
    }

    /** Compares estimate and real heights over a grid of land columns (-Dstreamsreflowing.iraudit). */
    private static void auditHeights(TerrainSampler real, TerrainSampler estimate,
                                     RiverFlowField.BiomeClass oceanClass) {
        // The property gives the requested column count. The default of 0, or any negative value,
        // turns the audit off.
        int columns = Integer.getInteger("pritavan.iraudit", 0);
        if (columns <= 0) {
            return;
        }
        int oceanSkipped = 0;
        // Grid half-width from the requested count. For 200: sqrt(100) = 10, so half = 5 and each
        // pass covers 11 by 11 = 121 columns. For 10: the floor of 3 gives half = 1, a 3 by 3
        // grid.
        int half = Math.max(3, (int) Math.round(Math.sqrt(columns / 2.0))) / 2;
        int[] buckets = new int[4];
        int outside = 0;
        int land = 0;
        double highest = 0.0;
        double lowest = 0.0;
        StringBuilder worst = new StringBuilder();
        long t0 = System.nanoTime();
        // Two passes over the same index grid with spacings 211 and 512, so the origin column is
        // measured twice.
        for (int pass = 0; pass < 2; pass++) {
            int step = pass == 0 ? 211 : 512;
            for (int gx = -half; gx <= half; gx++) {
                for (int gz = -half; gz <= half; gz++) {
                    int x = gx * step;
                    int z = gz * step;
                    // Class 2 is ocean, as in the other classifier uses here. Those columns are
                    // counted but not compared.
                    if (oceanClass != null && oceanClass.classify(x, z) == 2) {
                        oceanSkipped++;
                        continue;
                    }
                    double diff;
                    try {
                        // Positive diff means the estimate sits above the real height. Columns
                        // whose read throws, or whose diff is not finite, are dropped without
                        // being counted.
                        diff = estimate.height(x, z) - real.height(x, z);
                    } catch (RuntimeException ex) {
                        continue;
                    }
                    if (!Double.isFinite(diff)) {
                        continue;
                    }
                    land++;
                    highest = Math.max(highest, diff);
                    lowest = Math.min(lowest, diff);
                    double abs = Math.abs(diff);
                    // Buckets hold exact matches, up to 3, up to 6, and beyond. A diff of -4.5
                    // falls in bucket 2.
                    buckets[abs == 0.0 ? 0 : abs <= 3.0 ? 1 : abs <= 6.0 ? 2 : 3]++;
                    // The window test belongs to HeightAccuracy. Only roughly the first 700
                    // characters of offending columns are kept for the log.
                    if (!HeightAccuracy.inWindow(diff)) {
                        outside++;
                        if (worst.length() < 700) {
                            worst.append(String.format(Locale.ROOT, "%n    (%d,%d) d=%.1f", x, z, diff));
                        }
                    }
                }
            }
        }
        // The +/- figures printed are the fixed values 3.0 and 6.0 passed here.
        Constants.LOG.info("[SR-AUDIT] {} land columns in {}s ({} ocean skipped): {} outside the window (+{}/-{}), highest {}, lowest {} | exact {}, 1-3 {}, 4-6 {}, 7+ {}{}",
                land, String.format(Locale.ROOT, "%.1f", (System.nanoTime() - t0) / 1E09),
                oceanSkipped, outside, 3.0, 6.0, highest, lowest,
                buckets[0], buckets[1], buckets[2], buckets[3], outside == 0 ? "" : worst);
    }

    /** Times and compares the real sampler against the formula evaluator. */
    private static void benchmarkEstimator(TerrainSampler real, TerrainSampler form) {
        // Warm both samplers first.
        for (int gx = -2; gx <= 2; gx++) {
            // Warm-up over a 5 by 5 grid at 512-block spacing, so first-use costs do not land in
            // the timed loop.
            for (int gz = -2; gz <= 2; gz++) {
                real.height(gx * 512, gz * 512);
                form.height(gx * 512, gz * 512);
            }
        }
        long realNanos = 0L;
        long formNanos = 0L;
        double maxDiff = 0.0;
        int worstX = 0;
        int worstZ = 0;
        double worstOurs = 0.0;
        double worstReal = 0.0;
        int columns = 0;
        // Timed grid of 15 by 15 = 225 columns at 211-block spacing, centred on the origin, which
        // covers x and z from -1477 to 1477.
        for (int gx = -7; gx <= 7; gx++) {
            for (int gz = -7; gz <= 7; gz++) {
                int x = gx * 211;
                int z = gz * 211;
                long t0 = System.nanoTime();
                double realHeight = real.height(x, z);
                long t1 = System.nanoTime();
                double formHeight = form.height(x, z);
                long t2 = System.nanoTime();
                // Each sampler's time is added separately, so the ratio compares equal work.
                realNanos += t1 - t0;
                formNanos += t2 - t1;
                // Strict greater-than keeps the first column found when two share the largest
                // difference.
                if (Math.abs(realHeight - formHeight) > maxDiff) {
                    maxDiff = Math.abs(realHeight - formHeight);
                    worstX = x;
                    worstZ = z;
                    worstOurs = formHeight;
                    worstReal = realHeight;
                }
                columns++;
            }
        }
        // The speed ratio divides by at least 1 ns, so a zero formula time cannot divide by zero.
        Constants.LOG.info("[SR-PREP] IR-grades benchmark, {} columns: vanilla {} ms, FormEval {} ms ({}x faster), maxDiff={} blocks at ({},{}) ours={} real={}",
                columns, String.format(Locale.ROOT, "%.1f", realNanos / 1E06),
                String.format(Locale.ROOT, "%.1f", formNanos / 1E06),
                String.format(Locale.ROOT, "%.2f", (double) realNanos / Math.max(1L, formNanos)), maxDiff,
                worstX, worstZ, worstOurs, worstReal);
    }

    private static FastCal calibrate(ChunkGenerator generator, RandomState randomState, BiomeSource biomes,
                                     Climate.Sampler climate, int seaQuartY, TerrainSampler ground,
                                     ServerLevel level, boolean rtf) {
        // Returns the given ground as the land sampler, with no estimator, hybrid grid off and
        // grade policy 0. The other arguments are not read. With this result engine() logs fast
        // terrain as OFF, and groundHeight in worldSampler reads the real height.
        return new FastCal(ground, null, false, 0, null, null);
    }

    /** The raw estimate shifted by its band correction, minus {@code lift}. */
    private static TerrainSampler corrected(TerrainSampler raw, BandCorrection correction, double lift) {
        // Applies the band correction, then subtracts the lift. With bias 2 at raw 80 the
        // corrected height is 78. loadFastCal uses lift 1.0 for the land sampler (77 here) and
        // lift 0.0 for the estimator.
        return (x, z) -> correction.correct(raw.height(x, z)) - lift;
    }

    /**
     * Fits a per-16-block band bias from (estimate, real) samples: even samples fit, odd ones
     * validate whether each band stays inside the grade window.
     */
    private static BandCorrection fitBandCorrection(List<double[]> samples, double above, double below) {
        // A TreeMap keeps bands ordered by lower bound, so the centre array comes out ascending.
        // correct() and the binarySearch below both depend on that order.
        TreeMap<Integer, List<double[]>> bands = new TreeMap<>();
        // Even-indexed samples fit the bias. Odd-indexed ones are held back to validate the fit
        // further down.
        for (int i = 0; i < samples.size(); i += 2) {
            double[] s = samples.get(i);
            // Band key is floor(estimate / 16) * 16. An estimate of 70.3 lands in band 64 (centre
            // 72). An estimate of -3 lands in band -16 (centre -8), because floor rounds down for
            // negatives.
            bands.computeIfAbsent((int) Math.floor(s[0] / 16.0) * 16, key -> new ArrayList<>()).add(s);
        }
        List<Double> centerList = new ArrayList<>();
        List<Double> biasList = new ArrayList<>();
        for (Map.Entry<Integer, List<double[]>> band : bands.entrySet()) {
            // A band with fewer than 6 fit samples gets no centre and no bias at all. correct()
            // then covers its heights by interpolating between neighbours or by the end-band rule.
            if (band.getValue().size() < 6) {
                continue;
            }
            List<Double> errors = new ArrayList<>();
            for (double[] s : band.getValue()) {
                // Error is estimate minus real, so a positive median means the estimate runs high.
                errors.add(s[0] - s[1]);
            }
            Collections.sort(errors);
            // For an even count this picks the upper middle: with 6 errors it takes index 3.
            double median = errors.get(errors.size() / 2);
            double shift = 0.0;
            // Tries extra shifts of 0, 1 and 2 on top of the median and keeps the first one that
            // leaves at most 5% of counted errors outside the window. If none passes, the shift
            // stays 0. Errors whose adjusted value is 6 or more are left out of both counts.
            for (double step = 0.0; step <= 2.0; step += 1.0) {
                int counted = 0;
                int outside = 0;
                for (Double error : errors) {
                    // The extra 1.0 mirrors the lift of 1 subtracted from the land sampler. For
                    // median 4 and step 0, an error of 6 gives d = 1.
                    double d = error - median - step - 1.0;
                    if (d >= 6.0) {
                        continue;
                    }
                    counted++;
                    if (d > above || d < -below) {
                        outside++;
                    }
                }
                if (counted > 0 && outside <= counted * (1.0 - wetnessFloorRatio)) {
                    shift = step;
                    break;
                }
            }
            // Centre of the band: lower bound plus 8. Band 64 has centre 72.
            centerList.add(band.getKey() + 8.0);
            // Stored as a bias that correct() subtracts, so a high-running estimate is pulled
            // down.
            biasList.add(median + shift);
        }
        // Null when no band reached 6 fit samples, meaning nothing can be corrected.
        if (centerList.isEmpty()) {
            return null;
        }
        double[] centers = centerList.stream().mapToDouble(Double::doubleValue).toArray();
        double[] bias = biasList.stream().mapToDouble(Double::doubleValue).toArray();
        // All-unsafe draft built only so correct() can be applied to the validation samples below.
        BandCorrection fitted = new BandCorrection(centers, bias, new boolean[centers.length]);
        int[] counted = new int[centers.length];
        int[] outside = new int[centers.length];
        // A validation sample counts only when its band was fitted. The search key is built the
        // same way as the centres (floor * 16 + 8), so an exact double match works.
        for (int i = 1; i < samples.size(); i += 2) {
            double[] s = samples.get(i);
            int band = Arrays.binarySearch(centers, Math.floor(s[0] / 16.0) * 16.0 + 8.0);
            if (band >= 0) {
                // Same lift of 1 as the land sampler, so validation judges the heights that will
                // actually be served.
                double d = fitted.correct(s[0]) - 1.0 - s[1];
                if (!(d >= 6.0)) {
                    counted[band]++;
                    if (d > above || d < -below) {
                        outside[band]++;
                    }
                }
            }
        }
        boolean[] safe = new boolean[centers.length];
        for (int i = 0; i < centers.length; i++) {
            // Safe needs at least 20 validation samples and at most 5% outside. With 30 counted, 1
            // outside passes (1 <= 1.5) and 2 outside fails.
            safe[i] = counted[i] >= hybridGridMinGrade && outside[i] <= counted[i] * (1.0 - wetnessFloorRatio);
        }
        return new BandCorrection(centers, bias, safe);
    }

    /** True when every band within 24 blocks of {@code y} is grade-safe. */
    private static boolean bandsSafeNear(double[] centers, boolean[] safe, int y) {
        // Checks every band whose centre lies within 24 blocks of y. For y = 63 those are the
        // centres 40, 56 and 72. With no band in range the answer is true.
        for (int i = 0; i < safe.length; i++) {
            if (centers[i] >= y - 24 && centers[i] <= y + 24 && !safe[i]) {
                return false;
            }
        }
        return true;
    }

    private static FastCal saveFastCal(Path path, double above, double below, String verdict,
                                       BandCorrection correction, FastCal cal) {
        // A null path skips the write but still returns the calibration, so callers can pass it
        // through either way.
        if (path != null) {
            try {
                // Header line is the verdict, then the upper and lower window, separated by
                // spaces. Each band follows as "centre,bias,1|0". loadFastCal parses exactly this
                // layout.
                StringBuilder out = new StringBuilder(verdict).append(' ').append(above).append(' ').append(below)
                        .append('\n');
                if (correction != null) {
                    for (int i = 0; i < correction.centers().length; i++) {
                        out.append(correction.centers()[i]).append(',').append(correction.bias()[i]).append(',')
                                .append(correction.safe()[i] ? 1 : 0).append('\n');
                    }
                }
                // Replaces the whole file, so a shorter band list leaves no stale lines behind.
                Files.writeString(path, out.toString());
            } catch (IOException ex) {
                // Write failures are silent unless diagnostics are on; the calibration is still
                // returned.
                if (calDiagnostics) {
                    Constants.LOG.debug("fast terrain calibration save failed: {}", ex.toString());
                }
            }
        }
        return cal;
    }

    /** Reads a persisted calibration; null when missing, unreadable or made for other grade windows. */
    private static FastCal loadFastCal(Path path, TerrainSampler live, TerrainSampler raw, int mode,
                                       double above, double below, int seaY) {
        try {
            // A missing file, or a path that is not a regular file, gives null rather than an
            // error.
            if (!Files.isRegularFile(path)) {
                return null;
            }
            List<String> lines = Files.readAllLines(path);
            if (lines.isEmpty()) {
                return null;
            }
            // The header is split on single spaces. head[0] is always present because split
            // returns at least one element.
            String[] head = lines.get(0).trim().split(" ");
            String verdict = head[0];
            // The stored window must match the current settings within 1e-9. A file written for
            // other window settings is rejected as a whole.
            if (head.length < 3 || Math.abs(Double.parseDouble(head[1]) - above) > 1e-09
                    || Math.abs(Double.parseDouble(head[2]) - below) > 1e-09) {
                return null;
            }
            List<Double> centerList = new ArrayList<>();
            List<Double> biasList = new ArrayList<>();
            List<Boolean> safeList = new ArrayList<>();
            // Blank lines are skipped. A line with fewer than three fields, or with a number that
            // does not parse, throws and is caught below, so the whole file is rejected.
            for (int i = 1; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (!line.isEmpty()) {
                    String[] parts = line.split(",");
                    centerList.add(Double.parseDouble(parts[0]));
                    biasList.add(Double.parseDouble(parts[1]));
                    // A band is safe only when the third field is exactly "1"; any other text
                    // counts as unsafe.
                    safeList.add("1".equals(parts[2]));
                }
            }
            BandCorrection correction;
            if (centerList.isEmpty()) {
                correction = null;
            } else {
                boolean[] safe = new boolean[safeList.size()];
                for (int i = 0; i < safe.length; i++) {
                    safe[i] = safeList.get(i);
                }
                correction = new BandCorrection(centerList.stream().mapToDouble(Double::doubleValue).toArray(),
                        biasList.stream().mapToDouble(Double::doubleValue).toArray(), safe);
            }
            // OFF serves the live sampler with no estimate. HYBRID turns on the hybrid grid with
            // the corrected raw estimate, or the raw estimate when no bands are stored. ON needs
            // bands, and an unknown verdict gives null.
            switch (verdict) {
                case "OFF":
                    if (calDiagnostics) {
                        Constants.LOG.debug("fast terrain estimate: OFF (persisted calibration)");
                    }
                    return new FastCal(live, null, false, 0, null, null);
                case "HYBRID":
                    if (calDiagnostics) {
                        Constants.LOG.debug("fast terrain estimate: HYBRID (persisted calibration)");
                    }
                    return new FastCal(live, correction == null ? raw : corrected(raw, correction, 0.0), true, 0,
                            null, null);
                case "ON":
                    if (correction == null) {
                        return null;
                    }
                    // ON is downgraded to HYBRID unless every band within 24 blocks of sea level
                    // is safe, because heights near sea level decide routing.
                    if (!bandsSafeNear(correction.centers(), correction.safe(), seaY)) {
                        if (calDiagnostics) {
                            Constants.LOG.debug("fast terrain estimate: HYBRID (persisted ON calibration; routing-critical bands unproven)");
                        }
                        return new FastCal(live, corrected(raw, correction, 0.0), true, 0, null, null);
                    }
                    if (calDiagnostics) {
                        Constants.LOG.debug("fast terrain estimate: ON (persisted calibration, {} bands, {} grade-safe, mode {})",
                                correction.centers().length, correction.safeCount(), mode);
                    }
                    // Land uses lift 1 and the estimator lift 0. Grade policy becomes 2
                    // (groundHeight uses height()) for mode 0, otherwise 1 (corrected raw height
                    // only where gradeSafe holds).
                    return new FastCal(corrected(raw, correction, 1.0), corrected(raw, correction, 0.0), false,
                            mode == 0 ? 2 : 1, correction, raw);
                default:
                    return null;
            }
        } catch (RuntimeException | IOException ex) {
            // IO and runtime failures of any kind mean "no usable calibration".
            return null;
        }
    }

    /** The engine already built for this level, or null. */
    public static RiverEngine engineIfPresent(ServerLevel level) {
        // Locks the map so the lookup cannot interleave with a build in engine(), which holds the
        // same lock. It never builds an engine.
        synchronized (enginesByLevel) {
            return enginesByLevel.get(level);
        }
    }

    /** Splits a comma list of outlet biomes into tags ({@code #id}) and plain ids. */
    public static void parseOutletBiomes(String spec, List<TagKey<Biome>> tags, Set<Identifier> ids) {
        // Entries are added to the caller's collections, which are not cleared first. "
        // #minecraft:is_ocean, minecraft:river,," yields one tag and one id, and the empty tokens
        // are skipped.
        for (String token : spec.split(",")) {
            String t = token.trim();
            if (t.isEmpty()) {
                continue;
            }
            boolean isTag = t.charAt(0) == '#';
            Identifier id = Identifier.tryParse(isTag ? t.substring(1) : t);
            // Unparseable entries are logged and skipped, so one bad entry does not discard the
            // rest.
            if (id == null) {
                Constants.LOG.warn("Streams Reflowing: ignoring unreadable outlet biome entry '{}'.", t);
            } else if (isTag) {
                tags.add(TagKey.create(Registries.BIOME, id));
            } else {
                ids.add(id);
            }
        }
    }

    /** The generator's surface-level density function, or null for non-noise generators. */
    static DensityFunction surfaceDensityOf(ChunkGenerator generator, RandomState randomState) {
        // Non-noise generators get null. The random state is not read.
        DensityFunction function = null;
        if (generator instanceof NoiseBasedChunkGenerator) {
            function = WorldgenCompat.router(generator).chunkSurfaceLevel();
        }
        return function;
    }

    public static boolean plainTerrain(RiverEngine engine) {
        // True only for engines built by engine() with a recorded terrain entry, where there is
        // either no frozen spec or the engine's estimate-cost verdict is set (1 from an ON flag, 2
        // from an OFF flag). Engines from detachedEngine have no entry and get false.
        EngineTerrain t = terrainByEngine.get(engine);
        return t != null && (t.fast() == null || engine.estCostVerdict() != 0);
    }

    /** The engine's height origin, or -1 when unknown. */
    public static int heightsOf(RiverEngine engine) {
        // Reads the record written at the end of engine(). Engines without one report -1.
        EngineTerrain t = terrainByEngine.get(engine);
        return t == null ? -1 : t.heights();
    }

    /** Frozen evaluator spec, or null. */
    public static FastSpec fastOf(RiverEngine engine) {
        // Null when engine() recorded no terrain for this engine, or recorded plain terrain
        // without a spec.
        EngineTerrain t = terrainByEngine.get(engine);
        return t == null ? null : t.fast();
    }

    /** Reverse lookup: the level a registered engine serves, or null. */
    public static ServerLevel levelOf(RiverEngine engine) {
        // Linear scan under the map lock, comparing engines by identity.
        synchronized (enginesByLevel) {
            for (Map.Entry<ServerLevel, RiverEngine> e : enginesByLevel.entrySet()) {
                if (e.getValue() == engine) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** An engine over the given parts that is not registered for any level. */
    public static RiverEngine detachedEngine(long seed, StreamsConfig config,
                                             SamplerParts parts, WetnessSampler wetness,
                                             NetworkStore store) {
        // Wraps the sampler with the same cache size and -1000.0 argument as engine(). The result
        // is not put in enginesByLevel or terrainByEngine and gets no build listener or
        // estimate-cost hooks, so levelOf, plainTerrain and heightsOf know nothing of it.
        CachingTerrainSampler terrain = new CachingTerrainSampler(worldSampler(parts), sampleCacheSize, -1000.0);
        RiverEngine probe = new RiverEngine(seed, config, terrain, wetness);
        probe.setNetworkStore(store);
        return probe;
    }

    /** World-height terrain sampler wired from one {@link SamplerParts} bundle. */
    public static TerrainSampler worldSampler(SamplerParts p) {
        // Unpacks every part once, so the anonymous sampler captures plain locals instead of
        // reading the record on each call.
        ChunkGenerator generator = p.generator();
        LevelHeightAccessor level = p.level();
        RandomState randomState = p.randomState();
        BiomeSource biomeSource = p.biomeSource();
        Climate.Sampler climateSampler = p.climateSampler();
        TerrainSampler vanillaGround = p.vanillaGround();
        TerrainSampler realHeight = p.realHeight();
        TerrainSampler landHeight = p.landHeight();
        TerrainSampler bulkLand = p.bulkLand();
        TerrainSampler bulkGround = p.bulkGround();
        TerrainSampler surfaceReal = p.surfaceReal();
        TerrainSampler surface = p.surface();
        // SamplerParts holds the calibration as Object because FastCal is private. Anything other
        // than a FastCal throws ClassCastException here.
        FastCal fastCal = (FastCal) p.fastCal();
        RTFBridge.Handle rtf = p.rtf();
        RiverFlowField.BiomeClass oceanClass = p.oceanClass();
        boolean outletGate = p.outletGate();
        List<TagKey<Biome>> outletTags = p.outletTags();
        Set<Identifier> outletIds = p.outletIds();
        boolean fastOceanSkip = p.fastOceanSkip();
        DensityFunction solidity = p.solidity();
        int seaLevel = p.seaLevel();
        TerrainSampler estimator = fastCal.estimator();
        boolean hybridGrid = fastCal.hybridGrid();
        int gradePolicy = fastCal.gradePolicy();
        BandCorrection corr = fastCal.corr();
        TerrainSampler rawEst = fastCal.rawEst();
        boolean baked = fastCal.baked();
        return new TerrainSampler() {
            // With no outlet entries configured, every point qualifies. Otherwise the biome at the
            // full 3D position must match a listed tag or a listed id.
            @Override public boolean outletBiomeOk(int x, int y, int z) {
                if (!outletGate) {
                    return true;
                }
                Holder<Biome> biome = WorldgenCompat.noiseBiome(
                        biomeSource, QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                        climateSampler);
                for (TagKey<Biome> t : outletTags) {
                    if (biome.is(t)) {
                        return true;
                    }
                }
                // The id test runs only when ids were listed. A biome holder without a key never
                // matches.
                return !outletIds.isEmpty()
                        && biome.unwrapKey().map(k -> outletIds.contains(k.identifier())).orElse(false);
            }

            // Returns 1 (river) when the rtf handle reports a river there. Otherwise it uses the
            // shared classifier, whose 2 marks ocean.
            @Override public int waterBiomeClass(int x, int z) {
                if (rtf != null && rtf.river(x, z)) {
                    return 1;
                }
                return oceanClass.classify(x, z);
            }

            // With an rtf handle the y coordinate is ignored. Otherwise it reads the biome at the
            // given height.
            @Override public int waterBiomeClassAt(int x, int y, int z) {
                if (rtf != null) {
                    return waterBiomeClass(x, z);
                }
                Holder<Biome> b = WorldgenCompat.noiseBiome(
                        biomeSource, QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                        climateSampler);
                // Ocean is tested first, so a biome that is both ocean and river reports 2.
                if (b.is(BiomeTags.IS_OCEAN)) {
                    return 2;
                }
                return (b.is(BiomeTags.IS_RIVER) || b.is(Biomes.RIVER) || b.is(Biomes.FROZEN_RIVER)) ? 1 : 0;
            }

            // NaN without an rtf handle; callers must test for it.
            @Override public double riverSurface(int x, int z) {
                return rtf != null ? rtf.riverSurface(x, z) : Double.NaN;
            }

            // When ocean skipping is on, ocean columns return the -1000 sentinel before any
            // generator read, which saves the most expensive call.
            @Override public double height(int x, int z) {
                if (fastOceanSkip && oceanClass.classify(x, z) == 2) {
                    return -1_000;
                }
                if (rtf != null) {
                    return rtf.height(x, z);
                }
                return landHeight.height(x, z);
            }

            // Reports the bulk sampler's ability. heightsBatch below still works when this is
            // false, falling back to single reads.
            @Override public boolean batchCapable() {
                return bulkLand.batchCapable();
            }

            // Compacts the non-ocean columns into lx/lz and records each one's original index in
            // slot, then scatters the results back. With n = 3 and the middle column ocean: out[1]
            // = -1000, m = 2, slot = {0, 2}.
            @Override public void heightsBatch(int[] x, int[] z, double[] out, int n) {
                int[] lx = new int[n];
                int[] lz = new int[n];
                int[] slot = new int[n];
                int m = 0;
                for (int i = 0; i < n; i++) {
                    if (fastOceanSkip && oceanClass.classify(x[i], z[i]) == 2) {
                        out[i] = -1_000;
                    } else {
                        lx[m] = x[i];
                        lz[m] = z[i];
                        slot[m] = i;
                        m++;
                    }
                }
                // When every column was ocean, no batch read is issued at all.
                if (m == 0) {
                    return;
                }
                double[] buf = new double[m];
                if (bulkLand.batchCapable()) {
                    bulkLand.heightsBatch(lx, lz, buf, m);
                } else {
                    for (int i = 0; i < m; i++) {
                        buf[i] = landHeight.height(lx[i], lz[i]);
                    }
                }
                for (int i = 0; i < m; i++) {
                    out[slot[i]] = buf[i];
                }
            }

            // Policy 2 trusts the land sampler entirely. Policy 1 uses the corrected estimate
            // minus 1 only where gradeSafe holds: raw 70 with bias 2 gives 67. Everything else
            // falls through to the real height.
            @Override public double groundHeight(int x, int z) {
                if (gradePolicy == 2) {
                    return height(x, z);
                }
                if (gradePolicy == 1) {
                    double raw = rawEst.height(x, z);
                    if (corr.gradeSafe(raw)) {
                        return corr.correct(raw) - 1.0;
                    }
                }
                if (fastOceanSkip && oceanClass.classify(x, z) == 2) {
                    return -1_000;
                }
                return realHeight.height(x, z);
            }

            @Override public void groundHeightsBatch(int[] x, int[] z, double[] out, int n) {
                // The batched path is taken only with policy 0 and a batch-capable ground sampler.
                // Otherwise each column goes through groundHeight so the policy rules above still
                // apply.
                if (gradePolicy == 0 && bulkGround.batchCapable()) {
                    int[] lx = new int[n];
                    int[] lz = new int[n];
                    int[] slot = new int[n];
                    int m = 0;
                    for (int i = 0; i < n; i++) {
                        if (fastOceanSkip && oceanClass.classify(x[i], z[i]) == 2) {
                            out[i] = -1_000;
                        } else {
                            lx[m] = x[i];
                            lz[m] = z[i];
                            slot[m] = i;
                            m++;
                        }
                    }
                    if (m == 0) {
                        return;
                    }
                    double[] buf = new double[m];
                    bulkGround.heightsBatch(lx, lz, buf, m);
                    for (int i = 0; i < m; i++) {
                        out[slot[i]] = buf[i];
                    }
                    return;
                }
                for (int i = 0; i < n; i++) {
                    out[i] = groundHeight(x[i], z[i]);
                }
            }

            // Never uses the estimate, whatever the grade policy; only the ocean sentinel may
            // replace the real height.
            @Override public double groundHeightExact(int x, int z) {
                if (fastOceanSkip && oceanClass.classify(x, z) == 2) {
                    return -1_000;
                }
                return realHeight.height(x, z);
            }

            @Override public boolean bakedCalibration() {
                return baked;
            }

            // True with an rtf handle even when no calibrated estimator exists.
            @Override public boolean hasEstimate() {
                return rtf != null || estimator != null;
            }

            @Override public boolean useHybridGridFill() {
                return hybridGrid;
            }

            // Falls back from the estimator to the rtf handle, then to height(). This means it
            // always returns some height, which may not be an estimate at all.
            @Override public double estimate(int x, int z) {
                if (estimator != null) {
                    return estimator.height(x, z);
                }
                return rtf != null ? rtf.height(x, z) : height(x, z);
            }

            // In engine() this is the generator read on timing channel 2, separate from the ground
            // sampler's channel 0.
            @Override public double groundHeightReal(int x, int z) {
                return vanillaGround.height(x, z);
            }

            @Override public double surfaceHeightReal(int x, int z) {
                return surfaceReal.height(x, z);
            }

            // Ocean columns report sea level here regardless of the ocean-skip setting.
            @Override public double surfaceHeight(int x, int z) {
                if (oceanClass.classify(x, z) == 2) {
                    return seaLevel;
                }
                return surface.height(x, z);
            }

            // Open means strictly above height(): y equal to the height is solid. Over a skipped
            // ocean column, any y above -1000 counts as open.
            @Override public boolean openAt(int x, int y, int z) {
                if (solidity == null) {
                    return y > height(x, z);
                }
                return y > height(x, z);
            }
        };
    }

    /** The engine for this level, built and registered on first use. */
    public static RiverEngine engine(WorldGenLevel level) {
        // Keys by the underlying ServerLevel, so calls made through a generation region reach the
        // same engine.
        ServerLevel serverLevel = level.getLevel();
        DynamicTreesCompat.reportOnce();
        // The whole build runs under the map lock, so each level gets exactly one engine.
        // Concurrent callers for any level, and engineIfPresent and levelOf, wait until the build
        // is done.
        synchronized (enginesByLevel) {
            RiverEngine existing = enginesByLevel.get(serverLevel);
            // Even the cached path refreshes the active statics for the overworld, so structure
            // checks follow whichever overworld engine was asked for last.
            if (existing != null) {
                if (serverLevel.dimension().equals(Level.OVERWORLD)) {
                    activeEngine = existing;
                    activeRegistry = serverLevel.registryAccess();
                    activeLevel = serverLevel;
                }
                return existing;
            }
            ChunkGenerator generator = serverLevel.getChunkSource().getGenerator();
            RandomState randomState = serverLevel.getChunkSource().randomState();
            long seed = level.getSeed();
            BiomeSource biomeSource = generator.getBiomeSource();
            Climate.Sampler climate = WorldgenCompat.climate(randomState);
            // The per-chunk height cache can be turned off by property. HostRead then always calls
            // the generator.
            ChunkHeightCache heightCache = Boolean.getBoolean("pritavan.nochunkheights") ? null
                    : new ChunkHeightCache(serverLevel);
            // Reads from the host generator, snapped to the read lattice and timed per channel.
            final class HostRead {
                /**
                 * Snaps to the read lattice, records a locality miss, and tries the chunk height
                 * cache before asking the generator for the ocean-floor heightmap. The call is
                 * timed under the given channel.
                 */
                double ground(int x, int z, int channel) {
                    int cell = ReadLattice.cell();
                    if (cell > 1) {
                        x = ReadLattice.snap(x, cell);
                        z = ReadLattice.snap(z, cell);
                    }
                    ReadLocality.miss(x, z);
                    if (heightCache != null) {
                        double cachedHeight = heightCache.heightOrNaN(x, z);
                        if (!Double.isNaN(cachedHeight)) {
                            return cachedHeight;
                        }
                    }
                    long now = SampleClock.now();
                    double h = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, serverLevel, randomState);
                    SampleClock.read(channel, now);
                    // Only snapped reads are stored, so the cache holds lattice points alone.
                    if (cell > 1 && heightCache != null) {
                        heightCache.remember(x, z, h);
                    }
                    return h;
                }

                /**
                 * Surface reads skip the locality record and the height cache; they are only
                 * snapped and timed.
                 */
                double surface(int x, int z, int channel) {
                    int cell = ReadLattice.cell();
                    if (cell > 1) {
                        x = ReadLattice.snap(x, cell);
                        z = ReadLattice.snap(z, cell);
                    }
                    long now = SampleClock.now();
                    double h = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, serverLevel, randomState);
                    SampleClock.read(channel, now);
                    return h;
                }
            }
            HostRead read = new HostRead();
            // Channel 0 times the ground reads used for routing. Channels 1 to 3 below label the
            // other samplers in the same clock.
            TerrainSampler vanilla = (x, z) -> read.ground(x, z, 0);
            TerrainSampler ground = realGround(vanilla, generator, randomState, serverLevel, seed);
            List<TagKey<Biome>> outletTags = new ArrayList<>();
            Set<Identifier> outletIds = new HashSet<>();
            parseOutletBiomes(Services.PLATFORM.outletBiomes(), outletTags, outletIds);
            // The outlet test is switched on only when at least one entry was parsed.
            boolean outletGate = !outletTags.isEmpty() || !outletIds.isEmpty();
            boolean fastOceanSkip = Services.PLATFORM.fastOceanSkip();
            RTFBridge.Handle rtf = Boolean.getBoolean("pritavan.nortfheights") ? null
                    : RTFBridge.handleFor(randomState);
            // The property selects a fresh biome lookup per call at sea-level quart Y, giving 2
            // for ocean and 0 otherwise. By default the classifier shared through RiverFlowFields
            // is used.
            RiverFlowField.BiomeClass oceanClass = Boolean.getBoolean("pritavan.noshareoceancache")
                    ? ((x, z) -> WorldgenCompat.noiseBiome(biomeSource, QuartPos.fromBlock(x),
                    QuartPos.fromBlock(generator.getSeaLevel()), QuartPos.fromBlock(z), climate)
                    .is(BiomeTags.IS_OCEAN) ? 2 : 0)
                    : RiverFlowFields.classifierFor(serverLevel);
            int seaQuartY = QuartPos.fromBlock(generator.getSeaLevel());
            int seaLevel = generator.getSeaLevel();
            // The overworld always replaces the memoised land probe. Other dimensions set it only
            // when none exists yet.
            if (serverLevel.dimension().equals(Level.OVERWORLD) || StreamBiomeBridge.landProbe == null) {
                StreamBiomeBridge.landProbe = StreamBiomeBridge.memoised((x, y, z) -> WorldgenCompat.noiseBiome(
                        biomeSource, QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), climate));
            }
            FastCal calibrated = calibrate(generator, randomState, biomeSource, climate, seaQuartY, ground,
                    serverLevel, rtf != null);
            // Unless the hybrid-grid property is set, any calibration below policy 1 is replaced
            // by a plain one over ground. That drops a calibrated estimator that only qualified
            // for hybrid use.
            FastCal fastCal = calibrated.gradePolicy() < 1 && !Boolean.getBoolean("pritavan.hybridgrid")
                    ? new FastCal(ground, null, false, 0, null, null) : calibrated;
            Constants.LOG.info("Streams Reflowing: {} builds from y={} to y={}, sea level {}, terrain accuracy {}.",
                    serverLevel.dimension().identifier(), serverLevel.getMinY(), serverLevel.getMaxY() + 1,
                    generator.getSeaLevel(), Services.PLATFORM.terrainAccuracyPreset());
            if (fastCal.gradePolicy() >= 1) {
                Constants.LOG.info("Streams Reflowing: fast terrain mode ENABLED for {}.",
                        serverLevel.dimension().identifier());
            } else if (fastCal.hybridGrid()) {
                Constants.LOG.info("Streams Reflowing: fast terrain mode PARTIALLY enabled for {}.",
                        serverLevel.dimension().identifier());
            } else {
                Constants.LOG.info("Streams Reflowing: fast terrain mode OFF for {}.",
                        serverLevel.dimension().identifier());
            }
            TerrainSampler land = fastCal.land();
            if (serverLevel.dimension().equals(Level.OVERWORLD)) {
                StreamSnowCleanupFeature.bridgeSpawns(serverLevel.registryAccess());
            }
            // Cell size 1 means no snapping. It is set before ChunkFillProbe and the first sampler
            // reads, so they see the chosen lattice.
            ReadLattice.set(Services.PLATFORM.alignReadPoints() ? WorldgenCompat.cellSize(generator)[0] : 1);
            ChunkFillProbe.run(serverLevel, land);
            TerrainSampler bulkLand = land;
            TerrainSampler bulkGround = ground;
            TerrainSampler estimator = fastCal.estimator();
            boolean hybridGrid = fastCal.hybridGrid();
            int gradePolicy = fastCal.gradePolicy();
            BandCorrection corr = fastCal.corr();
            TerrainSampler rawEst = fastCal.rawEst();
            boolean baked = fastCal.baked();
            DensityFunction solidity = surfaceDensityOf(generator, randomState);
            // Argument order follows the record: the third sampler is the real ground, the fourth
            // the land sampler, and the last two are surface reads on channels 3 and 1.
            TerrainSampler terrain = worldSampler(new SamplerParts(generator, serverLevel, randomState, biomeSource,
                    climate, (x, z) -> read.ground(x, z, 2), ground, land, bulkLand, fastCal, rtf, oceanClass,
                    outletGate, outletTags, outletIds, fastOceanSkip, solidity, seaLevel, bulkGround,
                    (x, z) -> read.surface(x, z, 3), (x, z) -> read.surface(x, z, 1)));
            CachingTerrainSampler cached = new CachingTerrainSampler(terrain, sampleCacheSize, -1000.0);
            // Defaults to the new rule when the world folder cannot be resolved.
            boolean newBlacklistRule = true;
            try {
                // Folder is world/pritavan/<dimension id with ':' and '/' replaced by '_'>; for
                // example, minecraft:overworld becomes minecraft_overworld.
                newBlacklistRule = StreamBiomeBlacklist.usesNewRule(serverLevel.getServer()
                        .getWorldPath(LevelResource.ROOT).resolve("pritavan")
                        .resolve(serverLevel.dimension().identifier().toString().replace(':', '_').replace('/', '_')));
            } catch (RuntimeException ex) {
                Constants.LOG.warn("Streams Reflowing: could not resolve this world's blacklist rule; using the new one",
                        ex);
            }
            // Final copy for the anonymous sampler, which cannot capture newBlacklistRule because
            // the try block reassigns it.
            boolean barBiomes = newBlacklistRule;
            WetnessSampler wetness = new WetnessSampler() {
                @Override
                public double wetness(int x, int y, int z) {
                    return Services.PLATFORM.biomeWetness(WorldgenCompat.noiseBiome(biomeSource, QuartPos.fromBlock(x),
                            QuartPos.fromBlock(y), QuartPos.fromBlock(z), climate));
                }

                @Override
                public boolean barsAnything() {
                    if (!barBiomes) {
                        return false;
                    }
                    for (Holder<Biome> biome : biomeSource.possibleBiomes()) {
                        if (StreamBiomeBlacklist.isBlocked(biome)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean barred(int x, int y, int z) {
                    return barBiomes && StreamBiomeBlacklist.isBlocked(WorldgenCompat.noiseBiome(biomeSource,
                            QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), climate));
                }

                @Override
                public double cohesion(int x, int y, int z) {
                    return RiverCarverFeature.bankCohesion(serverLevel,
                            WorldgenCompat.noiseBiome(biomeSource, QuartPos.fromBlock(x), QuartPos.fromBlock(y),
                                    QuartPos.fromBlock(z), climate));
                }
            };
            int gridSpacing = Services.PLATFORM.gridSpacing();
            // Integer division by the grid spacing, which must be non-zero. 100 blocks over
            // spacing 32 gives 3 nodes. 20 over 32 gives 0, which is raised to 1 below because
            // some minimum was asked for. A zero length stays 0.
            int minSeaChainNodes = Services.PLATFORM.minStreamLength() / gridSpacing;
            if (minSeaChainNodes == 0 && Services.PLATFORM.minStreamLength() > 0) {
                minSeaChainNodes = 1;
            }
            // The setting is the fallback. A per-world pinned scale replaces it when the folder
            // resolves, and a failure keeps the setting.
            int plateScale = Services.PLATFORM.plateScale();
            try {
                String dimensionDir = serverLevel.dimension().identifier().toString().replace(':', '_').replace('/', '_');
                plateScale = WatershedPin.pinnedScale(serverLevel.getServer().getWorldPath(LevelResource.ROOT)
                        .resolve("pritavan").resolve(dimensionDir), seed, plateScale);
            } catch (RuntimeException ex) {
                Constants.LOG.warn("Streams Reflowing: could not resolve this world's watershed size; using the setting",
                        ex);
            }
            boolean legacy = Services.PLATFORM.legacyShaping() || Boolean.getBoolean("pritavan.legacyshaping");
            int snapRadius = legacy ? QualityPreset.legacyValleySnapRadius(Services.PLATFORM.terrainAccuracyPreset())
                    : Services.PLATFORM.valleySnapRadius();
            // With lakes disabled the minimum lake area is infinite, so no lake qualifies.
            // Adaptive grid reads are forced off in legacy shaping. The platform wetness
            // multiplier is scaled by 0.8.
            RiverEngine built = new RiverEngine(seed,
                    StreamsConfig.defaults(gridSpacing, Services.PLATFORM.widthScale(), plateScale,
                                    Services.PLATFORM.terrainSampleSpacing(), snapRadius, Services.PLATFORM.terrainFit(),
                                    Services.PLATFORM.lakeSampleSpacing(), Services.PLATFORM.legacyShaping())
                            .withAdaptiveGridRead(Services.PLATFORM.adaptiveGridRead() && !legacy)
                            .withSeaLevel(generator.getSeaLevel())
                            .withMinRiverAccumulation(minRiverAccumulation)
                            .withWetnessMultiplier(Services.PLATFORM.wetnessMultiplier() * wetnessScale)
                            .withWetnessDryFloor(Services.PLATFORM.wetnessDryFloor())
                            .withLakeArea(Services.PLATFORM.generateLakes() ? Services.PLATFORM.lakeMinArea()
                                    : Double.POSITIVE_INFINITY, Services.PLATFORM.lakeMaxArea())
                            .withMinSeaChainNodes(minSeaChainNodes)
                            .withMinLengthScope(Services.PLATFORM.minLengthScope())
                            .withOutletBiomes(Services.PLATFORM.outletBiomes())
                            .withConnect(Services.PLATFORM.connectNearbyWater(), Services.PLATFORM.connectRadius())
                            .withSinkRooted(Services.PLATFORM.sinkRooted())
                            .withGrowDensity(Services.PLATFORM.growDensity())
                            .withConfineToBanks(Services.PLATFORM.confineToBanks())
                            .withContainmentBerm(Services.PLATFORM.containmentBerm())
                            .withAppearance(Services.PLATFORM.meanderStrength(), Services.PLATFORM.baseWidth(),
                                    Services.PLATFORM.maxWidth(), Services.PLATFORM.streamDepth())
                            .withBankNoise(Services.PLATFORM.bankNoise())
                            .withHydraulics(new HydraulicGeometry(Services.PLATFORM.widthFollowsSlope(),
                                    Services.PLATFORM.widthFollowsClimate(), Services.PLATFORM.widthVariation(),
                                    Services.PLATFORM.depthFollowsTerrain(), Services.PLATFORM.bendAsymmetry(),
                                    Services.PLATFORM.channelBars(), Services.PLATFORM.deltaMouths())),
                    cached, wetness);
            if (System.getProperty("pritavan.benchcalls") != null) {
                // Call-cost benchmark: estimate vs getBaseHeight vs biome classify, cold then warm.
                RiverFlowField.BiomeClass benchClass = RiverFlowFields.classifierFor(serverLevel);
                TerrainSampler benchEstimator = calibrated.estimator();
                // Fixed seed, so runs are comparable. Both passes draw new columns from the same
                // continuing stream, so the warm pass measures warmed-up code on different
                // columns.
                Random random = new Random(20260810L);
                int calls = 1000;
                int[] xs = new int[calls];
                int[] zs = new int[calls];
                // Every result is added to sink and logged, so the timed calls have a visible use.
                double sink = 0.0;
                for (int pass = 1; pass <= 2; pass++) {
                    for (int i = 0; i < calls; i++) {
                        xs[i] = random.nextInt(8192) - 4096;
                        zs[i] = random.nextInt(8192) - 4096;
                    }
                    long t0 = System.nanoTime();
                    if (benchEstimator != null) {
                        for (int i = 0; i < calls; i++) {
                            sink += benchEstimator.height(xs[i], zs[i]);
                        }
                    }
                    long t1 = System.nanoTime();
                    for (int i = 0; i < calls; i++) {
                        sink += (double) generator.getBaseHeight(xs[i], zs[i], Heightmap.Types.OCEAN_FLOOR_WG,
                                serverLevel, randomState);
                    }
                    long t2 = System.nanoTime();
                    for (int i = 0; i < calls; i++) {
                        sink += (double) benchClass.classify(xs[i], zs[i]);
                    }
                    long t3 = System.nanoTime();
                    Constants.LOG.info("[SR-BENCH] pass {} ({}), {} calls each: IR estimate {} | getBaseHeight {} ms ({} us/call) | biome classify {} ms ({} us/call) [sink {}]",
                            pass, pass == 1 ? "cold" : "warm", calls,
                            benchEstimator != null
                                    ? String.format(Locale.ROOT, "%.1f ms (%.2f us/call)",
                                    (t1 - t0) / 1E06, (t1 - t0) / 1000.0 / calls)
                                    : "n/a (no calibrated evaluator for this router)",
                            String.format(Locale.ROOT, "%.1f", (t2 - t1) / 1E06),
                            String.format(Locale.ROOT, "%.2f", (t2 - t1) / 1000.0 / calls),
                            String.format(Locale.ROOT, "%.1f", (t3 - t2) / 1E06),
                            String.format(Locale.ROOT, "%.2f", (t3 - t2) / 1000.0 / calls),
                            (long) sink);
                }
            }
            built.setBuildListener((key, real, oceanSkipped, millis, segments) -> {
                int samples = real + oceanSkipped;
                // Integer percentage: 30 skipped of 120 samples gives 25.
                int skippedPercent = samples > 0 ? oceanSkipped * 100 / samples : 0;
                Constants.LOG.debug("Built river region {} @ gridSpacing {}: {} samples ({} real, {} ocean-skipped = {}%), {} segments, {} ms, sample-cache {}% hits",
                        key, gridSpacing, samples, real, oceanSkipped, skippedPercent, segments,
                        String.format("%.1f", millis), cached.hitPercent());
            });
            try {
                String dimensionDir = serverLevel.dimension().identifier().toString().replace(':', '_').replace('/', '_');
                Path dir = serverLevel.getServer().getWorldPath(LevelResource.ROOT).resolve("pritavan")
                        .resolve(dimensionDir);
                // Store identity comes from the seed and engine config, so a changed config or
                // seed does not reuse stored networks.
                FileNetworkStore store = new FileNetworkStore(dir, seed, built.config());
                built.setNetworkStore(store);
                // Flow fields, probes and the raw tile store are set up for the overworld only.
                if (serverLevel.dimension().equals(Level.OVERWORLD)) {
                    RiverFlowFields.initStore(dir, store.fingerprint());
                    int probeSea = generator.getSeaLevel();
                    // Water means a cached height at least 1.5 below sea level: with sea level 63,
                    // heights up to 61.5 count. The ocean sentinel of -1000 also counts.
                    RiverFlowFields.setWaterProbe((x, z) -> cached.height(x, z) <= probeSea - 1.5);
                    if (generator instanceof NoiseBasedChunkGenerator) {
                        WorldgenCompat.PointField field = WorldgenCompat.points(randomState,
                                WorldgenCompat.router(generator).finalDensity());
                        // Direct-mapped memo of 2^18 = 262144 slots. A collision overwrites the
                        // older column.
                        int memoBits = 18;
                        AtomicReferenceArray<long[]> densityMemo = new AtomicReferenceArray<>(1 << memoBits);
                        RiverFlowFields.setDeepChannelProbe(new RiverFlowField.DeepChannelProbe() {
                            @Override
                            public boolean channelAt(int x, int z) {
                                return densityAt(x, z) < 0.0;
                            }

                            @Override
                            public double densityAt(int x, int z) {
                                // Columns lower than sea level + 1 get +infinity, so they never
                                // count as a channel.
                                if (cached.height(x, z) < probeSea + 1) {
                                    return Double.POSITIVE_INFINITY;
                                }
                                // Packs x into the high 32 bits and z into the low 32. x = 1, z =
                                // -1 gives 0x1FFFFFFFF.
                                long key = ((long) x << 32) ^ (z & 0xffffffffL);
                                // The top 18 bits of the mixed hash pick the slot.
                                int slot = (int) (Hashing.mix(key) >>> (64 - memoBits));
                                long[] entry = densityMemo.get(slot);
                                // Each slot holds a fresh two-element array, so a reader always
                                // sees a matching key and value pair. The key check rejects
                                // another column that happens to share the slot.
                                if (entry != null && entry[0] == key) {
                                    RiverFlowFields.DEEP_DENSITY_MEMO.increment();
                                    return Double.longBitsToDouble(entry[1]);
                                }
                                // Density is sampled one block below sea level. A negative value
                                // there marks an open channel.
                                double density = field.at(x, probeSea - 1, z);
                                RiverFlowFields.DEEP_DENSITY_COMPUTED.increment();
                                densityMemo.set(slot, new long[]{key, Double.doubleToRawLongBits(density)});
                                return density;
                            }

                            @Override
                            public int verdictAt(int x, int z) {
                                // 1 is low ground, 0 is an open channel, and 2 is solid above sea
                                // level.
                                if (cached.height(x, z) < probeSea + 1) {
                                    return 1;
                                }
                                return densityAt(x, z) < 0.0 ? 0 : 2;
                            }

                            @Override
                            public int floorClass(int x, int z) {
                                // With sea level 63: height 64 gives 0, 57 gives 1, and 56.9 gives
                                // 2.
                                double height = cached.height(x, z);
                                if (height >= probeSea + 1) {
                                    return 0;
                                }
                                return height >= probeSea - 6 ? 1 : 2;
                            }
                        });
                    } else {
                        // Non-noise generators have no final density to sample, so the probe is
                        // cleared.
                        RiverFlowFields.setDeepChannelProbe(null);
                    }
                    RawFlowTileStore.initStore(dir, store.fingerprint());
                }
            } catch (RuntimeException ex) {
                Constants.LOG.warn("River network cache unavailable; networks won't persist this session ({})",
                        ex.toString());
            }
            if (baked || gradePolicy >= 1 || hybridGrid) {
                try {
                    String dimensionDir = serverLevel.dimension().identifier().toString().replace(':', '_').replace('/', '_');
                    Path dir = serverLevel.getServer().getWorldPath(LevelResource.ROOT).resolve("pritavan")
                            .resolve(dimensionDir);
                    Path calPath = dir.resolve(fastCalFileName);
                    Path flagPath = dir.resolve("estcost.flag");
                    double gradeWindowAbove = Services.PLATFORM.gradeWindowAbove();
                    double gradeWindowBelow = Services.PLATFORM.gradeWindowBelow();
                    // "ON..." sets verdict 1 and "OFF..." sets 2. Any other content, or a read
                    // error, leaves the verdict as the engine has it.
                    try {
                        if (Files.isRegularFile(flagPath)) {
                            String flag = Files.readString(flagPath).trim();
                            if (flag.startsWith("ON")) {
                                built.setEstCostVerdict(1);
                            } else if (flag.startsWith("OFF")) {
                                built.setEstCostVerdict(2);
                            }
                        }
                    } catch (IOException ignored) {
                        // An unreadable flag leaves the verdict open.
                    }
                    // An OFF verdict also overwrites the calibration file with an OFF header that
                    // carries the current grade windows, the exact header loadFastCal accepts.
                    built.setEstCostPersist(verdict -> {
                        try {
                            Files.writeString(flagPath, verdict == 2 ? "OFF\n" : "ON\n");
                            if (verdict == 2) {
                                Files.writeString(calPath, "OFF " + gradeWindowAbove + " " + gradeWindowBelow + "\n");
                            }
                        } catch (IOException ignored) {
                            // Best effort; the verdict is only re-derived next session.
                        }
                    });
                } catch (RuntimeException ignored) {
                    // No world folder: the verdict is not persisted.
                }
            }
            built.setStreamsEnabled(Services.PLATFORM.generateStreams());
            if (generator instanceof NoiseBasedChunkGenerator && rtf == null && !hybridGrid && bulkLand == land) {
                // -1 whenever ground is not the bare generator read. Nothing is then recorded, and
                // heightsOf reports -1.
                int heights = ground == vanilla ? HEIGHTS_GAME : -1;
                FastSpec spec = null;
                // Plain means policy 0 with no estimator and land identical to ground. A spec is
                // made only for policy 1 or 2 with a band correction and a raw estimate.
                boolean plain = gradePolicy == 0 && estimator == null && land == ground;
                if (!plain && gradePolicy >= 1 && corr != null && rawEst != null) {
                    spec = new FastSpec(gradePolicy, baked, corr.centers(), corr.bias(), corr.safe());
                }
                if (heights >= 0 && (plain || spec != null)) {
                    terrainByEngine.put(built, new EngineTerrain(heights, spec));
                }
            }
            built.setBiomeBarAtPlanning(barBiomes);
            // Registered only after every step above has returned. If an uncaught exception
            // happens earlier, nothing is registered and the next call starts the build again.
            enginesByLevel.put(serverLevel, built);
            ChunkStallWatch.start(serverLevel.getServer());
            // Only the overworld becomes active and gets its origin warmed, so the structure
            // checks use overworld planning.
            if (serverLevel.dimension().equals(Level.OVERWORLD)) {
                activeEngine = built;
                activeRegistry = serverLevel.registryAccess();
                activeLevel = serverLevel;
                StreamPrefetcher.warmWorldOrigin(built);
            }
            return built;
        }
    }

    /** The most recent overworld engine, or null. */
    public static RiverEngine active() {
        return activeEngine;
    }

    /** Whether a feature with an oversized footprint would reach stream or lake water from this chunk. */
    public static boolean wideFeatureBlocked(RiverEngine engine, Feature feature, int ax, int az) {
        // Memoised by codec object, not by feature. Features sharing a codec share the radius
        // found for the first one seen.
        Object codec = feature.codec();
        Integer radius = featureRadiusCache.get(codec);
        if (radius == null) {
            Identifier key = BuiltInRegistries.FEATURE.getKey(feature);
            // Unregistered features and unlisted ids get 0, meaning they are never blocked here.
            radius = key == null ? 0 : featureRadiusByKey.getOrDefault(key.toString(), 0);
            featureRadiusCache.put(codec, radius);
        }
        if (radius == 0) {
            return false;
        }
        int r = radius;
        // Corridor test over a box of ±r around the anchor. The lake test starts 8 blocks lower on
        // each axis with reach r. For a reach of 4 at (100, 200): box 96..104 by 196..204, lake
        // test from (92, 192).
        return engine.corridorTouchesBox(ax - r, az - r, ax + r, az + r)
                || engine.lakeNearChunk(ax - halfChunk, az - halfChunk, r);
    }

    /** Whether a structure search already reported this structure at this chunk. */
    public static boolean structurePromisedAt(String id, int cx, int cz) {
        // False before any overworld engine exists, because there is no active level to look
        // promises up in.
        ServerLevel level = activeLevel;
        boolean held = level != null && StructurePromises.promised(level, id, cx, cz);
        if (held) {
            logStructure("EXEMPT " + id + " at chunk " + cx + "," + cz
                    + " -- a search already told a player it is here, so the water gives way");
        }
        return held;
    }

    /** Structure id from the active registry, or null. */
    public static String structureId(Structure structure) {
        // Resolves through the registry of the active overworld, so it gives null until engine()
        // has run for the overworld.
        RegistryAccess access = activeRegistry;
        if (access == null) {
            return null;
        }
        Registry<Structure> reg = access.lookup(Registries.STRUCTURE).orElse(null);
        if (reg == null) {
            return null;
        }
        Identifier id = reg.getKey(structure);
        return id == null ? null : id.toString();
    }

    /** True when the structure is in the {@code always_generates} tag. */
    public static boolean structureAlwaysGenerates(Structure structure) {
        RegistryAccess access = activeRegistry;
        if (access == null) {
            return false;
        }
        Registry<Structure> reg = access.lookup(Registries.STRUCTURE).orElse(null);
        if (reg == null) {
            return false;
        }
        Optional<ResourceKey<Structure>> key = reg.getResourceKey(structure);
        if (key.isEmpty()) {
            return false;
        }
        // The tag is tested on the registry holder, because only holders carry tag membership.
        return reg.get(key.get()).map(h -> h.is(alwaysGenerates)).orElse(false);
    }

    /** Whether stream or lake water lies in this start's footprint. Without an engine, no water is known. */
    public static boolean structureFootprintOnStream(StructureStart start) {
        // With no active engine no water is known, so the start is allowed.
        RiverEngine engine = activeEngine;
        if (engine == null) {
            BoundingBox all = piecesBox(start);
            logStructureBox("ALLOWED", all.minX(), all.maxX(), all.minZ(), all.maxZ(),
                    all.maxY(), "no stream engine for this world yet");
            return false;
        }
        // Chunk coordinates come from the start's minimum block. Its plates decide readiness in
        // footprintVetoed.
        int cx = start.getChunkPos().getMinBlockX() >> 4;
        int cz = start.getChunkPos().getMinBlockZ() >> 4;
        if (calDiagnostics) {
            logStructure("JUDGING " + structureId(start.getStructure())
                    + " start chunk " + cx + "," + cz);
        }
        return footprintVetoed(engine, piecesBox(start), engine.platesOwningChunk(cx, cz));
    }

    public static void setFootprintVeto(FootprintVeto veto) {
        footprintVeto = veto;
    }

    /** Union of a start's piece boxes, or its own box when it has no pieces. */
    public static BoundingBox piecesBox(StructureStart start) {
        // A start without pieces falls back to its own bounding box.
        List<StructurePiece> pieces = start.getPieces();
        if (pieces == null || pieces.isEmpty()) {
            return start.getBoundingBox();
        }
        BoundingBox out = null;
        for (StructurePiece piece : pieces) {
            BoundingBox b = piece.getBoundingBox();
            // encapsulate grows the box it is called on, so the first piece's box is copied to
            // leave that piece untouched.
            out = out == null ? new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())
                    : out.encapsulate(b);
        }
        return out;
    }

    /** The box's bottom when its top reaches {@code topY}, else its top. */
    public static int claimedTopY(BoundingBox box, int topY) {
        // A box reaching the world top is judged at its bottom instead. With topY 319, a box
        // spanning 60..330 gives 60, and one spanning 60..90 gives 90.
        return box.maxY() >= topY ? box.minY() : box.maxY();
    }

    /** Footprint test for a bare box, owned by the plates of its centre chunk. */
    public static boolean structureFootprintOnStream(BoundingBox box) {
        // Without an active engine the box is always allowed.
        RiverEngine engine = activeEngine;
        if (engine == null) {
            return false;
        }
        // Owners are the plates of the centre chunk. minX 100 and maxX 140 give centre 120, which
        // is chunk 7.
        PlateKey[] owners = engine.platesOwningChunk(
                (box.minX() + box.maxX()) >> 1 >> 4,
                (box.minZ() + box.maxZ()) >> 1 >> 4);
        return footprintVetoed(engine, box, owners);
    }

    /** Remembers that the wait for these still-unready regions was given up. */
    public static void noteStructureWaitGaveUp(PlateKey[] owners, RiverEngine engine) {
        // Records only plates still unready, or every non-null plate when no engine is given. One
        // timestamp covers the batch.
        long now = System.nanoTime();
        for (PlateKey k : owners) {
            if (k != null && (engine == null || !engine.isPlateReady(k))) {
                gaveUpAt.put(k, now);
            }
        }
    }

    /** Whether any of these regions was given up on within {@link #structureWaitGiveUpNanos}. */
    public static boolean structureWaitGaveUp(PlateKey[] owners) {
        // Cheap exit while nothing has ever been given up on.
        if (gaveUpAt.isEmpty()) {
            return false;
        }
        long now = System.nanoTime();
        for (PlateKey k : owners) {
            Long t = k == null ? null : gaveUpAt.get(k);
            if (t != null) {
                if (now - t < structureWaitGiveUpNanos) {
                    return true;
                }
                // Expired entries are removed only if they still hold the timestamp that was read,
                // so a newer give-up recorded meanwhile survives.
                gaveUpAt.remove(k, t);
            }
        }
        return false;
    }

    public static int structureWaiters() {
        return structureWaiters.get();
    }

    /** How long a structure step may wait for its regions, in seconds. */
    public static long structureWaitLimitS() {
        // A set override wins. Otherwise the platform is asked once whether a particular mod is
        // loaded, and the answer is cached.
        if (structureWaitOverrideS >= 0L) {
            return structureWaitOverrideS;
        }
        Boolean c2me = c2meLoaded;
        if (c2me == null) {
            c2me = Services.PLATFORM.isModLoaded("c2me");
            c2meLoaded = c2me;
        }
        return c2me ? modWaitLimitS : structureWaitDefaultS;
    }

    /** Waits up to {@link #structureWaitLimitS} for these regions to be planned; returns whether they are. */
    public static boolean awaitStructurePlates(RiverEngine engine, PlateKey[] owners, String what) {
        // Regions given up on within the last 600 s return false at once, so one slow region does
        // not stall every structure near it.
        if (structureWaitGaveUp(owners)) {
            return false;
        }
        CompletableFuture<?> ready = engine.whenPlatesReady(owners);
        if (ready.isDone()) {
            return true;
        }
        // A limit of 0 or less disables waiting entirely.
        long limitS = structureWaitLimitS();
        if (limitS <= 0L) {
            return false;
        }
        long t0 = System.nanoTime();
        long nextLogS = waitLogIntervalS;
        // Counted for the stall diagnostics. The finally block decrements the counter on every
        // exit from the loop.
        structureWaiters.incrementAndGet();
        try {
            while (true) {
                // Whole seconds waited so far, rounded down.
                long waitedS = (System.nanoTime() - t0) / 1_000_000_000L;
                if (waitedS >= limitS || StreamPrefetcher.isServerStopping()) {
                    break;
                }
                try {
                    // Waits in slices of at most 5 s, or whatever time remains, so server shutdown
                    // is noticed between slices. With a 45 s limit that is up to nine slices.
                    ready.get(Math.min(structureWaitPollS, limitS - waitedS),
                            TimeUnit.SECONDS);
                    return true;
                } catch (TimeoutException still) {
                    long waitedNowS = (System.nanoTime() - t0) / 1_000_000_000L;
                    // Logs at 15, 30 and so on seconds, but never at or after the limit itself.
                    if (waitedNowS >= nextLogS && waitedNowS < limitS) {
                        nextLogS += waitLogIntervalS;
                        Constants.LOG.info(
                                "Streams Reflowing: world generation is waiting for the streams "
                                + "around {} to be planned ({} s so far, at most {}).",
                                what, waitedNowS, limitS);
                    }
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag so the caller's thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return false;
                } catch (ExecutionException ex) {
                    // A planning failure is reported as not ready, so the placement goes ahead
                    // unchecked.
                    return false;
                }
            }
        } finally {
            structureWaiters.decrementAndGet();
        }
        // During shutdown the attempt is dropped quietly, with no give-up record or report.
        if (StreamPrefetcher.isServerStopping()) {
            return false;
        }
        // Lists each still-unready region together with the prefetcher's view of it, for the
        // report.
        StringBuilder missing = new StringBuilder();
        for (PlateKey o : owners) {
            if (o != null && !engine.isPlateReady(o)) {
                missing.append(" region (").append(o.cx()).append(',').append(o.cz()).append(") ")
                        .append(StreamPrefetcher.plateDiag(engine, o)).append(';');
            }
        }
        Constants.LOG.warn("Streams Reflowing: the streams around {} were not planned after {} s. "
                + "It is placed without the water check and generation carries on; structures "
                + "in that area are not held up again while the planning finishes.",
                what, limitS);
        Constants.LOG.warn("Streams Reflowing (please include this line in a bug report):{} {}",
                missing, StreamPrefetcher.laneDiag());
        // Thread stacks only for the first few give-ups.
        if (giveUpReports.getAndIncrement() < 3) {
            Constants.LOG.warn("Streams Reflowing (and these, what the planning was doing):{}",
                    StreamPrefetcher.workingThreadStacks());
        }
        // Later structures touching these regions skip the wait for the next 600 s.
        noteStructureWaitGaveUp(owners, engine);
        return false;
    }

    /** Structure placement trace, only with diagnostics on. */
    private static void logStructure(String msg) {
        // Silent unless the caldiag property is set.
        if (calDiagnostics) {
            Constants.LOG.info("[SR-STRUCT] {}", msg);
        }
    }

    private static void logStructureBox(String verdict, int x0, int x1, int z0, int z1, int maxY,
                                        String reason) {
        if (!calDiagnostics) {
            return;
        }
        Constants.LOG.info("[SR-STRUCT] {} box x {}..{} z {}..{} top {} | {}",
                verdict, x0, x1, z0, z1, maxY, reason);
    }

    public static boolean pieceRule() {
        return pieceRuleOn;
    }

    /** Whether a structure is laid out by jigsaw and so judged piece by piece. */
    public static boolean laidOutInPieces(Structure structure) {
        // Counts any class whose simple name contains "Jigsaw" as well as real jigsaw structures.
        // It is always false when the piece rule is off.
        return pieceRuleOn && structure != null
                && (structure instanceof JigsawStructure
                || structure.getClass().getSimpleName().contains("Jigsaw"));
    }

    /** A pool piece projected onto the terrain, such as a path. */
    public static boolean followsTerrain(StructurePiece piece) {
        // Such pieces (paths, for example) are kept even over water in trimStructurePieces.
        return piece instanceof PoolElementStructurePiece ppe
                && ppe.getElement().getProjection() == StructureTemplatePool.Projection.TERRAIN_MATCHING;
    }

    /**
     * Keeps a start off planned water: jigsaw starts lose the building pieces that stand in water,
     * other starts are dropped whole unless tagged or promised.
     */
    public static StructureStart keepOffWater(Structure structure, StructureStart start) {
        // Null or invalid starts pass through unchanged.
        if (start == null || !start.isValid()) {
            return start;
        }
        List<StructurePiece> pieces = pieceRuleOn ? start.getPieces() : null;
        // Only starts with more than one piece whose first piece is a pool element are trimmed
        // piece by piece. A single pool piece goes through the whole-footprint test.
        if (pieces != null && pieces.size() > 1 && pieces.get(0) instanceof PoolElementStructurePiece) {
            return trimStructurePieces(structure, start, pieces);
        }
        if (!structureFootprintOnStream(start)) {
            return start;
        }
        // A wet start survives only if tagged or promised. Otherwise it becomes the shared invalid
        // start.
        return structureMayStay(structure, start) ? start : StructureStart.INVALID_START;
    }

    /** Whether a start stays despite water, because it is tagged or was promised. */
    private static boolean structureMayStay(Structure structure, StructureStart start) {
        // The tag is checked first, so tagged structures need no id or promise lookup.
        if (structureAlwaysGenerates(structure)) {
            return true;
        }
        String id = structureId(structure);
        return id != null && structurePromisedAt(id,
                start.getChunkPos().getMinBlockX() >> 4,
                start.getChunkPos().getMinBlockZ() >> 4);
    }

    /** Piece-level keep for a jigsaw start; paths are kept even over water. */
    private static StructureStart trimStructurePieces(Structure structure, StructureStart start, List<StructurePiece> pieces) {
        // The union of all pieces is used only for readiness and logging; water is judged per
        // piece.
        BoundingBox unit = piecesBox(start);

        RiverEngine engine = activeEngine;
        if (engine == null) {
            logStructureBox("ALLOWED", unit.minX(), unit.maxX(), unit.minZ(), unit.maxZ(),
                    unit.maxY(), "no stream engine for this world yet");
            return start;
        }
        int cx = start.getChunkPos().getMinBlockX() >> 4;
        int cz = start.getChunkPos().getMinBlockZ() >> 4;
        if (calDiagnostics) {
            logStructure("JUDGING " + structureId(structure) + " start chunk " + cx + "," + cz
                    + ", piece by piece (" + pieces.size() + " pieces)");
        }
        ServerLevel trimLevel = activeLevel;
        // Integer.MAX_VALUE stands for "no ceiling known" when no level is active.
        // footprintHasWater then uses each box's own top.
        int topY = trimLevel == null ? Integer.MAX_VALUE : trimLevel.getMaxY() + 1 - 1;
        int maxY = topY == Integer.MAX_VALUE ? unit.maxY() : claimedTopY(unit, topY);
        // If the regions cannot be made ready, the start is kept whole without any water test.
        if (!awaitFootprintPlates(engine, unit, engine.platesOwningChunk(cx, cz), maxY)) {
            return start;
        }

        // The first piece is treated as the centre. If it is wet, the whole start goes unless
        // tagged or promised.
        BoundingBox first = pieces.get(0).getBoundingBox();
        if (footprintHasWater(engine, first, topY)) {
            if (structureMayStay(structure, start)) {
                return start;
            }
            logStructureBox("VETOED", first.minX(), first.maxX(), first.minZ(), first.maxZ(),
                    first.maxY(), "its centre piece stands in stream or lake water");
            return StructureStart.INVALID_START;
        }
        // kept stays null while every piece so far is kept. The first wet piece copies all earlier
        // pieces in, and later kept pieces are appended.
        List<StructurePiece> kept = null;
        int total = 0;
        for (int i = 1; i < pieces.size(); i++) {
            StructurePiece piece = pieces.get(i);
            boolean terrain = followsTerrain(piece);
            // Only terrain-following pieces after the first are counted in total, and they are
            // kept without a water test.
            if (terrain) {
                total++;
            }
            if (terrain || !footprintHasWater(engine, piece.getBoundingBox(), topY)) {
                if (kept != null) {
                    kept.add(piece);
                }
            } else {
                if (kept == null) {
                    kept = new ArrayList<>(pieces.size());
                    kept.addAll(pieces.subList(0, i));
                }
            }
        }
        // With nothing dropped, the original start object is returned.
        if (kept == null) {
            logStructureBox("ALLOWED", unit.minX(), unit.maxX(), unit.minZ(), unit.maxZ(),
                    maxY, "no building of its " + pieces.size()
                            + " pieces stands in water (" + total + " are paths)");
            return start;
        }
        if (structureMayStay(structure, start)) {
            return start;
        }
        logStructureBox("TRIMMED", unit.minX(), unit.maxX(), unit.minZ(), unit.maxZ(),
                maxY, (pieces.size() - kept.size()) + " of its " + pieces.size()
                + " pieces stood in stream or lake water and are left out (" + total
                + " are paths, which cross)");
        // Same chunk and references as the original, with only the kept pieces.
        return new StructureStart(structure, start.getChunkPos(), start.getReferences(),
                new PiecesContainer(kept));
    }

    /** Whether stream or lake water lies in a piece box (padded), or the footprint veto blocks it. */
    private static boolean footprintHasWater(RiverEngine engine, BoundingBox bb, int maxY) {
        // Uses the smaller fixed padding for single pieces rather than the structure padding.
        int pad = waterPad;
        int topY = maxY == Integer.MAX_VALUE ? bb.maxY() : claimedTopY(bb, maxY);
        // Plates are gathered from the padded box, so water just outside the piece is still seen.
        PlateKey[] touched = engine.platesTouchingBox(
                bb.minX() - pad, bb.minZ() - pad, bb.maxX() + pad, bb.maxZ() + pad);
        if (corridorWaterAmong(engine, touched,
                bb.minX() - pad, bb.maxX() + pad, bb.minZ() - pad, bb.maxZ() + pad, topY, pad)) {
            return true;
        }
        // The veto is asked only when the scan found no water; it receives the padded 3D box.
        FootprintVeto veto = footprintVeto;
        ServerLevel vetoLevel = activeLevel;
        return veto != null && vetoLevel != null
                && veto.blocks(vetoLevel, engine, bb.minX() - pad, bb.minY() - pad, bb.minZ() - pad,
                bb.maxX() + pad, bb.maxY() + pad, bb.maxZ() + pad);
    }

    /**
     * Makes sure the footprint's regions are planned, waiting if needed; false when the
     * placement goes ahead without the water test. In a trial, throws instead of waiting.
     */
    private static boolean awaitFootprintPlates(RiverEngine engine, BoundingBox bb, PlateKey[] owners, int maxY) {
        // reach feeds only the log text. A 32 by 32 box with pad 8 gives hypot(25, 25), about 35.
        int pad = structurePad;
        double fcx = (bb.minX() + bb.maxX()) / 2.0;
        double fcz = (bb.minZ() + bb.maxZ()) / 2.0;
        double reach = Math.hypot((bb.maxX() - bb.minX()) / 2.0 + pad + 1.0, (bb.maxZ() - bb.minZ()) / 2.0 + pad + 1.0);
        if (!engine.platesReady(owners)) {
            // During a trial placement this throws instead of blocking, so the step can re-run
            // once the regions are built.
            if (STRUCTURE_TRIAL.get()) {
                logStructureBox("DEFER", bb.minX(), bb.maxX(), bb.minZ(), bb.maxZ(), maxY,
                        "its regions are not built yet; the step re-runs when they are");
                throw new StructurePlatesPending(owners);
            }
            // The demand reason labels any builds this wait triggers. The finally block clears it
            // so later work on this thread is not mislabelled.
            RiverEngine.DEMAND_REASON.set("structure footprint x " + bb.minX() + ".." + bb.maxX()
                    + " z " + bb.minZ() + ".." + bb.maxZ());
            boolean waited;
            try {
                waited = awaitStructurePlates(engine, owners,
                        "the structure at (" + (int) fcx + "," + (int) fcz + ")");
            } finally {
                RiverEngine.DEMAND_REASON.remove();
            }
            if (!waited) {
                logStructureBox("ALLOWED", bb.minX(), bb.maxX(), bb.minZ(), bb.maxZ(), maxY,
                        "its regions were not ready within the wait limit (reach " + (int) reach + ")");
                return false;
            }
            // Checked again after waiting, because plates that became ready can still be evicted
            // before the test runs.
            if (!engine.platesReady(owners)) {
                logStructureBox("ALLOWED", bb.minX(), bb.maxX(), bb.minZ(), bb.maxZ(), maxY,
                        "its regions went out of the cache while it waited");
                return false;
            }
        }
        return true;
    }

    /** Whole-footprint water test, scanned over every region touching the padded box. */
    private static boolean footprintVetoed(RiverEngine engine, BoundingBox bb, PlateKey[] owners) {
        // The structure padding defaults to 8 blocks, wider than a single piece's 4.
        int pad = structurePad;
        ServerLevel level = activeLevel;
        int maxY = level == null ? bb.maxY() : claimedTopY(bb, level.getMaxY() + 1 - 1);
        // Regions that cannot be readied allow the start.
        if (!awaitFootprintPlates(engine, bb, owners, maxY)) {
            return false;
        }

        // Scans every plate touching the padded box, not only the owners, so water planned by a
        // neighbouring region still counts.
        PlateKey[] scope = engine.platesTouchingBox(
                bb.minX() - pad, bb.minZ() - pad, bb.maxX() + pad, bb.maxZ() + pad);
        if (corridorWaterAmong(engine, scope,
                bb.minX() - pad, bb.maxX() + pad, bb.minZ() - pad, bb.maxZ() + pad, maxY, pad)) {
            // The second scan, limited to the owners, runs only with diagnostics on, to report
            // water that only the wider scope found.
            boolean primaryHit = !calDiagnostics
                    || corridorWaterAmong(engine, owners,
                    bb.minX() - pad, bb.maxX() + pad, bb.minZ() - pad, bb.maxZ() + pad, maxY, pad);
            logStructureBox("VETOED", bb.minX(), bb.maxX(), bb.minZ(), bb.maxZ(), maxY,
                    "stream or lake water inside the footprint"
                    + (primaryHit ? "" : " -- SEEN ONLY BY THE WIDER SCOPE (" + scope.length
                            + " region(s) vs " + owners.length + ")"));
            return true;
        }
        logStructureBox("ALLOWED", bb.minX(), bb.maxX(), bb.minZ(), bb.maxZ(), maxY,
                "no water found in the footprint, from " + scope.length + " region(s) reaching it");

        // Only a start the scan found dry reaches the veto.
        FootprintVeto veto = footprintVeto;
        ServerLevel vetoLevel = activeLevel;
        if (veto != null && vetoLevel != null) {
            return veto.blocks(vetoLevel, engine, bb.minX() - pad, bb.minY() - pad, bb.minZ() - pad,
                    bb.maxX() + pad, bb.maxY() + pad, bb.maxZ() + pad);
        }
        return false;
    }

    /**
     * Whether a generation point is on planned water. Only regions already planned answer;
     * otherwise the point counts as dry and, for a named structure, is promised.
     */
    public static boolean generationPointOnWater(int x, int y, int z) {
        return generationPointOnWater(x, y, z, null);
    }

    public static boolean generationPointOnWater(int x, int y, int z, String promiseStructure) {
        return generationPointOnWater(x, y, z, promiseStructure, false);
    }

    /**
     * Without an active engine every point counts as dry.
     */
    public static boolean generationPointOnWater(int x, int y, int z, String promiseStructure,
                                                  boolean wider) {
        RiverEngine engine = activeEngine;
        if (engine == null) {
            return false;
        }
        int pad = structurePad;
        // Chunk origin in blocks: x = 37 gives 32, and x = -5 gives -16, because the shift rounds
        // toward negative infinity.
        int cx0 = (x >> 4) << 4;
        int cz0 = (z >> 4) << 4;
        double centreSkew = 8.0 + pad + 1.0;
        // Unplanned regions never wait here. The point counts as dry, and a named structure is
        // promised so the water later gives way to it.
        if (!engine.platesReady(engine.platesOwningChunk(x >> 4, z >> 4))) {
            ServerLevel level = activeLevel;
            if (promiseStructure != null && level != null
                    && StructurePromises.promise(level, promiseStructure, x >> 4, z >> 4)) {
                Constants.LOG.debug("Promised {} at chunk {},{} -- its area was not "
                        + "worked out yet, so the water will give way there instead.",
                        promiseStructure, x >> 4, z >> 4);
            }
            return false;
        }
        PlateKey[] touched;
        // The wider scan is a 25 by 25 box centred on the point with the 4-block piece padding.
        if (wider) {
            int r = chunkMarginBlocks;
            touched = engine.platesTouchingBox(x - r, z - r, x + r, z + r);
            return corridorWaterAmong(engine, touched, x - r, x + r, z - r, z + r, y, waterPad);
        }
        // Default scan is the point's whole chunk padded by the structure pad: chunk 32..47
        // becomes 24..55.
        touched = engine.platesTouchingBox(
                cx0 - pad, cz0 - pad, cx0 + 15 + pad, cz0 + 15 + pad);
        return corridorWaterAmong(engine, touched,
                cx0 - pad, cx0 + 15 + pad, cz0 - pad, cz0 + 15 + pad, y, pad);
    }

    /**
     * Water scan over a box: corridor columns on a 4-block lattice in chunks near a corridor,
     * then lakes on an 8-block lattice; {@code y} must reach 6 below the bed or lake level.
     */
    private static boolean corridorWaterAmong(RiverEngine engine, PlateKey[] owners,
                                               int minX, int maxX, int minZ, int maxZ, int y, int pad) {
        // Steps 16 blocks from the box corner, which need not be chunk-aligned. Each cell is
        // tested only if the engine reports a corridor near it.
        for (int cx = minX; cx <= maxX; cx += 16) {
            for (int cz = minZ; cz <= maxZ; cz += 16) {
                if (engine.corridorNearChunkAmong(owners, cx, cz, pad)) {
                    // The sub-box is clamped to the scan box. Neighbouring cells overlap by the
                    // padding, so some columns are sampled twice.
                    int x0 = Math.max(minX, cx - pad);
                    int x1 = Math.min(maxX, cx + 15 + pad);
                    int z0 = Math.max(minZ, cz - pad);
                    int z1 = Math.min(maxZ, cz + 15 + pad);
                    // The lattice runs past the far edge and is clamped so the edge column is
                    // always sampled. For x0 = 24 and x1 = 33: 24, 28, 32, 33.
                    for (int qx = x0; qx <= x1 + 3; qx += 4) {
                        int sx = Math.min(qx, x1);
                        for (int qz = z0; qz <= z1 + 3; qz += 4) {
                            int sz = Math.min(qz, z1);
                            // A corridor column counts when y reaches 6 below its bed. Bed 64
                            // accepts y = 58 or higher.
                            if (engine.inCorridorAmong(owners, sx, sz)
                                    && y >= engine.bedYAmong(owners, sx, sz) - 6) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Lakes use a coarser 8-block lattice with the same edge clamping.
        for (int qx = minX; qx <= maxX + 7; qx += 8) {
            int sx = Math.min(qx, maxX);
            for (int qz = minZ; qz <= maxZ + 7; qz += 8) {
                int sz = Math.min(qz, maxZ);
                Lake lake = engine.lakeAtAmong(owners, sx, sz);
                // Uses the lower of lake level and floored ground. Level 70 over ground 65.7 gives
                // 65, so y must reach 59.
                if (lake != null
                        && y >= (int) Math.min(lake.level(), Math.floor(engine.groundHeight(sx, sz))) - 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drops the engine of an unloading level. */
    public static void unloadLevel(ServerLevel level) {
        // Removes under the lock, but releases memos outside it so other lookups are not held up.
        RiverEngine engine;
        synchronized (enginesByLevel) {
            engine = enginesByLevel.remove(level);
        }
        if (engine != null) {
            engine.releaseThreadMemos();
            // Active state is cleared only if this was the active engine.
            if (engine == activeEngine) {
                activeEngine = null;
                activeRegistry = null;
                activeLevel = null;
            }
        }
        // Runs even when no engine was registered for the level.
        RiverFlowFields.unloadLevel(level);
    }

    /** Drops every engine and the per-world caches. */
    public static void clearActive() {
        // Promises are forgotten for the active level only, read before the active fields are
        // cleared.
        ServerLevel level = activeLevel;
        if (level != null) {
            StructurePromises.forget(level);
        }
        activeEngine = null;
        activeRegistry = null;
        activeLevel = null;
        // Memos of every registered engine are released under the lock before the map is emptied.
        synchronized (enginesByLevel) {
            for (RiverEngine engine : enginesByLevel.values()) {
                engine.releaseThreadMemos();
            }
            enginesByLevel.clear();
        }
        StreamPrefetcher.clearPending();
        RiverFlowFields.clear();
        StreamFlowGrid.clear();
        ChunkPlanCache.clear();
        RawFlowTileStore.close();
        RawFlowTiles.clear();
        StreamBiomeBridge.clear();
        RiverCarverFeature.releaseWorld();
        StreamVegetationFeature.releaseWorld();
    }

    /**
     * Calibration analysis: for many land columns, the raw estimate error against real height
     * with the columns' climate coordinates. Writes pritavan-calanalysis.csv to the
     * working directory, then logs residual sigma per candidate bucketing key.
     */
    private static void analyzeCalibration(TerrainSampler estimator, TerrainSampler real,
                                           BiomeSource biomes, Climate.Sampler climate, int seaQuartY) {
        // The properties override the sample count and spacing. The defaults are 800 columns at
        // 512 blocks.
        int target = Integer.getInteger("pritavan.calanalyze.n", calibrationSampleCount);
        int spread = Integer.getInteger("pritavan.calanalyze.spread", 512);
        // At least 6000 tries, or eight per wanted column, since ocean columns are rejected.
        int tries = Math.max(6000, target * 8);
        List<int[]> cols = new ArrayList<>();
        for (int i = 0; i < tries && cols.size() < target; i++) {
            // Lattice offsets of -39..39 and -41..41 steps. For i = 5: x = (65 - 39) * 512 =
            // 13312, and z = (62 - 41) * 512 = 10752.
            int x = ((i * 13) % 79 - 39) * spread;
            int z = ((i * 29) % 83 - 41) * spread;
            if (!WorldgenCompat.noiseBiome(biomes, QuartPos.fromBlock(x), seaQuartY, QuartPos.fromBlock(z), climate)
                    .is(BiomeTags.IS_OCEAN)) {
                cols.add(new int[]{x, z});
            }
        }
        int n = cols.size();
        double[] est = new double[n];
        double[] tru = new double[n];
        String[] biomeId = new String[n];
        double[][] clim = new double[n][];   // continentalness, erosion, weirdness, temperature, humidity
        // Each task writes only its own index of the arrays, and the column list is only read, so
        // the parallel loop needs no locking.
        LowResGrid.parallelFor(n, i -> {
            int[] c = cols.get(i);
            est[i] = estimator.height(c[0], c[1]);
            tru[i] = real.height(c[0], c[1]);
            Holder<Biome> b = WorldgenCompat.noiseBiome(biomes, QuartPos.fromBlock(c[0]),
                    seaQuartY, QuartPos.fromBlock(c[1]), climate);
            biomeId[i] = b.unwrapKey().map(k -> k.identifier().toString()).orElse("?");
            clim[i] = climateSample(climate, c[0], c[1]);
        });
        StringBuilder csv = new StringBuilder("x,z,est,real,err,biome,continentalness,erosion,weirdness,temperature,humidity\n");
        for (int i = 0; i < n; i++) {
            int[] c = cols.get(i);
            csv.append(c[0]).append(',').append(c[1]).append(',')
                    .append(est[i]).append(',').append(tru[i]).append(',').append(est[i] - tru[i])
                    .append(',').append(biomeId[i]);
            for (double v : clim[i]) {
                csv.append(',').append(String.format(Locale.ROOT, "%.4f", v));
            }
            csv.append('\n');
        }
        try {
            // A relative path, so the file lands in the process working directory.
            Files.writeString(Path.of("pritavan-calanalysis.csv"), csv);
        } catch (IOException ex) {
            Constants.LOG.info("[SR-CAL] could not write analysis csv: {}", ex);
        }
        double[] err = new double[n];
        for (int i = 0; i < n; i++) {
            err[i] = est[i] - tru[i];
        }
        Constants.LOG.info("[SR-CAL] calibration analysis: {} land columns, raw error sigma {} (mean {})",
                n, f2(stdDev(err)), f2(mean(err)));
        // Names must stay in the same order and count as the key functions below; they are paired
        // by index.
        String[] cand = {"elevation/16 (SHIPPED)", "biome", "continentalness/0.05", "erosion/0.05", "weirdness/0.05",
                "temperature/0.05", "humidity/0.05", "elevation/16 x biome"};
        // Elevation keys use floorDiv on the real height, so -5 falls in bucket e-1, not e0.
        List<IntFunction<String>> keys = List.of(
                i -> "e" + Math.floorDiv((int) tru[i], 16),
                i -> biomeId[i],
                i -> "c" + Math.round(clim[i][0] / 0.05),
                i -> "r" + Math.round(clim[i][1] / 0.05),
                i -> "w" + Math.round(clim[i][2] / 0.05),
                i -> "t" + Math.round(clim[i][3] / 0.05),
                i -> "h" + Math.round(clim[i][4] / 0.05),
                i -> "e" + Math.floorDiv((int) tru[i], 16) + "|" + biomeId[i]);
        for (int k = 0; k < cand.length; k++) {
            IntFunction<String> key = keys.get(k);
            Map<String, List<Integer>> byKey = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                byKey.computeIfAbsent(key.apply(i), s -> new ArrayList<>()).add(i);
            }
            List<Double> resid = new ArrayList<>();
            List<Integer> sparse = new ArrayList<>();
            int usedBuckets = 0;
            for (List<Integer> idx : byKey.values()) {
                // Buckets with fewer than 6 columns are pooled into one sparse group corrected by
                // its own mean, so every column still yields a residual.
                if (idx.size() < 6) {
                    sparse.addAll(idx);
                    continue;
                }
                usedBuckets++;
                double m = 0;
                for (int i : idx) m += err[i];
                m /= idx.size();
                for (int i : idx) resid.add(err[i] - m);
            }
            if (!sparse.isEmpty()) {
                double m = 0;
                for (int i : sparse) m += err[i];
                m /= sparse.size();
                for (int i : sparse) resid.add(err[i] - m);
            }
            double[] r = new double[resid.size()];
            for (int i = 0; i < r.length; i++) r[i] = resid.get(i);
            // Share of residuals within ±2 blocks, next to sigma.
            int within2 = 0;
            for (double v : r) {
                if (Math.abs(v) <= 2) within2++;
            }
            Constants.LOG.info("[SR-CAL]   {}: residual sigma {}, {}% within +-2 ({} usable buckets, {} sparse pts)",
                    cand[k], f2(stdDev(r)), Math.round(100.0 * within2 / Math.max(1, r.length)),
                    usedBuckets, sparse.size());
        }
        Constants.LOG.info("[SR-CAL] lowest residual sigma = the variable the correction should key on; wrote pritavan-calanalysis.csv");
    }

    /** Climate coordinates at a column, read reflectively; NaN when unavailable. */
    private static double[] climateSample(Climate.Sampler cs, int x, int z) {
        // Reflection reads the five climate values by method name. Any failure fills all five with
        // NaN rather than a partial set.
        double[] v = new double[5];
        try {
            Climate.TargetPoint tp = cs.sample(QuartPos.fromBlock(x), 0, QuartPos.fromBlock(z));
            String[] names = {"continentalness", "erosion", "weirdness", "temperature", "humidity"};
            for (int i = 0; i < names.length; i++) {
                // Quantised climate values are divided by 10000 to return to the -1..1 scale.
                v[i] = ((Number) tp.getClass().getMethod(names[i]).invoke(tp)).doubleValue() / 10000.0;
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            Arrays.fill(v, Double.NaN);
        }
        return v;
    }

    private static double mean(double[] a) {
        double s = 0;
        for (double v : a) s += v;
        // An empty array gives 0 instead of NaN.
        return a.length == 0 ? 0 : s / a.length;
    }

    private static double stdDev(double[] a) {
        // Sample deviation with n - 1. Fewer than two values give 0.
        if (a.length < 2) return 0;
        double m = mean(a);
        double s = 0;
        for (double v : a) s += (v - m) * (v - m);
        return Math.sqrt(s / (a.length - 1));
    }

    private static String f2(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** Resolved terrain calibration for one build. */
    private record FastCal(TerrainSampler land, TerrainSampler estimator,
                           boolean hybridGrid, int gradePolicy, BandCorrection corr,
                           TerrainSampler rawEst, boolean baked) {
        /**
         * Short form for calibrations that are not baked, which is every construction shown.
         */
        FastCal(TerrainSampler land, TerrainSampler estimator, boolean hybridGrid,
                int gradePolicy, BandCorrection corr, TerrainSampler rawEst) {
            this(land, estimator, hybridGrid, gradePolicy, corr, rawEst, false);
        }
    }

    /** Per-band bias of the height estimate; bands are sorted by centre. */
    private record BandCorrection(double[] centers, double[] bias, boolean[] safe) {
        /** Piecewise-linear shift between band centres, flat beyond the end bands. */
        double correct(double h) {
            // One band, or a height at or below the first centre, uses the first bias. Heights at
            // or above the last centre use the last bias.
            if (centers.length == 1 || h <= centers[0]) {
                return h - bias[0];
            }
            if (h >= centers[centers.length - 1]) {
                return h - bias[bias.length - 1];
            }
            int i = 1;
            // Finds the first centre at or above h. The loop ends because h is below the last
            // centre here.
            while (centers[i] < h) {
                i++;
            }
            // Linear blend between neighbours. Centres 56 and 72 with bias 2 and 4 at h = 60: t =
            // 0.25, bias 2.5, result 57.5.
            double t = (h - centers[i - 1]) / (centers[i] - centers[i - 1]);
            return h - (bias[i - 1] + t * (bias[i] - bias[i - 1]));
        }

        /** True when both bands around {@code h} are safe and {@code h} is within 16 blocks of the bands. */
        boolean gradeSafe(double h) {
            // Heights more than 16 blocks outside the band range are never safe.
            if (h < centers[0] - 16 || h > centers[centers.length - 1] + 16) {
                return false;
            }
            if (centers.length == 1) {
                return safe[0];
            }
            // hi is the first centre at or above h. For centres 56, 72, 88: h = 75 tests bands 1
            // and 2, h = 50 tests bands 0 and 1, and h = 100 tests band 2 alone.
            int hi = 1;
            while (hi < centers.length && centers[hi] < h) {
                hi++;
            }
            return safe[Math.max(0, hi - 1)] && safe[Math.min(safe.length - 1, hi)];
        }

        int safeCount() {
            int count = 0;
            for (boolean s : safe) {
                if (s) {
                    count++;
                }
            }
            return count;
        }
    }

    /** Inputs for {@link #worldSampler}. */
    public record SamplerParts(ChunkGenerator generator, LevelHeightAccessor level, RandomState randomState,
                               BiomeSource biomeSource, Climate.Sampler climateSampler,
                               TerrainSampler vanillaGround, TerrainSampler realHeight, TerrainSampler landHeight,
                               TerrainSampler bulkLand, Object fastCal, RTFBridge.Handle rtf,
                               RiverFlowField.BiomeClass oceanClass,
                               boolean outletGate, List<TagKey<Biome>> outletTags, Set<Identifier> outletIds,
                               boolean fastOceanSkip, DensityFunction solidity,
                               int seaLevel, TerrainSampler bulkGround, TerrainSampler surfaceReal,
                               TerrainSampler surface) {

        /** Parts straight from the generator's heightmaps, without calibration. */
        public static SamplerParts plain(ChunkGenerator generator, LevelHeightAccessor level,
                                         RandomState randomState, RiverFlowField.BiomeClass oceanClass,
                                         String outletSpec, boolean fastOceanSkip,
                                         UnaryOperator<TerrainSampler> groundTransform,
                                         FastSpec frozen, int cell) {
            // Reads go straight to the generator, snapped to the given read lattice as the host's
            // reads are, without the chunk height cache or timing. Both surface samplers are the
            // same reader.
            TerrainSampler vanilla = (x, z) -> generator.getBaseHeight(ReadLattice.snap(x, cell),
                    ReadLattice.snap(z, cell), Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
            // The transform decides the ground sampler, and with it realHeight, landHeight and
            // bulkLand.
            TerrainSampler ground = groundTransform.apply(vanilla);
            FastCal fast = new FastCal(ground, null, false, 0, null, null);
            List<TagKey<Biome>> tags = new ArrayList<>();
            Set<Identifier> ids = new HashSet<>();
            StreamsWorldgen.parseOutletBiomes(outletSpec, tags, ids);
            TerrainSampler surf = (x, z) -> generator.getBaseHeight(ReadLattice.snap(x, cell),
                    ReadLattice.snap(z, cell), Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
            // No rtf handle, no calibration, and ground used for land, bulk land and bulk ground.
            // Both surface parts are the same reader.
            return new SamplerParts(generator, level, randomState, generator.getBiomeSource(),
                    WorldgenCompat.climate(randomState), vanilla, ground, fast.land(), fast.land(),
                    fast, null, oceanClass, !tags.isEmpty() || !ids.isEmpty(), tags, ids, fastOceanSkip,
                    StreamsWorldgen.surfaceDensityOf(generator, randomState),
                    generator.getSeaLevel(), ground, surf, surf);
        }
    }

    /** Frozen form of a build's band correction. */
    public record FastSpec(int gradePolicy, boolean baked, double[] centers, double[] bias,
                           boolean[] safe) {}

    /**
     * Written only at the end of engine(): the height origin and, for fast grade policies, the
     * frozen spec.
     */
    private record EngineTerrain(int heights, FastSpec fast) {}

    /** Thrown in a structure trial when the footprint's regions are not planned yet. */
    public static final class StructurePlatesPending extends RuntimeException {
        /**
         * Owners of the unready footprint, kept so the caller can wait on them before re-running
         * the step.
         */
        public final PlateKey[] owners;

        StructurePlatesPending(PlateKey[] owners) {
            // No message or cause, and suppression and stack-trace capture are off, which makes
            // throwing it cheap as a control signal.
            super(null, null, false, false);
            this.owners = owners;
        }
    }
}
