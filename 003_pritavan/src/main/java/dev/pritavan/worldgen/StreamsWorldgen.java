/*
 * Registers the mod's worldgen keys, tags and feature instances, and builds one RiverEngine per
 * server level from terrain samplers chosen for that level. engine() picks the ground sampler in
 * two stages. gradedSampler may replace the generator's height query with a form sampler after
 * judging it against the real one. chooseFastCal then decides, from a saved verdict, a baked band
 * table or a fresh calibration, whether a banded height estimate may stand in (ON), only help fill
 * the grid (HYBRID) or stay unused (OFF). The result is wrapped in an anonymous TerrainSampler
 * that also answers ocean, outlet and open-air queries, put behind a cache and handed to the
 * engine with the platform settings. The engine of the level keyed Level.f_46428_ is published in
 * volatile statics that the structure checks read to veto footprints over stream or lake water;
 * unloadLevel and clearActive drop that state again.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.api.FootprintVeto;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.math.Hashing;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.core.terrain.CachingTerrainSampler;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import dev.pritavan.flow.RawFlowTileStore;
import dev.pritavan.flow.RawFlowTiles;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankFallenLogFeature;
import dev.pritavan.worldgen.bank.BankRockFeature;
import dev.pritavan.worldgen.bank.BankTemplateFeature;
import dev.pritavan.worldgen.compat.RTFBridge;
import dev.pritavan.worldgen.regionprep.FieldForm;
import dev.pritavan.worldgen.regionprep.FieldFormBuilder;
import dev.pritavan.worldgen.regionprep.FormSampler;
import dev.pritavan.worldgen.regionprep.HeightAccuracy;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Worldgen wiring: the mod's registry keys, tags and features, and the per-level
 * river engine together with the terrain samplers it builds from.
 */
public final class StreamsWorldgen {

    static {
        // Runs once at class load, so the engine's build requester points at StreamPrefetcher
        // before any engine is created through this class.
        RiverEngine.setBuildRequester(StreamPrefetcher::submitChunkDemand);
    }

    public static final TagKey<EntityType<?>> IGNORES_CURRENT =
        TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("pritavan", "ignores_current"));

    public static final TagKey<EntityType<?>> DRIFTS_IN_CURRENT =
        TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("pritavan", "drifts_in_current"));

    /**
     * Each feature comes as an id paired with one instance built at class load; the configured and
     * placed keys that follow share one path with each other, which for the carver is river rather
     * than river_carver.
     */
    public static final ResourceLocation RIVER_CARVER_ID =
        new ResourceLocation("pritavan", "river_carver");

    public static final Feature<NoneFeatureConfiguration> RIVER_CARVER =
        new RiverCarverFeature(NoneFeatureConfiguration.f_67815_);

    public static final ResourceKey<ConfiguredFeature<?, ?>> RIVER_CONFIGURED =
        ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("pritavan", "river"));

    public static final ResourceKey<PlacedFeature> RIVER_PLACED =
        ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation("pritavan", "river"));

    public static final ResourceLocation BANK_ROCK_ID =
        new ResourceLocation("pritavan", "bank_rock");

    public static final Feature<BankRockFeature.Config> BANK_ROCK =
        new BankRockFeature(BankRockFeature.Config.CODEC);

    public static final ResourceLocation BANK_TEMPLATE_ID =
        new ResourceLocation("pritavan", "bank_template");

    public static final Feature<BankTemplateFeature.Config> BANK_TEMPLATE =
        new BankTemplateFeature(BankTemplateFeature.Config.CODEC);

    public static final ResourceLocation FALLEN_LOG_ID =
        new ResourceLocation("pritavan", "fallen_log");

    public static final Feature<BankFallenLogFeature.Config> FALLEN_LOG =
        new BankFallenLogFeature(BankFallenLogFeature.Config.CODEC);

    public static final ResourceLocation STREAM_VEGETATION_ID =
        new ResourceLocation("pritavan", "stream_vegetation");

    public static final Feature<NoneFeatureConfiguration> STREAM_VEGETATION =
        new StreamVegetationFeature(NoneFeatureConfiguration.f_67815_);

    public static final ResourceKey<ConfiguredFeature<?, ?>> STREAM_VEGETATION_CONFIGURED =
        ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("pritavan", "stream_vegetation"));

    public static final ResourceKey<PlacedFeature> STREAM_VEGETATION_PLACED =
        ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation("pritavan", "stream_vegetation"));

    public static final TagKey<PlacedFeature> BIOME_BOOST_EXCLUDED =
        TagKey.m_203882_(Registries.f_256988_, new ResourceLocation("pritavan", "biome_boost_excluded"));

    public static final TagKey<Biome> NO_BANK_GRASS =
        TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("pritavan", "no_bank_grass"));

    public static final TagKey<Block> UNDERWATER_VEGETATION_FLOOR =
        TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("pritavan", "underwater_vegetation_floor"));

    public static final ResourceLocation SNOW_CLEANUP_ID =
        new ResourceLocation("pritavan", "snow_cleanup");

    public static final Feature<NoneFeatureConfiguration> SNOW_CLEANUP =
        new StreamSnowCleanupFeature(NoneFeatureConfiguration.f_67815_);

    public static final ResourceKey<ConfiguredFeature<?, ?>> SNOW_CLEANUP_CONFIGURED =
        ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("pritavan", "snow_cleanup"));

    public static final ResourceKey<PlacedFeature> SNOW_CLEANUP_PLACED =
        ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation("pritavan", "snow_cleanup"));

    public static final ResourceLocation RIVER_FLOW_ID =
        new ResourceLocation("pritavan", "river_flow");

    public static final Feature<NoneFeatureConfiguration> RIVER_FLOW =
        new StreamRiverFlowFeature(NoneFeatureConfiguration.f_67815_);

    public static final ResourceKey<ConfiguredFeature<?, ?>> RIVER_FLOW_CONFIGURED =
        ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("pritavan", "river_flow"));

    public static final ResourceKey<PlacedFeature> RIVER_FLOW_PLACED =
        ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation("pritavan", "river_flow"));

    public static final ResourceLocation WATER_SKIN_ID =
        new ResourceLocation("pritavan", "water_skin");

    public static final Feature<NoneFeatureConfiguration> WATER_SKIN =
        new WaterSkinFeature(NoneFeatureConfiguration.f_67815_);

    public static final ResourceKey<ConfiguredFeature<?, ?>> WATER_SKIN_CONFIGURED =
        ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("pritavan", "water_skin"));

    public static final ResourceKey<PlacedFeature> WATER_SKIN_PLACED =
        ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation("pritavan", "water_skin"));

    // Live engines, keyed by level; weak keys let unloaded levels be collected.
    private static final Map<ServerLevel, RiverEngine> engines = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Passed to the engine config through withMinRiverAccumulation; it is fixed here and not read
     * from the platform settings.
     */
    private static final double riverAccumulationFloor = 6.0;

    /**
     * Entry count for the caching sampler: 1 << 16 = 65536 unless the pritavan.samplecache
     * property says otherwise.
     */
    private static final int sampleCacheSize =
        Integer.getInteger("pritavan.samplecache", 1 << 16);

    // The overworld's engine, registries and level, published for callers that have no level at hand.
    private static volatile RiverEngine activeEngine;
    private static volatile RegistryAccess activeRegistryAccess;
    private static volatile ServerLevel activeLevel;

    // A column is solid where the final density exceeds this.
    private static final double solidDensityThreshold = 0.390625;
    /**
     * At most 200 land columns are kept from at most 800 lattice probes, both in calibration and
     * in estimateTooCostly.
     */
    private static final int calibrationSampleLimit = 200, calibrationSampleCount = 800;
    /**
     * Calibration lattices multiply a small index by this stride: the (n*5 % 29 - 14) index spans
     * -14..14, so x reaches ±10752 blocks, and the z index spans -11..11, so z reaches ±8448.
     */
    private static final int latticeStride = 768;
    /**
     * Mode 2 means no calibration: chooseFastCal only calibrates when the mode is below 2, so this
     * fallback always ends in the plain real-sampler result.
     */
    private static final int gradePolicyFallback = 2;
    /**
     * Percent of base calibration pairs whose corrected estimate must land within ±2 blocks of the
     * real height before the banded correction is accepted as ON.
     */
    private static final int bandCorrectionMinPercent = 80;
    /**
     * Estimates are bucketed by floor(e / 16) * 16, so an estimate of 37 falls in the band keyed
     * 32, whose center is 40.
     */
    private static final int bandSpacing = 16;
    /**
     * A band needs at least this many fitting pairs (the even-indexed ones) before fitBands gives
     * it a bias; smaller bands are dropped.
     */
    private static final int minBandPoints = 6;
    /**
     * The same file holds the calibration verdict and is rewritten to OFF by the estimate-cost
     * callback in engine(); a new name makes earlier verdicts unread.
     */
    private static final String FAST_CAL_FILE_NAME = "fastcal-v10.txt";
    // Share of a band's points that must fall inside the grade window.
    private static final double unusedEstimateRatio = 0.95;
    /**
     * A miss of 6 blocks or more is treated as an outlier and left out of the counts, both when
     * choosing a band's shift and when validating it.
     */
    private static final double outlierLimit = 6.0;
    /**
     * A band needs 20 held-out samples to be flagged; with the 0.95 ratio that allows one miss in
     * 20, two in 40.
     */
    private static final int minBandSamples = 20;
    /**
     * Read once at class load; besides calibration logging it also gates every structure veto log
     * line.
     */
    private static final boolean calDiagnostics =
        Boolean.getBoolean("pritavan.caldiag");
    /**
     * A calibration band with fewer than 40 points may still receive extra top-up points.
     */
    private static final int sparseBucketLimit   = 40;
    /**
     * At most 2000 extra lattice probes are tried while topping up sparse bands.
     */
    private static final int extraProbeLimit     = 2000;
    /**
     * Cap on top-up points; in normal runs it is lowered further so base plus extra pairs stay
     * within 384.
     */
    private static final int extraPointLimit = 300;
    /**
     * Upper bound on base plus extra calibration pairs outside dump mode.
     */
    private static final int maxCalibrationPoints = 384;
    /**
     * If the estimate costs more than 70% of a real height call, calibration ends in OFF.
     */
    private static final double costRatioLimit = 0.7;
    /**
     * At or below half the cost of a real call the estimate is cheap enough for HYBRID even when
     * its accuracy fails.
     */
    private static final double cheapCostRatio = 0.5;

    // The marker node class behind the column-level density caches, its accessors,
    // and the two marker types that cache per column.
    private static final Class<?> markerClass;
    private static final Method markerType;
    private static final Method markerWrapped;
    private static final Object columnMarkerType;
    private static final Object otherColumnMarkerType;

    /**
     * The graded sampler must be at least 1.1 times faster than vanilla on the timed lattice to be
     * kept.
     */
    private static final double minGradeSpeedup = 1.1;
    /**
     * The ring walk in judgeGradesOnce stops once this many land columns have been compared.
     */
    private static final int preferredLandColumns = 120;
    /**
     * Hard cap on columns visited (land or ocean) by the ring walk, and the initial list capacity.
     */
    private static final int maxJudgedColumns = 1800;
    /**
     * With fewer land columns than this, judgeGradesOnce refuses to judge and the host terrain
     * stays in use.
     */
    private static final int minLandColumns = 12;

    static {
        // Locals are gathered first and the final fields assigned once at the end, because a
        // static final may be assigned only once and any failure must leave them all null.
        Class<?> foundClass = null;
        Method typeMethod = null;
        Method wrappedMethod = null;
        Object firstType = null;
        Object secondType = null;
        try {
            // The same inner function is wrapped by two different factories; if both wrappers
            // share one class, that class is the marker node class.
            DensityFunction first = DensityFunctions.m_208361_(DensityFunctions.m_208263_());
            DensityFunction second = DensityFunctions.m_208373_(DensityFunctions.m_208263_());
            // Different classes mean the markers cannot be told apart this way, and markerClass
            // stays null.
            if (first.getClass() == second.getClass()) {
                foundClass = first.getClass();
                for (Method candidate : foundClass.getDeclaredMethods()) {
                    if (candidate.getParameterCount() == 0) {
                        // The no-argument method returning an enum is taken as the type accessor,
                        // and the one returning a DensityFunction as the accessor for the wrapped
                        // node.
                        if (candidate.getReturnType().isEnum()) {
                            typeMethod = candidate;
                        } else if (DensityFunction.class.isAssignableFrom(candidate.getReturnType())) {
                            wrappedMethod = candidate;
                        }
                    }
                }
                // Both accessors are required; with only one found the marker class is dropped
                // again.
                if (typeMethod != null && wrappedMethod != null) {
                    typeMethod.setAccessible(true);
                    wrappedMethod.setAccessible(true);
                    // The type values read from the two probes are the only marker types
                    // withColumnCaches will replace.
                    firstType = typeMethod.invoke(first);
                    secondType = typeMethod.invoke(second);
                } else {
                    foundClass = null;
                }
            }
        } catch (Throwable t) {
            // Any failure, including a refused setAccessible, leaves column caching off rather
            // than breaking class load.
            foundClass = null;
        }
        markerClass = foundClass;
        markerType = foundClass != null ? typeMethod : null;
        markerWrapped = foundClass != null ? wrappedMethod : null;
        columnMarkerType = foundClass != null ? firstType : null;
        otherColumnMarkerType = foundClass != null ? secondType : null;
    }

    // Features that reach past their chunk, with the margin in blocks they need to stay clear of water.
    private static final Map<String, Integer> wideFeaturePads =
        Map.of("biomeswevegone:noise_sphere", 16, "minecraft:forest_rock", 4);
    /**
     * Remembers each feature's pad, 0 for unlisted features, so the registry lookup and string
     * compare happen once per feature object.
     */
    private static final ConcurrentHashMap<Object, Integer> featurePadCache = new ConcurrentHashMap<>();
    /**
     * Longest a non-trial structure check blocks waiting for its regions before it lets the
     * structure stand.
     */
    private static final long structureWaitSeconds = 180L;
    /**
     * Blocks added around each footprint or chunk box; a negative property value is clamped to 0.
     */
    private static final int structurePad =
        Math.max(0, Integer.getInteger("pritavan.structurepad", 8));
    private static final int ringMinimum = 6;
    /**
     * Structures in this tag are reported as exempt by structureAlwaysGenerates.
     */
    private static final TagKey<Structure> alwaysGenerates =
        TagKey.m_203882_(Registries.f_256944_, new ResourceLocation("pritavan", "always_generates"));
    /**
     * Volatile so a veto set from another thread is seen by the structure checks that read it.
     */
    private static volatile FootprintVeto footprintVeto;

    /** Set while a structure placement is being tried; a footprint whose regions are not built yet then defers. */
    public static final ThreadLocal<Boolean> STRUCTURE_TRIAL = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private StreamsWorldgen() {}

    /**
     * Times the estimate against the real sampler on up to 200 lattice columns, stopping at 16
     * land columns; ocean-tagged columns are skipped and not timed.
     */
    private static boolean estimateTooCostly(TerrainSampler estimate, TerrainSampler real, BiomeSource biomeSource,
            Climate.Sampler climateSampler, int seaQuart) {
        long estimateNanos = 0L;
        long realNanos = 0L;
        int land = 0;
        for (int n = 0; n < calibrationSampleLimit && land < 16; n++) {
            // For n = 3: 15 % 29 - 14 = 1 gives x = 768, and 21 % 23 - 11 = 10 gives z = 7680.
            int x = latticeStride * (n * 5 % 29 - 14);
            int z = latticeStride * (n * 7 % 23 - 11);
            if (!biomeSource.m_203407_(QuartPos.m_175400_(x), seaQuart, QuartPos.m_175400_(z), climateSampler)
                    .m_203656_(BiomeTags.f_207603_)) {
                long t0 = System.nanoTime();
                estimate.height(x, z);
                long t1 = System.nanoTime();
                real.height(x, z);
                estimateNanos += t1 - t0;
                realNanos += System.nanoTime() - t1;
                land++;
            }
        }
        // With fewer than 8 land columns, or no measured real time, the estimate is not judged too
        // costly.
        return realNanos > 0L && land >= 8 && (double) estimateNanos / realNanos > costRatioLimit;
    }

    /** Height of the top solid block + 1 in a column: binary search, verified, with a scan as fallback. */
    private static double columnHeight(DensityFunction density, int x, int z, int minY, int maxY, int step) {
        // A column solid at maxY itself gets maxY + 1 without searching.
        if (density.m_207386_(new DensityFunction.SinglePointContext(x, maxY, z)) > solidDensityThreshold) {
            return maxY + 1;
        }
        int solid = minY;
        int open = maxY;
        // The search keeps solid at a height taken as solid (minY is assumed, never tested) and
        // open at a tested non-solid one, halving the gap until they are adjacent.
        while (open - solid > 1) {
            int mid = (solid + open) >> 1;
            if (density.m_207386_(new DensityFunction.SinglePointContext(x, mid, z)) > solidDensityThreshold) {
                solid = mid;
                continue;
            }
            open = mid;
        }
        // Binary search can land on the top of a buried layer below a gap; one probe a cell step
        // higher, capped at maxY, catches that case and falls back to the full scan.
        int check = Math.min(maxY, open + step);
        if (density.m_207386_(new DensityFunction.SinglePointContext(x, check, z)) > solidDensityThreshold) {
            return columnHeightByScan(density, x, z, minY, maxY, step);
        }
        return solid + 1;
    }

    /** Swaps the column-level cache markers for a per-column cache; returns the input when there are none. */
    private static DensityFunction withColumnCaches(DensityFunction function) {
        // Without a recognised marker class there is nothing to swap, and the function is returned
        // as given.
        if (markerClass == null) {
            return function;
        }
        boolean[] replaced = {false};
        try {
            // The callback given to m_207456_ rewrites marker nodes of the two recorded types and
            // leaves every other node as it is.
            DensityFunction mapped = function.m_207456_(node -> {
                if (markerClass.isInstance(node)) {
                    try {
                        Object type = markerType.invoke(node);
                        // Marker nodes of any other type keep their own behaviour.
                        if (type != columnMarkerType && type != otherColumnMarkerType) {
                            return node;
                        }
                        replaced[0] = true;
                        // The wrapped node is pulled out of the marker and given a
                        // ColumnCachedNode instead, which remembers only the last column.
                        return new ColumnCachedNode((DensityFunction) markerWrapped.invoke(node));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return node;
            });
            // Returning the original object when nothing was swapped lets chooseFastCal detect the
            // no-cache case by an identity compare.
            return replaced[0] ? mapped : function;
        } catch (RuntimeException e) {
            return function;
        }
    }

    /**
     * Walks down from maxY in cell steps; after the first solid hit it searches the skipped blocks
     * just above it, top down, for a higher solid block.
     */
    private static double columnHeightByScan(DensityFunction density, int x, int z, int minY, int maxY, int step) {
        for (int y = maxY; y >= minY; y -= step) {
            if (density.m_207386_(new DensityFunction.SinglePointContext(x, y, z)) > solidDensityThreshold) {
                // With step 8 and a hit at y = 64, this checks 71 down to 65, so the answer is
                // exact to one block, not to one cell.
                for (int above = Math.min(maxY, y + step - 1); above > y; above--) {
                    if (density.m_207386_(new DensityFunction.SinglePointContext(x, above, z)) > solidDensityThreshold) {
                        return above + 1;
                    }
                }
                return y + 1;
            }
        }
        // No solid block anywhere in the range gives minY.
        return minY;
    }

    /** The level's ground sampler: the form sampler when it is judged accurate and faster, else the vanilla one. */
    private static TerrainSampler gradedSampler(TerrainSampler vanilla, ChunkGenerator generator, RandomState randomState,
            ServerLevel level, long seed) {
        // Only noise-based generators can be rebuilt as a form sampler. The
        // pritavan.noformgrades property turns the attempt off.
        if (!Boolean.getBoolean("pritavan.noformgrades")
                && generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            try {
                // The noise settings resolved for this level supply the vertical range and the
                // cell sizes the form sampler needs.
                NoiseSettings settings = noiseGenerator.m_224341_().m_203334_().f_64439_().m_224530_(level);
                int minY = settings.f_158688_();
                int maxY = settings.f_158688_() + settings.f_64508_();
                int cellHeight = Math.max(1, settings.m_189212_());
                // The form is built from the level's registries, the seed and the density function
                // taken from the random state.
                FieldForm form = FieldFormBuilder.build(level.m_9598_(), seed,
                        noiseGenerator.m_224341_().m_203334_().f_209354_(),
                        randomState.m_224578_().f_209391_(), minY, maxY, cellHeight);
                FormSampler formSampler = new FormSampler(vanilla, form, minY, maxY, cellHeight,
                        Math.max(1, settings.m_189213_()), 0.0, noiseGenerator.m_6337_());
                RiverFlowField.BiomeClass biomeClass = RiverFlowFields.classifierFor(level);
                // A stored verdict for this level and seed skips the judging pass; only a freshly
                // judged verdict is saved.
                Boolean stored = TerrainModeStore.load(level, seed);
                boolean accelerated = stored != null ? stored
                        : judgeGrades(vanilla, formSampler, randomState.m_224578_().f_209391_(), biomeClass);
                if (stored == null) {
                    TerrainModeStore.save(level, seed, accelerated);
                }
                // On refusal the audit still runs when requested, so the mismatch can be inspected
                // while vanilla stays in use.
                if (!accelerated) {
                    auditGrades(vanilla, formSampler, biomeClass);
                    return vanilla;
                }
                if (Boolean.getBoolean("pritavan.prepdiag")) {
                    logBenchmark(vanilla, formSampler);
                    Constants.LOG.info("[SR-PREP] grade sampling: accelerated path in use for {}",
                            level.m_46472_().m_135782_());
                }
                // Both diagnostics below only print when their properties are set.
                logCostProbe(formSampler, biomeClass);
                auditGrades(vanilla, formSampler, biomeClass);
                Constants.LOG.info("Streams Reflowing: stream preparation optimised for {}.",
                        level.m_46472_().m_135782_());
                return formSampler;
            } catch (RuntimeException e) {
                if (Boolean.getBoolean("pritavan.prepdiag")) {
                    Constants.LOG.info("[SR-PREP] IR grades declined (full stack):", e);
                }
                return vanilla;
            }
        }
        if (Boolean.getBoolean("pritavan.prepdiag")) {
            Constants.LOG.info("[SR-PREP] grade sampling not attempted: generator is {} (need a noise generator){}",
                    generator.getClass().getName(),
                    Boolean.getBoolean("pritavan.noformgrades") ? ", and the kill switch is on" : "");
        }
        return vanilla;
    }

    /**
     * Measures per-column cost of a cold biome classify, the same columns again warm, and a height
     * call, on 225 columns far from the origin.
     */
    private static void logCostProbe(TerrainSampler sampler, RiverFlowField.BiomeClass biomeClass) {
        if (Boolean.getBoolean("pritavan.prepdiag") && biomeClass != null) {
            try {
                // 15 × 15 columns spaced 211 blocks apart starting at 100000 in both axes; the
                // second classify pass repeats the exact same columns so it measures the warm
                // cost.
                final int steps = 15;
                final int spacing = 211;
                final int origin = 100000;
                long t0 = System.nanoTime();
                int count = 0;
                for (int a = 0; a < steps; a++) {
                    for (int b = 0; b < steps; b++) {
                        biomeClass.classify(origin + a * spacing, origin + b * spacing);
                        count++;
                    }
                }
                long coldNanos = System.nanoTime() - t0;
                long t1 = System.nanoTime();
                for (int a = 0; a < steps; a++) {
                    for (int b = 0; b < steps; b++) {
                        biomeClass.classify(origin + a * spacing, origin + b * spacing);
                    }
                }
                long warmNanos = System.nanoTime() - t1;
                long t2 = System.nanoTime();
                for (int a = 0; a < steps; a++) {
                    for (int b = 0; b < steps; b++) {
                        sampler.height(origin + a * spacing, origin + b * spacing);
                    }
                }
                long heightNanos = System.nanoTime() - t2;
                // Averages are per column in nanoseconds; micros prints them in microseconds.
                double cold = (double) coldNanos / count;
                double warm = (double) warmNanos / count;
                double height = (double) heightNanos / count;
                Constants.LOG.info("[SR-PREP] cost per column: classify cold {}us, warm {}us; height {}us -> height is {}x a cold classify, {}x a warm one",
                        micros(cold), micros(warm), micros(height),
                        String.format(Locale.ROOT, "%.0f", cold > 0.0 ? height / cold : 0.0),
                        String.format(Locale.ROOT, "%.0f", warm > 0.0 ? height / warm : 0.0));
            } catch (RuntimeException e) {
                Constants.LOG.info("[SR-PREP] cost probe failed:", e);
            }
        }
    }

    private static String micros(double nanos) {
        return String.format(Locale.ROOT, "%.2f", nanos / 1000.0);
    }

    /** Optional audit (pritavan.iraudit = column budget) of graded vs vanilla heights on land. */
    private static void auditGrades(TerrainSampler vanilla, TerrainSampler graded, RiverFlowField.BiomeClass biomeClass) {
        // The property gives a column budget; 0 or less skips the audit.
        int budget = Integer.getInteger("pritavan.iraudit", 0);
        if (budget <= 0) {
            return;
        }
        int ocean = 0;
        // Budget 800: sqrt(400) = 20, halved to 10, giving a 21 × 21 grid on each of the two
        // lattices, 882 columns; a small budget still gives radius 1, a 3 × 3 grid.
        int radius = Math.max(3, (int) Math.round(Math.sqrt(budget / 2.0))) / 2;
        int[] histogram = new int[4];
        int outside = 0;
        int land = 0;
        double highest = 0.0;
        double lowest = 0.0;
        StringBuilder offenders = new StringBuilder();
        long start = System.nanoTime();
        for (int lattice = 0; lattice < 2; lattice++) {
            int stride = lattice == 0 ? 211 : 512;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = dx * stride;
                    int z = dz * stride;
                    // Class 2 columns are counted as ocean and not compared.
                    if (biomeClass != null && biomeClass.classify(x, z) == 2) {
                        ocean++;
                    } else {
                        double gap;
                        // A column whose height throws is skipped without being counted.
                        try {
                            gap = graded.height(x, z) - vanilla.height(x, z);
                        } catch (RuntimeException e) {
                            continue;
                        }
                        if (Double.isFinite(gap)) {
                            land++;
                            highest = Math.max(highest, gap);
                            lowest = Math.min(lowest, gap);
                            double abs = Math.abs(gap);
                            // Buckets by absolute gap: exactly 0, up to 3, up to 6, above 6.
                            histogram[abs == 0.0 ? 0 : abs <= 3.0 ? 1 : abs <= 6.0 ? 2 : 3]++;
                            if (!HeightAccuracy.inWindow(gap)) {
                                outside++;
                                // Offender text stops growing once it passes 700 characters so the
                                // log line stays bounded.
                                if (offenders.length() < 700) {
                                    offenders.append(String.format(Locale.ROOT, "%n    (%d,%d) d=%.1f", x, z, gap));
                                }
                            }
                        }
                    }
                }
            }
        }
        Constants.LOG.info("[SR-AUDIT] {} land columns in {}s ({} ocean skipped): {} outside the window (+{}/-{}), highest {}, lowest {} | exact {}, 1-3 {}, 4-6 {}, 7+ {}{}",
                land, String.format(Locale.ROOT, "%.1f", (System.nanoTime() - start) / 1E09),
                ocean, outside, 3.0, 6.0, highest, lowest,
                histogram[0], histogram[1], histogram[2], histogram[3], outside == 0 ? "" : offenders);
    }

    /** Judges the graded sampler; on a mismatch retries once with the aquifer hand-back armed. */
    private static boolean judgeGrades(TerrainSampler vanilla, TerrainSampler graded, DensityFunction density,
            RiverFlowField.BiomeClass biomeClass) {
        // Only a FormSampler has the hand-back switch; other graded samplers are judged once with
        // mismatch logging on.
        FormSampler formSampler = graded instanceof FormSampler form ? form : null;
        if (formSampler != null) {
            // The first pass runs with the hand-back disarmed and quiet on mismatch, so a failure
            // there logs nothing.
            formSampler.setAquiferHandBack(false);
        }
        boolean accepted = judgeGradesOnce(vanilla, graded, density, formSampler != null, biomeClass);
        if (!accepted && formSampler != null) {
            Constants.LOG.info("[SR-PREP] arming the aquifer hand-back and re-judging");
            formSampler.setAquiferHandBack(true);
            // The second pass is not quiet, so its refusal logs the full mismatch details.
            accepted = judgeGradesOnce(vanilla, graded, density, false, biomeClass);
            if (!accepted) {
                // If the retry also fails the switch is disarmed again, leaving the sampler as the
                // first pass judged it.
                formSampler.setAquiferHandBack(false);
            }
        }
        return accepted;
    }

    /**
     * Compares graded and vanilla heights on land columns, timing only the 512-stride lattice, and
     * accepts only when every land column is inside the accuracy window and the speedup reaches
     * 1.1.
     */
    private static boolean judgeGradesOnce(TerrainSampler vanilla, TerrainSampler graded, DensityFunction density,
            boolean quietOnMismatch, RiverFlowField.BiomeClass biomeClass) {
        int ocean = 0;
        double highest = 0.0;
        double lowest = 0.0;
        int worstX = 0;
        int worstZ = 0;
        double worstOurs = 0.0;
        double worstVanilla = 0.0;
        double worstGap = 0.0;
        int disagreements = 0;
        int land = 0;
        long gradedNanos = 0L;
        long vanillaNanos = 0L;
        StringBuilder offenders = new StringBuilder();
        int rings = 0;
        int visited = 0;
        int baseColumns;
        try {
            // Two 15 × 15 lattices, one at stride 211 (±1477 blocks) and one at 512 (±3584), give
            // 450 base columns; the third array slot records which lattice a point came from.
            List<int[]> points = new ArrayList<>(maxJudgedColumns);
            for (int lattice = 0; lattice < 2; lattice++) {
                int stride = lattice == 0 ? 211 : 512;
                for (int dx = -7; dx <= 7; dx++) {
                    for (int dz = -7; dz <= 7; dz++) {
                        points.add(new int[]{dx * stride, dz * stride, lattice});
                    }
                }
            }
            baseColumns = points.size();
            int ring = 8;
            int index = 0;
            while (true) {
                // Base lattices used up: walk one more ring outward until enough land is seen.
                if (index >= points.size()) {
                    // Rings are only added once the base list is used up and neither 120 land
                    // columns nor 1800 visited columns has been reached.
                    if (land >= preferredLandColumns || visited >= maxJudgedColumns) {
                        break;
                    }
                    // Ring r holds the 8 × r points at Chebyshev distance r on the 512 lattice;
                    // ring 8 starts at 4096 blocks out with 64 points.
                    for (int dx = -ring; dx <= ring; dx++) {
                        for (int dz = -ring; dz <= ring; dz++) {
                            if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                                points.add(new int[]{dx * 512, dz * 512, 1});
                            }
                        }
                    }
                    ring++;
                    rings++;
                }
                int[] point = points.get(index);
                int x = point[0];
                int z = point[1];
                int lattice = point[2];
                visited++;
                if (biomeClass != null && biomeClass.classify(x, z) == 2) {
                    ocean++;
                } else {
                    long t0 = System.nanoTime();
                    double ours = graded.height(x, z);
                    long t1 = System.nanoTime();
                    double theirs = vanilla.height(x, z);
                    long t2 = System.nanoTime();
                    // Only lattice 1 points, which include all ring points, add to the speed
                    // totals.
                    if (lattice == 1) {
                        gradedNanos += t1 - t0;
                        vanillaNanos += t2 - t1;
                    }
                    double gap = ours - theirs;
                    // A NaN or infinite gap rejects the graded sampler outright.
                    if (!Double.isFinite(gap)) {
                        return false;
                    }
                    land++;
                    highest = Math.max(highest, gap);
                    lowest = Math.min(lowest, gap);
                    if (!HeightAccuracy.inWindow(gap)) {
                        disagreements++;
                        if (offenders.length() < 900) {
                            offenders.append(String.format(Locale.ROOT, "%n    (%d,%d) ours=%.1f vanilla=%.1f d=%.1f",
                                    x, z, ours, theirs, gap));
                        }
                    }
                    // Tracks the largest absolute gap and where it happened, for the diagnostic
                    // walk check.
                    if (Math.abs(gap) > worstGap) {
                        worstGap = Math.abs(gap);
                        worstX = x;
                        worstZ = z;
                        worstOurs = ours;
                        worstVanilla = theirs;
                    }
                }
                index++;
            }
        } catch (RuntimeException e) {
            Constants.LOG.warn("Streams Reflowing: terrain sampling failed while judging this world ({}); staying on the world's own terrain.",
                    e.toString());
            return false;
        }
        if (rings > 0) {
            Constants.LOG.info("[SR-PREP] the base lattices ({} columns) were mostly sea; walked {} ring(s) further out to {} columns for {} land columns ({} ocean, answered by the fast path)",
                    baseColumns, rings, visited, land, ocean);
        }
        if (land < minLandColumns) {
            Constants.LOG.info("[SR-PREP] only {} land columns in {} sampled ({} ocean, answered by the fast path) -- too few to judge on, staying on host terrain",
                    land, visited, ocean);
            return false;
        }
        if (land < preferredLandColumns) {
            Constants.LOG.info("[SR-PREP] judging on {} land columns (fewer than the preferred {}: the world is mostly sea out to the walk's reach)",
                    land, preferredLandColumns);
        }
        if (Boolean.getBoolean("pritavan.prepdiag") && ocean > 0) {
            Constants.LOG.info("[SR-PREP] judged {} land columns; {} ocean columns skipped (the fast path answers those before this sampler is asked)",
                    land, ocean);
        }
        // A single column outside the window is enough to refuse.
        boolean accurate = disagreements == 0;
        // On the quiet pass a mismatch returns before any log, leaving the logging to the retry.
        if (!accurate && quietOnMismatch) {
            return false;
        }
        if (!accurate) {
            Constants.LOG.info("[SR-PREP] terrain accuracy: {} of {} sampled columns disagreed with this world's own terrain -- staying on it",
                    disagreements, land);
            if (Boolean.getBoolean("pritavan.prepdiag")) {
                Constants.LOG.info("[SR-PREP] IR grades REFUSED: {}; worst at ({},{}) ours={} vanilla={}",
                        HeightAccuracy.describe(disagreements, land, highest, lowest), worstX, worstZ,
                        worstOurs, worstVanilla);
                Constants.LOG.info("[SR-PREP] offending columns:{}", offenders);
                logWalkCheck(graded, density, worstX, worstZ, worstOurs, worstVanilla);
            }
            return false;
        }
        // Ratio of vanilla to graded time; 0 when no graded time was measured, which then fails
        // the speed check.
        double speedup = gradedNanos > 0L ? (double) vanillaNanos / gradedNanos : 0.0;
        if (Boolean.getBoolean("pritavan.prepdiag")) {
            long handedBack = FormSampler.handedBack.sum();
            long keptIr = FormSampler.keptIr.sum();
            Constants.LOG.info("[SR-PREP] aquifer hand-back {} of {} sampled columns ({}%)",
                    handedBack, handedBack + keptIr,
                    String.format(Locale.ROOT, "%.1f",
                            handedBack + keptIr == 0L ? 0.0 : 100.0 * handedBack / (handedBack + keptIr)));
        }
        // An accurate graded sampler is still refused when it gains less than 10% over the host
        // terrain.
        if (speedup < minGradeSpeedup) {
            Constants.LOG.info("[SR-PREP] grade sampling: host terrain is already fast here ({}x), staying on it",
                    String.format(Locale.ROOT, "%.2f", speedup));
            return false;
        }
        if (Boolean.getBoolean("pritavan.prepdiag")) {
            Constants.LOG.info("[SR-PREP] grade speed: {}x over host terrain on the timed lattice",
                    String.format(Locale.ROOT, "%.2f", speedup));
        }
        return true;
    }

    /** Diagnostic: tells whether a height mismatch comes from the densities or from the column walk. */
    private static void logWalkCheck(TerrainSampler graded, DensityFunction density, int x, int z, double ours,
            double vanilla) {
        // Logs the height under the four combinations of heightWithSemantics flags, then compares
        // densities block by block from 2 below to 2 above the two heights.
        if (graded instanceof FormSampler form && density != null) {
            try {
                Constants.LOG.info("[SR-PREP] walkCheck ({},{}) ours={} vanilla={} | both={} pinOnly={} interpOnly={} neither={}",
                        x, z, ours, vanilla,
                        form.heightWithSemantics(x, z, true, true),
                        form.heightWithSemantics(x, z, true, false),
                        form.heightWithSemantics(x, z, false, true),
                        form.heightWithSemantics(x, z, false, false));
                int bottom = (int) Math.min(ours, vanilla) - 2;
                int top = (int) Math.max(ours, vanilla) + 2;
                double worst = 0.0;
                int worstY = Integer.MIN_VALUE;
                StringBuilder rows = new StringBuilder();
                for (int y = top; y >= bottom; y--) {
                    double ourDensity = form.density(x, y, z);
                    double realDensity = density.m_207386_(new DensityFunction.SinglePointContext(x, y, z));
                    double diff = Math.abs(ourDensity - realDensity);
                    if (diff > worst) {
                        worst = diff;
                        worstY = y;
                    }
                    rows.append(String.format(Locale.ROOT, "%n    y=%d ours=%+.6f real=%+.6f d=%.3e%s",
                            y, ourDensity, realDensity, diff,
                            realDensity > form.solidThreshold() ? "  <- real says SOLID" : ""));
                }
                Constants.LOG.info("[SR-PREP] walkCheck density band [{}..{}] worst d={} at y={} -> {}{}",
                        bottom, top, String.format(Locale.ROOT, "%.3e", worst), worstY,
                        worst < 1e-09 ? "densities AGREE, so the disagreement is in the column WALK"
                                : "density DIVERGES, so the disagreement is in the TRANSLATION", rows);
            } catch (RuntimeException e) {
                Constants.LOG.info("[SR-PREP] walkCheck failed:", e);
            }
        }
    }

    /**
     * A 5 × 5 warm-up at stride 512 runs before timing so the timed pass is not charged with
     * first-use costs.
     */
    private static void logBenchmark(TerrainSampler vanilla, TerrainSampler graded) {
        // Warm-up pass.
        for (int a = -2; a <= 2; a++) {
            for (int b = -2; b <= 2; b++) {
                vanilla.height(a * 512, b * 512);
                graded.height(a * 512, b * 512);
            }
        }
        long vanillaNanos = 0L;
        long gradedNanos = 0L;
        double maxDiff = 0.0;
        int worstX = 0;
        int worstZ = 0;
        double worstOurs = 0.0;
        double worstReal = 0.0;
        int columns = 0;
        // Times 225 columns at stride 211 and tracks the largest absolute disagreement.
        for (int a = -7; a <= 7; a++) {
            for (int b = -7; b <= 7; b++) {
                int x = a * 211;
                int z = b * 211;
                long t0 = System.nanoTime();
                double real = vanilla.height(x, z);
                long t1 = System.nanoTime();
                double ours = graded.height(x, z);
                long t2 = System.nanoTime();
                vanillaNanos += t1 - t0;
                gradedNanos += t2 - t1;
                if (Math.abs(real - ours) > maxDiff) {
                    maxDiff = Math.abs(real - ours);
                    worstX = x;
                    worstZ = z;
                    worstOurs = ours;
                    worstReal = real;
                }
                columns++;
            }
        }
        Constants.LOG.info("[SR-PREP] IR-grades benchmark, {} columns: vanilla {} ms, FormEval {} ms ({}x faster), maxDiff={} blocks at ({},{}) ours={} real={}",
                columns, String.format(Locale.ROOT, "%.1f", vanillaNanos / 1E06),
                String.format(Locale.ROOT, "%.1f", gradedNanos / 1E06),
                String.format(Locale.ROOT, "%.2f", (double) vanillaNanos / Math.max(1L, gradedNanos)), maxDiff,
                worstX, worstZ, worstOurs, worstReal);
    }

    /**
     * Decides how far the fast height estimate may stand in for real sampling: ON (estimate-graded),
     * HYBRID (estimate only for the grid fill) or OFF, from a persisted verdict, a baked band table,
     * or a per-world calibration against the real sampler.
     */
    private static FastCal chooseFastCal(ChunkGenerator generator, RandomState randomState, BiomeSource biomeSource,
            Climate.Sampler climateSampler, int seaQuart, TerrainSampler real, ServerLevel level) {
        // The pritavan.exact property or a disabled platform estimate forces mode 2; otherwise the
        // platform's terrain sampling mode is used.
        int mode = Boolean.getBoolean("pritavan.exact") ? gradePolicyFallback
                : Services.PLATFORM.fastTerrainEstimate() ? Services.PLATFORM.terrainSamplingMode() : gradePolicyFallback;
        // Calibration only runs for noise-based generators in modes 0 and 1; everything else falls
        // through to the OFF result at the end.
        if (mode < 2 && generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            double gradeWindowAbove = Services.PLATFORM.gradeWindowAbove();
            double gradeWindowBelow = Services.PLATFORM.gradeWindowBelow();
            NoiseSettings settings = noiseGenerator.m_224341_().m_203334_().f_64439_();
            DensityFunction finalDensity = randomState.m_224578_().f_209390_();
            int minY = settings.f_158688_();
            int maxY = settings.f_158688_() + settings.f_64508_();
            int step = Math.max(1, settings.m_189212_());
            // Column caches keep per-instance state, so each thread gets its own rewritten
            // function; when withColumnCaches changes nothing, the shared function is used
            // directly.
            ThreadLocal<DensityFunction> cached = withColumnCaches(finalDensity) == finalDensity ? null
                    : ThreadLocal.withInitial(() -> withColumnCaches(finalDensity));
            // The estimate is the top-solid-block height found by columnHeight on the final
            // density, stepping by the noise cell height.
            TerrainSampler estimate = cached == null
                    ? (x, z) -> columnHeight(finalDensity, x, z, minY, maxY, step)
                    : (x, z) -> columnHeight(cached.get(), x, z, minY, maxY, step);
            if (Boolean.getBoolean("pritavan.calanalyze")) {
                analyzeCalibration(estimate, real, biomeSource, climateSampler, seaQuart);
            }
            // Optional CSV of estimate and real heights on a 64-block grid over land, for offline
            // study.
            int dataRadius = Integer.getInteger("pritavan.fastcaldata", 0);
            if (dataRadius > 0) {
                try (BufferedWriter writer = Files.newBufferedWriter(Path.of("pritavan-fastcal-data.csv"))) {
                    writer.write("x,z,est,real\n");
                    for (int z = -dataRadius; z <= dataRadius; z += 64) {
                        for (int x = -dataRadius; x <= dataRadius; x += 64) {
                            if (!biomeSource.m_203407_(QuartPos.m_175400_(x), seaQuart, QuartPos.m_175400_(z), climateSampler)
                                    .m_203656_(BiomeTags.f_207603_)) {
                                writer.write(x + "," + z + "," + estimate.height(x, z) + ","
                                        + real.height(x, z) + "\n");
                            }
                        }
                    }
                    Constants.LOG.info("[SR-FASTCALDATA] wrote pritavan-fastcal-data.csv");
                } catch (IOException e) {
                    Constants.LOG.warn("fastcaldata dump failed", e);
                }
            }
            // In dump mode both the persisted verdict and the baked table are bypassed, so a fresh
            // calibration always runs and is logged.
            boolean dump = Boolean.getBoolean("pritavan.fastcaldump");
            Path calFile;
            try {
                // The dimension id becomes a directory name with ':' and '/' replaced by '_';
                // engine() builds the same path for its stores.
                String dim = level.m_46472_().m_135782_().toString().replace(':', '_').replace('/', '_');
                Path dir = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("pritavan").resolve(dim);
                Files.createDirectories(dir);
                calFile = dir.resolve(FAST_CAL_FILE_NAME);
                // A readable persisted verdict for the current grade window ends the method here.
                if (!dump) {
                    FastCal persisted = loadCal(calFile, real, estimate, mode, gradeWindowAbove, gradeWindowBelow,
                            generator.m_6337_());
                    if (persisted != null) {
                        return persisted;
                    }
                }
            } catch (IOException e) {
                calFile = null;
            }
            if (!dump) {
                // A baked table matched to the loaded mods replaces per-world calibration; its
                // bands are judged against the current window.
                BakedBandTable table = BakedBandTable.lookup(Services.PLATFORM::isModLoaded,
                        Services.PLATFORM::modVersion);
                if (table != null) {
                    boolean[] safe = table.safeForWindow(gradeWindowAbove, gradeWindowBelow, minBandSamples);
                    int safeBands = 0;
                    for (boolean bandSafe : safe) {
                        if (bandSafe) {
                            safeBands++;
                        }
                    }
                    BandCorrection correction = new BandCorrection(table.centers(), table.bias(), safe);
                    // The table is used as ON only when its verdict is not HYBRID and every band
                    // near sea level is flagged in its safe array.
                    boolean routingSafe = routingBandsSafe(table.centers(), safe, generator.m_6337_());
                    if (!"HYBRID".equals(table.verdict()) && routingSafe) {
                        if (calDiagnostics) {
                            Constants.LOG.info("fast terrain estimate: ON (baked '{}' table, {} bands, {} grade-safe for [-{},+{}], mode {})",
                                    table.name(), safe.length, safeBands, gradeWindowBelow, gradeWindowAbove, mode);
                        }
                        // ON with mode 0 gives grade policy 2 (estimate everywhere) and mode 1
                        // gives policy 1 (estimate per column); the last argument marks the
                        // calibration as baked.
                        return saveCal(calFile, gradeWindowAbove, gradeWindowBelow, "ON", correction,
                                new FastCal(corrected(estimate, correction, 1.0), corrected(estimate, correction, 0.0), false,
                                        mode == 0 ? 2 : 1, correction, estimate, true));
                    }
                    if (calDiagnostics) {
                        Constants.LOG.info("fast terrain estimate: HYBRID (baked '{}' table{})", table.name(),
                                "HYBRID".equals(table.verdict()) ? "" : "; routing-critical bands unproven");
                    }
                    // HYBRID keeps the real sampler for ground heights and uses the corrected
                    // estimate only for grid filling.
                    return saveCal(calFile, gradeWindowAbove, gradeWindowBelow, "HYBRID", correction,
                            new FastCal(real, corrected(estimate, correction, 0.0), true, 0, null, null, false));
                }
            }
            // With pritavan.bakedonly and no table, the result is OFF and nothing is saved, so a
            // later run can still pick up a table.
            if (Boolean.getBoolean("pritavan.bakedonly")) {
                if (calDiagnostics) {
                    Constants.LOG.info("fast terrain estimate: OFF (bakedonly -- no table for this combo, no per-world fit)");
                }
                return new FastCal(real, null, false, 0, null, null);
            }
            // Calibration pairs of {estimate, real} over land columns of a coarse lattice.
            List<double[]> pairs = new ArrayList<>();
            // Dump mode samples a full 17 × 17 grid; normal mode keeps at most 200 land columns
            // from 800 probes.
            int probes = dump ? 289 : calibrationSampleCount;
            int wanted = dump ? 289 : Math.min(calibrationSampleLimit, maxCalibrationPoints);
            List<int[]> points = new ArrayList<>();
            for (int n = 0; n < probes && points.size() < wanted; n++) {
                // Dump coordinates step by 128 from -1024 to 1024; n % 17 gives the x index and n
                // / 17 the z index.
                int x = dump ? 128 * (n % 17 - 8) : latticeStride * (n * 5 % 29 - 14);
                int z = dump ? 128 * (n / 17 - 8) : latticeStride * (n * 7 % 23 - 11);
                if (!biomeSource.m_203407_(QuartPos.m_175400_(x), seaQuart, QuartPos.m_175400_(z), climateSampler)
                        .m_203656_(BiomeTags.f_207603_)) {
                    points.add(new int[]{x, z});
                }
            }
            double[][] measured = new double[points.size()][];
            AtomicLong estimateNanos = new AtomicLong();
            AtomicLong realNanos = new AtomicLong();
            // Both samplers run in parallel per point, so the summed times are totals across
            // threads, used only as a ratio.
            LowResGrid.parallelFor(points.size(), index -> {
                int[] point = points.get(index);
                long t0 = System.nanoTime();
                double estimated = estimate.height(point[0], point[1]);
                long t1 = System.nanoTime();
                double actual = real.height(point[0], point[1]);
                estimateNanos.addAndGet(t1 - t0);
                realNanos.addAndGet(System.nanoTime() - t1);
                measured[index] = new double[]{estimated, actual};
            });
            Collections.addAll(pairs, measured);
            long estimateTime = estimateNanos.get();
            long realTime = realNanos.get();
            // No measured real time counts as a ratio of 1.0, which is above the 0.7 limit and
            // gives OFF.
            double costRatio = realTime > 0L ? (double) estimateTime / realTime : 1.0;
            if (costRatio > costRatioLimit) {
                if (calDiagnostics) {
                    Constants.LOG.debug("fast terrain estimate: OFF (estimate too costly: {}% of a real call)",
                            Math.round(costRatio * 100.0));
                }
                return saveCal(calFile, gradeWindowAbove, gradeWindowBelow, "OFF", null,
                        new FastCal(real, null, false, 0, null, null));
            }
            boolean cheap = costRatio <= cheapCostRatio;
            // Fewer than 100 land pairs are too few to fit bands; a cheap estimate still gets
            // HYBRID with no correction.
            if (pairs.size() < 100) {
                if (!cheap) {
                    if (calDiagnostics) {
                        Constants.LOG.debug("fast terrain estimate: OFF (few land points; estimate {}% of a real call, too costly for hybrid)",
                                Math.round(costRatio * 100.0));
                    }
                    return saveCal(calFile, gradeWindowAbove, gradeWindowBelow, "OFF", null,
                            new FastCal(real, null, false, 0, null, null));
                }
                if (calDiagnostics) {
                    Constants.LOG.debug("fast terrain estimate: HYBRID (only {} land calibration points found)",
                            pairs.size());
                }
                return saveCal(calFile, gradeWindowAbove, gradeWindowBelow, "HYBRID", null,
                        new FastCal(real, estimate, true, 0, null, null));
            }
            // Counts base pairs per estimate band, so top-up points go only to bands that already
            // exist but are sparse.
            Map<Integer, Integer> bandCounts = new HashMap<>();
            for (double[] pair : pairs) {
                bandCounts.merge((int) Math.floor(pair[0] / bandSpacing) * bandSpacing, 1, Integer::sum);
            }
            int basePairs = pairs.size();
            // Top up sparse bands with extra points whose estimate falls in them.
            int added = 0;
            // With 200 base pairs, extraWanted is min(300, 384 - 200) = 184.
            int extraWanted = dump ? extraPointLimit
                    : Math.max(0, Math.min(extraPointLimit, maxCalibrationPoints - pairs.size()));
            List<int[]> extraPoints = new ArrayList<>();
            List<Double> extraEstimates = new ArrayList<>();
            for (int n = 0; n < extraProbeLimit && added < extraWanted; n++) {
                // A different lattice (x index -15..15, z index -13..13) so top-up probes do not
                // just repeat the base columns.
                int x = latticeStride * (n * 11 % 31 - 15);
                int z = latticeStride * (n * 13 % 27 - 13);
                if (!biomeSource.m_203407_(QuartPos.m_175400_(x), seaQuart, QuartPos.m_175400_(z), climateSampler)
                        .m_203656_(BiomeTags.f_207603_)) {
                    double estimated = estimate.height(x, z);
                    Integer count = bandCounts.get((int) Math.floor(estimated / bandSpacing) * bandSpacing);
                    // A band absent from the base pairs gets no extra points, and one with 40 or
                    // more is full.
                    if (count != null && count < sparseBucketLimit) {
                        extraPoints.add(new int[]{x, z});
                        extraEstimates.add(estimated);
                        bandCounts.merge((int) Math.floor(estimated / bandSpacing) * bandSpacing, 1, Integer::sum);
                        added++;
                    }
                }
            }
            double[] extraReal = new double[extraPoints.size()];
            LowResGrid.parallelFor(extraPoints.size(), index -> {
                int[] point = extraPoints.get(index);
                extraReal[index] = real.height(point[0], point[1]);
            });
            for (int n = 0; n < extraPoints.size(); n++) {
                pairs.add(new double[]{extraEstimates.get(n), extraReal[n]});
            }
            // fitBands returns null when no band has enough points; the accuracy check then uses
            // the raw estimate.
            BandCorrection correction = fitBands(pairs, gradeWindowAbove, gradeWindowBelow);
            int within = 0;
            // Accuracy is counted over base pairs only, so the top-up points aimed at sparse bands
            // do not weigh the percent.
            for (int n = 0; n < basePairs; n++) {
                double[] pair = pairs.get(n);
                if (Math.abs((correction != null ? correction.correct(pair[0]) : pair[0]) - pair[1]) <= 2.0) {
                    within++;
                }
            }
            // Integer percent; basePairs is at least 100 here, so the division is never by zero.
            int percent = within * 100 / basePairs;
            if (dump) {
                Constants.LOG.debug("fastcal dump: n={} bands={} corrected within +/-{}: {}%  costRatio={}%",
                        pairs.size(), correction == null ? 0 : correction.centers().length, 2,
                        percent, Math.round(costRatio * 100.0));
            }
            if (correction != null && percent >= bandCorrectionMinPercent) {
                // An accurate correction is still held to HYBRID when any band within 24 blocks of
                // sea level is not flagged in its safe array.
                if (!routingBandsSafe(correction.centers(), correction.safe(), generator.m_6337_())) {
                    if (calDiagnostics) {
                        Constants.LOG.debug("fast terrain estimate: HYBRID (banded correction passed {}% but routing-critical bands unproven)",
                                percent);
                    }
                    return saveCal(calFile, gradeWindowAbove, gradeWindowBelow, "HYBRID", correction,
                            new FastCal(real, corrected(estimate, correction, 0.0), true, 0, null, null));
                }
                if (calDiagnostics) {
                    Constants.LOG.debug("fast terrain estimate: ON (banded correction, {} bands, {} grade-safe, {}% of {} points within +/-{})",
                            correction.centers().length, correction.safeCount(), percent, basePairs, 2);
                }
                return saveCal(calFile, gradeWindowAbove, gradeWindowBelow, "ON", correction,
                        new FastCal(corrected(estimate, correction, 1.0), corrected(estimate, correction, 0.0), false,
                                mode == 0 ? 2 : 1, correction, estimate));
            }
            // Accuracy failed, and an estimate costing more than half a real call is not worth
            // keeping even for HYBRID.
            if (!cheap) {
                if (calDiagnostics) {
                    Constants.LOG.debug("fast terrain estimate: OFF (banded correction {}% within +/-{} AND estimate {}% of a real call, too costly for hybrid)",
                            percent, 2, Math.round(costRatio * 100.0));
                }
                return saveCal(calFile, gradeWindowAbove, gradeWindowBelow, "OFF", null,
                        new FastCal(real, null, false, 0, null, null));
            }
            if (calDiagnostics) {
                Constants.LOG.debug("fast terrain estimate: HYBRID (banded correction {}% of {} points within +/-{}; estimate {}% of a real call)",
                        percent, basePairs, 2, Math.round(costRatio * 100.0));
            }
            // Without a fitted correction, HYBRID uses the raw estimate.
            TerrainSampler hybridEstimate = correction == null ? estimate : corrected(estimate, correction, 0.0);
            return saveCal(calFile, gradeWindowAbove, gradeWindowBelow, "HYBRID", correction,
                    new FastCal(real, hybridEstimate, true, 0, null, null));
        }
        // Reached for mode 2 or non-noise generators; this OFF result is not saved.
        return new FastCal(real, null, false, 0, null, null);
    }

    /**
     * With centers 40 and 56 and biases 2 and 4, an estimate of 44 is corrected to 44 - 2.5 =
     * 41.5; an offset of 1.0 then gives 40.5.
     */
    private static TerrainSampler corrected(TerrainSampler sampler, BandCorrection correction, double offset) {
        return (x, z) -> correction.correct(sampler.height(x, z)) - offset;
    }

    /**
     * Fits a per-band bias on the even-indexed pairs and validates each band on the
     * odd-indexed ones; a band is grade-safe when enough held-out points stay in the window.
     */
    private static BandCorrection fitBands(List<double[]> pairs, double windowAbove, double windowBelow) {
        TreeMap<Integer, List<double[]>> bands = new TreeMap<>();
        // Even-indexed pairs fit the biases and odd-indexed pairs validate them, so each band is
        // judged on points it was not fitted to.
        for (int n = 0; n < pairs.size(); n += 2) {
            double[] pair = pairs.get(n);
            bands.computeIfAbsent((int) Math.floor(pair[0] / bandSpacing) * bandSpacing, key -> new ArrayList<>())
                    .add(pair);
        }
        List<Double> centers = new ArrayList<>();
        List<Double> biases = new ArrayList<>();
        for (Map.Entry<Integer, List<double[]>> band : bands.entrySet()) {
            if (band.getValue().size() < minBandPoints) {
                continue;
            }
            List<Double> residuals = new ArrayList<>();
            for (double[] pair : band.getValue()) {
                residuals.add(pair[0] - pair[1]);
            }
            Collections.sort(residuals);
            // The residual is estimate minus real; for an even count this takes the upper of the
            // two middle values.
            double median = residuals.get(residuals.size() / 2);
            double shift = 0.0;
            // Tries shifts of 0, 1 and 2 blocks and keeps the first that puts at least 95% of the
            // non-outlier residuals in the window; if none does, the shift stays 0.
            for (double trial = 0.0; trial <= 2.0; trial += 1.0) {
                int counted = 0;
                int outside = 0;
                for (Double residual : residuals) {
                    // The extra 1.0 matches the one-block offset that corrected(..., 1.0)
                    // subtracts for ground heights.
                    double miss = residual - median - trial - 1.0;
                    if (miss >= outlierLimit) {
                        continue;
                    }
                    counted++;
                    if (miss > windowAbove || miss < -windowBelow) {
                        outside++;
                    }
                }
                // With 40 counted residuals, at most 2 may fall outside the window.
                if (counted > 0 && outside <= counted * (1.0 - unusedEstimateRatio)) {
                    shift = trial;
                    break;
                }
            }
            // Bands are keyed by their lower edge, so the center is 8 blocks above it.
            centers.add(band.getKey() + 8.0);
            biases.add(median + shift);
        }
        if (centers.isEmpty()) {
            return null;
        }
        double[] centerArray = centers.stream().mapToDouble(Double::doubleValue).toArray();
        double[] biasArray = biases.stream().mapToDouble(Double::doubleValue).toArray();
        BandCorrection fitted = new BandCorrection(centerArray, biasArray, new boolean[centerArray.length]);
        int[] counts = new int[centerArray.length];
        int[] misses = new int[centerArray.length];
        // Held-out pairs are scored with the fitted bias, minus the same one block, against the
        // real height.
        for (int n = 1; n < pairs.size(); n += 2) {
            double[] pair = pairs.get(n);
            // A pair counts only when its band's exact center is among the fitted centers; pairs
            // from dropped bands are ignored.
            int band = Arrays.binarySearch(centerArray, Math.floor(pair[0] / bandSpacing) * bandSpacing + 8.0);
            if (band >= 0) {
                double miss = fitted.correct(pair[0]) - 1.0 - pair[1];
                if (!(miss >= outlierLimit)) {
                    counts[band]++;
                    if (miss > windowAbove || miss < -windowBelow) {
                        misses[band]++;
                    }
                }
            }
        }
        boolean[] safe = new boolean[centerArray.length];
        for (int n = 0; n < centerArray.length; n++) {
            // A band is flagged only with at least 20 held-out samples and no more than 5% of them
            // missing the window.
            safe[n] = counts[n] >= minBandSamples && misses[n] <= counts[n] * (1.0 - unusedEstimateRatio);
        }
        return new BandCorrection(centerArray, biasArray, safe);
    }

    /** True when every band within 24 blocks of sea level is grade-safe. */
    private static boolean routingBandsSafe(double[] centers, boolean[] safe, int seaLevel) {
        // With sea level 63, every band centered from 39 to 87 must be flagged; with no band in
        // that range the check passes.
        for (int n = 0; n < safe.length; n++) {
            if (centers[n] >= seaLevel - 24 && centers[n] <= seaLevel + 24 && !safe[n]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a header of verdict and the two window values, then one center,bias,flag line per
     * band, flag written as 1 or 0; loadCal reads this layout back.
     */
    private static FastCal saveCal(Path calFile, double windowAbove, double windowBelow, String verdict,
            BandCorrection correction, FastCal cal) {
        if (calFile != null) {
            try {
                StringBuilder text = new StringBuilder(verdict).append(' ').append(windowAbove).append(' ')
                        .append(windowBelow).append('\n');
                if (correction != null) {
                    for (int n = 0; n < correction.centers().length; n++) {
                        text.append(correction.centers()[n]).append(',').append(correction.bias()[n]).append(',')
                                .append(correction.safe()[n] ? 1 : 0).append('\n');
                    }
                }
                // Overwrites any earlier file; a write failure is only logged when diagnostics are
                // on.
                Files.writeString(calFile, text.toString());
            } catch (IOException e) {
                if (calDiagnostics) {
                    Constants.LOG.debug("fast terrain calibration save failed: {}", e.toString());
                }
            }
        }
        // The given result is returned whether or not the save worked.
        return cal;
    }

    /** Reads a persisted verdict; null when absent, unreadable or made for another grade window. */
    private static FastCal loadCal(Path calFile, TerrainSampler real, TerrainSampler estimate, int mode,
            double windowAbove, double windowBelow, int seaLevel) {
        try {
            if (!Files.isRegularFile(calFile)) {
                return null;
            }
            List<String> lines = Files.readAllLines(calFile);
            if (lines.isEmpty()) {
                return null;
            }
            String[] header = lines.get(0).trim().split(" ");
            String verdict = header[0];
            // A file made for a different grade window, off by more than 1e-9, is ignored so the
            // caller recalibrates.
            if (header.length < 3 || Math.abs(Double.parseDouble(header[1]) - windowAbove) > 1e-09
                    || Math.abs(Double.parseDouble(header[2]) - windowBelow) > 1e-09) {
                return null;
            }
            List<Double> centers = new ArrayList<>();
            List<Double> biases = new ArrayList<>();
            List<Boolean> safeFlags = new ArrayList<>();
            // Blank lines are skipped; a row with fewer than three fields throws and is caught
            // below as an unreadable file.
            for (int n = 1; n < lines.size(); n++) {
                String line = lines.get(n).trim();
                if (!line.isEmpty()) {
                    String[] fields = line.split(",");
                    centers.add(Double.parseDouble(fields[0]));
                    biases.add(Double.parseDouble(fields[1]));
                    safeFlags.add("1".equals(fields[2]));
                }
            }
            BandCorrection correction;
            if (centers.isEmpty()) {
                correction = null;
            } else {
                boolean[] safe = new boolean[safeFlags.size()];
                for (int n = 0; n < safe.length; n++) {
                    safe[n] = safeFlags.get(n);
                }
                correction = new BandCorrection(centers.stream().mapToDouble(Double::doubleValue).toArray(),
                        biases.stream().mapToDouble(Double::doubleValue).toArray(), safe);
            }
            // OFF and HYBRID do not need bands; HYBRID without bands uses the raw estimate.
            switch (verdict) {
                case "OFF":
                    if (calDiagnostics) {
                        Constants.LOG.debug("fast terrain estimate: OFF (persisted calibration)");
                    }
                    return new FastCal(real, null, false, 0, null, null);
                case "HYBRID":
                    if (calDiagnostics) {
                        Constants.LOG.debug("fast terrain estimate: HYBRID (persisted calibration)");
                    }
                    return new FastCal(real, correction == null ? estimate : corrected(estimate, correction, 0.0), true, 0,
                            null, null);
                case "ON":
                    // An ON verdict with no band rows cannot be rebuilt, so the caller
                    // recalibrates.
                    if (correction == null) {
                        return null;
                    }
                    // A saved ON whose bands near sea level are not all flagged is downgraded to
                    // HYBRID.
                    if (!routingBandsSafe(correction.centers(), correction.safe(), seaLevel)) {
                        if (calDiagnostics) {
                            Constants.LOG.debug("fast terrain estimate: HYBRID (persisted ON calibration; routing-critical bands unproven)");
                        }
                        return new FastCal(real, corrected(estimate, correction, 0.0), true, 0, null, null);
                    }
                    if (calDiagnostics) {
                        Constants.LOG.debug("fast terrain estimate: ON (persisted calibration, {} bands, {} grade-safe, mode {})",
                                correction.centers().length, correction.safeCount(), mode);
                    }
                    // Rebuilt like a fresh ON, with grade policy 2 for mode 0 and 1 otherwise, but
                    // not marked as baked.
                    return new FastCal(corrected(estimate, correction, 1.0), corrected(estimate, correction, 0.0), false,
                            mode == 0 ? 2 : 1, correction, estimate);
                default:
                    return null;
            }
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /**
     * For callers that must not trigger the expensive engine build.
     */
    public static RiverEngine engineIfPresent(ServerLevel level) {
        synchronized (engines) { return engines.get(level); } // no create-on-miss
    }

    /** The level's engine, created on first use. */
    public static RiverEngine engine(WorldGenLevel level) {
        ServerLevel server = level.m_6018_();
        // The whole check-and-build runs under the map's lock, so two threads asking for one level
        // cannot build two engines.
        synchronized (engines) {
            final var existing = engines.get(server);
            if (existing != null) {
                // Calls for the level keyed Level.f_46428_ republish its engine, registries and
                // level even when the engine already exists.
                if (server.m_46472_().equals(Level.f_46428_)) {
                    activeEngine = existing;
                    activeRegistryAccess = server.m_9598_();
                    activeLevel = server;
                }
                return existing;
            }
            final var generator = server.m_7726_().m_8481_();
            final var randomState = server.m_7726_().m_214994_();
            final long seed = level.m_7328_();
            final BiomeSource biomeSource = generator.m_62218_();
            final var climateSampler = randomState.m_224579_();
            // The vanilla sampler is the generator's height for the OCEAN_FLOOR_WG heightmap; it
            // stays available through groundHeightReal whatever sampler is chosen.
            TerrainSampler vanilla =
                (x, z) -> generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, server, randomState);
            // The graded sampler, form or vanilla, is the one calibration treats as the real
            // height.
            TerrainSampler sampler = gradedSampler(vanilla, generator, randomState, server, seed);
            // Outlet biome filter: each entry of the configured list is a "#tag" or a bare biome id.
            final List<TagKey<Biome>> outletTags = new ArrayList<>();
            final Set<ResourceLocation> outletIds = new HashSet<>();
            // For example "#a:b, c:d" adds the tag a:b and the biome id c:d; empty entries are
            // skipped.
            for (String entry : Services.PLATFORM.outletBiomes().split(",")) {
                String trimmed = entry.trim();
                if (!trimmed.isEmpty()) {
                    boolean isTag = trimmed.charAt(0) == '#';
                    ResourceLocation id = ResourceLocation.m_135820_(isTag ? trimmed.substring(1) : trimmed);
                    // An entry that does not parse as a resource location is logged and dropped;
                    // the rest still apply.
                    if (id == null) {
                        Constants.LOG.warn("Streams Reflowing: ignoring unreadable outlet biome entry '{}'.", trimmed);
                    } else if (isTag) {
                        outletTags.add(TagKey.m_203882_(Registries.f_256952_, id));
                    } else {
                        outletIds.add(id);
                    }
                }
            }
            // With no tags and no ids, outletBiomeOk admits every outlet.
            final boolean outletFiltered = !outletTags.isEmpty() || !outletIds.isEmpty();
            final boolean skipOcean = Services.PLATFORM.fastOceanSkip();
            // The pritavan.nortfheights property turns off the RTFBridge handle, leaving the
            // generator's own heights and biomes.
            final var rtfHandle = !Boolean.getBoolean("pritavan.nortfheights")
                ? RTFBridge.handleFor(randomState) : null;
            // pritavan.noshareoceancache replaces the shared classifier with a per-call biome
            // lookup at sea-level height that returns 2 for biomes in BiomeTags.f_207603_ and 0
            // otherwise.
            final var biomeClass = Boolean.getBoolean("pritavan.noshareoceancache")
                ? (RiverFlowField.BiomeClass) (x, z) ->
                    (biomeSource.m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(generator.m_6337_()),
                            QuartPos.m_175400_(z), climateSampler).m_203656_(BiomeTags.f_207603_) ? 2 : 0)
                : RiverFlowFields.classifierFor(server);
            final int seaQuart = QuartPos.m_175400_(generator.m_6337_());
            final int seaLevel = generator.m_6337_();
            // Installs a biome lookup for StreamBiomeBridge that uses this level's biome source
            // and climate sampler.
            StreamBiomeBridge.landProbe =
                (x, y, z) -> biomeSource.m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(y),
                    QuartPos.m_175400_(z), climateSampler);
            // Calibration is given the graded sampler as the real height, so a form sampler is
            // what the estimate is fitted against.
            final var chosen = chooseFastCal(generator, randomState, biomeSource, climateSampler, seaQuart, sampler, server);
            // Below grade policy 1 the grid keeps exact sampling unless hybrid grids are forced on.
            final var grade = chosen.gradePolicy() < 1 && !Boolean.getBoolean("pritavan.hybridgrid")
                ? new FastCal(sampler, null, false, 0, null, null) : chosen;
            Constants.LOG.info("Streams Reflowing: {} builds from y={} to y={}, sea level {}, terrain accuracy {}.",
                server.m_46472_().m_135782_(), server.m_141937_(), server.m_151558_(), generator.m_6337_(),
                Services.PLATFORM.terrainAccuracyPreset());
            // Policy 1 or 2 means the estimate can answer ground heights; otherwise the log
            // distinguishes grid-only use from none.
            if (grade.gradePolicy() >= 1) {
                Constants.LOG.info("Streams Reflowing: fast terrain mode ENABLED for {}.",
                    server.m_46472_().m_135782_());
            } else if (grade.hybridGrid()) {
                Constants.LOG.info("Streams Reflowing: fast terrain mode PARTIALLY enabled for {}.",
                    server.m_46472_().m_135782_());
            } else {
                Constants.LOG.info("Streams Reflowing: fast terrain mode OFF for {}.",
                    server.m_46472_().m_135782_());
            }
            // The grade fields are unpacked into finals the anonymous sampler below captures; land
            // and landBatch are the same sampler.
            final TerrainSampler land = grade.land();
            final TerrainSampler landBatch = land;
            final TerrainSampler estimator = grade.estimator();
            final boolean hybridGrid = grade.hybridGrid();
            final int gradePolicy = grade.gradePolicy();
            final BandCorrection corr = grade.corr();
            final TerrainSampler rawEst = grade.rawEst();
            final boolean baked = grade.baked();
            // Only noise-based generators expose a density for openAt; others fall back to
            // comparing y with the column height.
            final DensityFunction openDensity =
                (generator instanceof NoiseBasedChunkGenerator) ? randomState.m_224578_().f_209390_() : null;
            // One sampler object answers every terrain and biome query the engine makes, applying
            // the ocean shortcut, the RTFBridge handle and the grade policy.
            final TerrainSampler samples = new TerrainSampler() {
                @Override public boolean outletBiomeOk(final int x, final int y, final int z) {
                    if (!outletFiltered) return true; // empty list = no filter, admit any outlet
                    final var biomeHolder = biomeSource.m_203407_(
                        QuartPos.m_175400_(x), QuartPos.m_175400_(y), QuartPos.m_175400_(z), climateSampler);
                    for (var tag : outletTags) {
                        if (biomeHolder.m_203656_(tag)) return true;
                    }
                    // Ids are checked only after no tag matched; a holder with no key never
                    // matches an id.
                    return !outletIds.isEmpty()
                        && biomeHolder.m_203543_().map(key -> outletIds.contains(key.m_135782_())).orElse(false);
                }
                @Override public int waterBiomeClass(final int x, final int z) {
                    // A river reported by the RTFBridge handle is class 1 before the biome
                    // classifier is asked.
                    if (rtfHandle != null && rtfHandle.river(x, z)) return 1;
                    return biomeClass.classify(x, z);
                }
                @Override public int waterBiomeClassAt(final int x, final int y, final int z) {
                    // With the handle present the y coordinate is ignored and the column answer is
                    // used.
                    if (rtfHandle != null) return waterBiomeClass(x, z);
                    final var holder = biomeSource.m_203407_(
                        QuartPos.m_175400_(x), QuartPos.m_175400_(y), QuartPos.m_175400_(z), climateSampler);
                    // Classes: 2 for biomes in BiomeTags.f_207603_, 1 for BiomeTags.f_207605_ or
                    // either of the two named biomes, 0 otherwise.
                    if (holder.m_203656_(BiomeTags.f_207603_)) return 2;
                    return holder.m_203656_(BiomeTags.f_207605_)
                        || holder.m_203565_(Biomes.f_48208_)
                        || holder.m_203565_(Biomes.f_48212_) ? 1 : 0;
                }
                @Override public double riverSurface(final int x, final int z) {
                    // NaN signals no known river surface when there is no handle.
                    return rtfHandle != null ? rtfHandle.riverSurface(x, z) : Double.NaN;
                }
                @Override public double height(final int x, final int z) {
                    // With the ocean skip on, class-2 columns get -1000.0 without sampling; the
                    // same value is given to the cache below.
                    if (skipOcean && biomeClass.classify(x, z) == 2) return -1000.0;
                    if (rtfHandle != null) return rtfHandle.height(x, z);
                    return land.height(x, z);
                }
                // Batching is offered only if the underlying land sampler supports it.
                @Override public boolean batchCapable() {
                    return landBatch.batchCapable();
                }
                @Override public void heightsBatch(final int[] xs, final int[] zs,
                                                   final double[] out, final int count) {
                    // Answer open ocean directly, then forward the remaining columns as one batch.
                    final int[] outX = new int[count], outZ = new int[count], outIdx = new int[count];
                    // Ocean columns are filled in place and the rest compacted: with four columns
                    // where only index 1 is ocean, three are forwarded and outIdx {0, 2, 3} maps
                    // the results back.
                    int k = 0;
                    for (int i = 0; i < count; i++) {
                        if (skipOcean && biomeClass.classify(xs[i], zs[i]) == 2) {
                            out[i] = -1000.0;
                        } else {
                            outX[k] = xs[i]; outZ[k] = zs[i]; outIdx[k] = i; k++;
                        }
                    }
                    if (k == 0) return;
                    final double[] fwd = new double[k];
                    // A land sampler without batch support is asked column by column.
                    if (landBatch.batchCapable()) {
                        landBatch.heightsBatch(outX, outZ, fwd, k);
                    } else {
                        for (int i = 0; i < k; i++) fwd[i] = land.height(outX[i], outZ[i]);
                    }
                    for (int i = 0; i < k; i++) out[outIdx[i]] = fwd[i];
                }
                @Override public double groundHeight(final int x, final int z) {
                    // Policy 2 trusts the estimate everywhere: height() returns the corrected
                    // estimate minus one block, unless the handle or ocean skip answers first.
                    if (gradePolicy == 2) return height(x, z);
                    if (gradePolicy == 1) {
                        // Policy 1 uses the corrected estimate, one block lower, only where both
                        // bands around the raw estimate are flagged in the safe array; elsewhere
                        // it samples exactly.
                        final double raw = rawEst.height(x, z);
                        return corr.gradeSafe(raw) ? corr.correct(raw) - 1.0 : (skipOcean && biomeClass.classify(x, z) == 2) ? -1000.0 : sampler.height(x, z);
                    }
                    // Policy 0 always samples exactly, apart from the ocean shortcut.
                    return (skipOcean && biomeClass.classify(x, z) == 2) ? -1000.0 : sampler.height(x, z);
                }
                @Override public void groundHeightsBatch(final int[] xs, final int[] zs,
                                                         final double[] out, final int count) {
                    // Only policy 0 batches; the other policies decide per column whether the estimate may be used.
                    if (gradePolicy == 0 && landBatch.batchCapable()) {
                        final int[] outX = new int[count], outZ = new int[count], outIdx = new int[count];
                        int k = 0;
                        for (int i = 0; i < count; i++) {
                            if (skipOcean && biomeClass.classify(xs[i], zs[i]) == 2) {
                                out[i] = -1000.0;
                            } else {
                                outX[k] = xs[i]; outZ[k] = zs[i]; outIdx[k] = i; k++;
                            }
                        }
                        if (k == 0) return;
                        final double[] fwd = new double[k];
                        landBatch.heightsBatch(outX, outZ, fwd, k);
                        for (int i = 0; i < k; i++) out[outIdx[i]] = fwd[i];
                        return;
                    }
                    // The other policies, or a land sampler without batch support, go column by
                    // column through groundHeight.
                    for (int i = 0; i < count; i++) out[i] = groundHeight(xs[i], zs[i]);
                }
                @Override public double groundHeightExact(final int x, final int z) {
                    // Bypasses the estimate whatever the grade policy, keeping only the ocean
                    // shortcut.
                    return (skipOcean && biomeClass.classify(x, z) == 2) ? -1000.0 : sampler.height(x, z);
                }
                @Override public boolean bakedCalibration() { return baked; }
                // True with either the RTFBridge handle or a calibrated estimator.
                @Override public boolean hasEstimate() { return rtfHandle != null || estimator != null; }
                @Override public boolean useHybridGridFill() { return hybridGrid; }
                @Override public double estimate(final int x, final int z) {
                    // A calibrated estimator wins; then the handle; else the ordinary height.
                    if (estimator != null) return estimator.height(x, z);
                    return rtfHandle != null ? rtfHandle.height(x, z) : height(x, z);
                }
                @Override public double groundHeightReal(final int x, final int z) {
                    return vanilla.height(x, z); // unmodified generator height
                }
                @Override public double surfaceHeightReal(final int x, final int z) {
                    return generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, server, randomState);
                }
                @Override public double surfaceHeight(final int x, final int z) {
                    // Class 2 always reports sea level here, whether or not the ocean skip is on.
                    if (biomeClass.classify(x, z) == 2) return seaLevel;
                    return generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, server, randomState);
                }
                @Override public boolean openAt(final int x, final int y, final int z) {
                    // Open means the density at the point is at or below the solid threshold, the
                    // same test columnHeight uses.
                    if (openDensity == null) return y > height(x, z);
                    return openDensity.m_207386_(
                        new DensityFunction.SinglePointContext(x, y, z)) <= solidDensityThreshold;
                }
            };

            // The engine sees only this cache in front of the combined sampler, sized by the
            // pritavan.samplecache property.
            final CachingTerrainSampler cachingSampler = new CachingTerrainSampler(samples, sampleCacheSize, -1000.0);
            // Wetness and cohesion both come from the biome at the point, through the platform and
            // the carver respectively.
            final WetnessSampler wetnessSampler = new WetnessSampler() {
                @Override public double wetness(final int x, final int y, final int z) {
                    final Holder<Biome> biomeHolder = biomeSource.m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(y),
                        QuartPos.m_175400_(z), climateSampler);
                    return Services.PLATFORM.biomeWetness(biomeHolder);
                }
                @Override public double cohesion(final int x, final int y, final int z) {
                    final Holder<Biome> biomeHolder = biomeSource.m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(y),
                        QuartPos.m_175400_(z), climateSampler);
                    return RiverCarverFeature.bankCohesion(server, biomeHolder);
                }
            };
            // The spacing also turns the minimum stream length into grid nodes: 200 blocks at
            // spacing 64 gives 3, 40 gives 0 and is raised to 1, and 0 stays 0.
            final var gridSpacing = Services.PLATFORM.gridSpacing();
            // Minimum stream length in grid nodes; at least one when any minimum is configured.
            final int minSeaChain = Services.PLATFORM.minStreamLength() / gridSpacing == 0 && Services.PLATFORM.minStreamLength() > 0
                ? 1
                : Services.PLATFORM.minStreamLength() / gridSpacing;
            // The engine is configured from platform settings, with sea level taken from the
            // generator and the fixed accumulation floor above.
            final var engine = new RiverEngine(seed,
                StreamsConfig.defaults(gridSpacing, Services.PLATFORM.widthScale(), Services.PLATFORM.plateScale(), Services.PLATFORM.terrainSampleSpacing(), Services.PLATFORM.valleySnapRadius())
                    .withSeaLevel(generator.m_6337_()).withMinRiverAccumulation(riverAccumulationFloor)
                    .withWetnessMultiplier(Services.PLATFORM.wetnessMultiplier())
                    .withWetnessDryFloor(Services.PLATFORM.wetnessDryFloor())
                    .withLakeArea(Services.PLATFORM.generateLakes() ? Services.PLATFORM.lakeMinArea() : Double.POSITIVE_INFINITY, Services.PLATFORM.lakeMaxArea())
                    .withMinSeaChainNodes(minSeaChain).withMinLengthScope(Services.PLATFORM.minLengthScope())
                    .withOutletBiomes(Services.PLATFORM.outletBiomes())
                    .withConnect(Services.PLATFORM.connectNearbyWater(), Services.PLATFORM.connectRadius())
                    .withSinkRooted(Services.PLATFORM.sinkRooted())
                    .withGrowDensity(Services.PLATFORM.growDensity())
                    .withConfineToBanks(Services.PLATFORM.confineToBanks())
                    .withContainmentBerm(Services.PLATFORM.containmentBerm())
                    .withAppearance(Services.PLATFORM.meanderStrength(), Services.PLATFORM.baseWidth(),
                        Services.PLATFORM.maxWidth(), Services.PLATFORM.streamDepth())
                    .withBankNoise(Services.PLATFORM.bankNoise())
                    .withHydraulics(new HydraulicGeometry(
                        Services.PLATFORM.widthFollowsSlope(), Services.PLATFORM.widthFollowsClimate(), Services.PLATFORM.widthVariation(),
                        Services.PLATFORM.depthFollowsTerrain(), Services.PLATFORM.bendAsymmetry(),
                        Services.PLATFORM.channelBars(), Services.PLATFORM.deltaMouths())),
                cachingSampler, wetnessSampler);
            // Optional benchmark of 1000 random columns per pass, two passes, comparing the
            // calibrated estimator, the generator height and the classifier.
            if (System.getProperty("pritavan.benchcalls") != null) {
                // Times the estimator, the generator's base height and the biome classifier, cold then warm.
                final var cls = RiverFlowFields.classifierFor(server);
                final var estCal = chosen.estimator();
                // A fixed seed makes both runs and both passes use the same column sequence;
                // coordinates fall in -4096..4095.
                final var rng = new Random(20260810L);
                final int N = 1000;
                final int[] bx = new int[N], bz = new int[N];
                // Every result is summed into sink and logged, so the timed calls' results are
                // consumed.
                double sink = 0;
                for (int pass = 1; pass <= 2; pass++) {
                    for (int i = 0; i < N; i++) { bx[i] = rng.nextInt(8192) - 4096; bz[i] = rng.nextInt(8192) - 4096; }
                    final long t0 = System.nanoTime();
                    if (estCal != null) { for (int i = 0; i < N; i++) sink += estCal.height(bx[i], bz[i]); }
                    final long t1 = System.nanoTime();
                    for (int i = 0; i < N; i++) sink += generator.m_214096_(bx[i], bz[i],
                        Heightmap.Types.OCEAN_FLOOR_WG, server, randomState);
                    final long t2 = System.nanoTime();
                    for (int i = 0; i < N; i++) sink += cls.classify(bx[i], bz[i]);
                    final long t3 = System.nanoTime();
                    Constants.LOG.info(
                        "[SR-BENCH] pass {} ({}), {} calls each: IR estimate {} | getBaseHeight {} ms ({} us/call) | biome classify {} ms ({} us/call) [sink {}]",
                        pass, pass == 1 ? "cold" : "warm", N,
                        estCal != null ? String.format(Locale.ROOT, "%.1f ms (%.2f us/call)", (t1 - t0) / 1e6, (t1 - t0) / 1e3 / N) : "n/a (no calibrated evaluator for this router)",
                        String.format(Locale.ROOT, "%.1f", (t2 - t1) / 1e6), String.format(Locale.ROOT, "%.2f", (t2 - t1) / 1e3 / N),
                        String.format(Locale.ROOT, "%.1f", (t3 - t2) / 1e6), String.format(Locale.ROOT, "%.2f", (t3 - t2) / 1e3 / N),
                        (long) sink);
                }
            }
            engine.setBuildListener((region, samplesReal, samplesOcean, seconds, segments) -> {
                final int total = samplesReal + samplesOcean;
                // With 300 real and 100 ocean-skipped samples, 100 * 100 / 400 = 25%; zero samples
                // report 0%.
                final int oceanPercent = total > 0 ? samplesOcean * 100 / total : 0;
                Constants.LOG.debug("Built river region {} @ gridSpacing {}: {} samples ({} real, {} ocean-skipped = {}%), {} segments, {} ms, sample-cache {}% hits",
                    region, gridSpacing, total, samplesReal, samplesOcean, oceanPercent, segments,
                    String.format("%.1f", seconds), cachingSampler.hitPercent());
            });
            // Per-world network store; a failure here must not break the level's load.
            try {
                final var dim = server.m_46472_().m_135782_().toString()
                    .replace(':', '_').replace('/', '_');
                final var dir = server.m_7654_().m_129843_(LevelResource.f_78182_)
                    .resolve("pritavan").resolve(dim);
                // The store receives the seed and the engine config.
                final var store = new FileNetworkStore(dir, seed, engine.config());
                engine.setNetworkStore(store);
                // Flow fields, the water probe, the deep-channel probe and the raw flow tiles are
                // set up only for the level keyed Level.f_46428_.
                if (server.m_46472_().equals(Level.f_46428_)) {
                    RiverFlowFields.initStore(dir, store.fingerprint());
                    final int probeLevel = generator.m_6337_();
                    // A column counts as water when its cached height is at least 1.5 blocks below
                    // sea level.
                    RiverFlowFields.setWaterProbe((x, z) -> cachingSampler.height(x, z) <= probeLevel - 1.5);
                    if (generator instanceof NoiseBasedChunkGenerator) {
                        final DensityFunction densityDeep = randomState.m_224578_().f_209391_();
                        // 18 bits index the memo, 262144 slots; the hash shift of 46 below keeps
                        // the top 64 - 46 = 18 bits to match.
                        final int memoShift = 18;
                        // Density memo: one [key, densityBits] slot per hashed column, written whole.
                        final var deepMemo = new AtomicReferenceArray<long[]>(1 << memoShift);
                        // Answers whether a column near sea level lies in a deep channel, from the
                        // density one block below sea level.
                        RiverFlowFields.setDeepChannelProbe(new RiverFlowField.DeepChannelProbe() {
                            @Override public boolean channelAt(final int x, final int z) {
                                return densityAt(x, z) < 0.0;
                            }
                            @Override public double densityAt(final int x, final int z) {
                                // Columns whose height is below sea level + 1 never read density
                                // and report positive infinity, so channelAt is false there.
                                if (cachingSampler.height(x, z) < probeLevel + 1)
                                    return Double.POSITIVE_INFINITY;
                                // x fills the high 32 bits and z the low 32, so distinct columns
                                // give distinct keys.
                                final long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
                                final int slot = (int) (Hashing.mix(key) >>> 46);
                                final long[] hit = deepMemo.get(slot);
                                // A slot holds one column; a different key in it is simply
                                // overwritten on miss.
                                if (hit != null && hit[0] == key) {
                                    RiverFlowFields.DEEP_DENSITY_MEMO.increment();
                                    return Double.longBitsToDouble(hit[1]);
                                }
                                final double v = densityDeep.m_207386_(
                                    new DensityFunction.SinglePointContext(x, probeLevel - 1, z));
                                RiverFlowFields.DEEP_DENSITY_COMPUTED.increment();
                                // Key and value travel in one array set atomically, so a reader
                                // never pairs one column's key with another's value.
                                deepMemo.set(slot, new long[] { key, Double.doubleToRawLongBits(v) });
                                return v;
                            }
                            @Override public int verdictAt(final int x, final int z) {
                                if (cachingSampler.height(x, z) < probeLevel + 1)
                                    return 1;
                                // 1 for columns below sea level + 1, 0 for negative density, 2
                                // otherwise.
                                return densityAt(x, z) < 0.0 ? 0 : 2;
                            }
                            @Override public int floorClass(final int x, final int z) {
                                final double h = cachingSampler.height(x, z);
                                // With sea level 63: height 64 gives 0, height 60 gives 1, height
                                // 50 gives 2.
                                return h >= probeLevel + 1 ? 0 : (h >= probeLevel - 6 ? 1 : 2);
                            }
                        });
                    } else {
                        // Non-noise generators get no deep-channel probe.
                        RiverFlowFields.setDeepChannelProbe(null);
                    }
                    RawFlowTileStore.initStore(dir, store.fingerprint());
                }
            } catch (final RuntimeException persistEx) {
                // The level still loads; the engine then runs without a network store this
                // session.
                Constants.LOG.warn("River network cache unavailable; networks won't persist this session ({})", persistEx.toString());
            }
            // Persisted estimate-cost verdict: read it back, and let the engine record a new one.
            try {
                // The estimate-cost verdict matters only when some estimate is in use: a baked
                // table, policy 1 or 2, or hybrid grid fill.
                if (baked || gradePolicy >= 1 || hybridGrid) {
                    final var dim = server.m_46472_().m_135782_().toString()
                        .replace(':', '_').replace('/', '_');
                    final var dir = server.m_7654_().m_129843_(LevelResource.f_78182_)
                        .resolve("pritavan").resolve(dim);
                    final var calFile = dir.resolve(FAST_CAL_FILE_NAME);
                    final var costFile = dir.resolve("estcost.flag");
                    final double fastGateAbove = Services.PLATFORM.gradeWindowAbove();
                    final double fastGateBelow = Services.PLATFORM.gradeWindowBelow();
                    try {
                        // ON sets verdict 1 and OFF sets 2; anything else, or an unreadable file,
                        // leaves the engine's default.
                        if (Files.isRegularFile(costFile)) {
                            final var v = Files.readString(costFile).trim();
                            if (v.startsWith("ON")) engine.setEstCostVerdict(1);
                            else if (v.startsWith("OFF")) engine.setEstCostVerdict(2);
                        }
                    } catch (final IOException ignored) {}
                    engine.setEstCostPersist(v -> {
                        try {
                            // Verdict 2 writes OFF and any other value writes ON; an OFF also
                            // overwrites the calibration file with an OFF header for the current
                            // window, so the next load is OFF without recalibrating.
                            Files.writeString(costFile, v == 2 ? "OFF\n" : "ON\n");
                            // An OFF verdict also turns the persisted calibration off.
                            if (v == 2) Files.writeString(calFile, "OFF " + fastGateAbove + " " + fastGateBelow + "\n");
                        } catch (final IOException ignored) {
                        }
                    });
                }
            } catch (final RuntimeException calEx) {
            }
            // The engine is registered only after all hooks are attached, so no other caller gets
            // a half-configured engine.
            engine.setStreamsEnabled(Services.PLATFORM.generateStreams());
            engines.put(server, engine);
            ChunkStallWatch.start(server.m_7654_());
            if (server.m_46472_().equals(Level.f_46428_)) {
                activeEngine = engine;
                activeRegistryAccess = server.m_9598_();
                activeLevel = server;
                // The first engine for the level keyed Level.f_46428_ is published and the world
                // origin is warmed.
                StreamPrefetcher.warmWorldOrigin(engine);
            }
            return engine;
        }
    }

    /**
     * Null until that level's engine exists, and again after unloadLevel or clearActive.
     */
    public static RiverEngine active() {
        return activeEngine;
    }

    /**
     * Returns true when a feature with a listed pad would reach stream corridor or lake near the
     * given point; unlisted features are never blocked.
     */
    public static boolean wideFeatureBlocked(RiverEngine engine, Feature<?> feature, int x, int z) {
        Integer pad = featurePadCache.get(feature);
        if (pad == null) {
            ResourceLocation id = BuiltInRegistries.f_256810_.m_7981_(feature);
            // Unregistered features, and registered ones not in the pad map, cache 0.
            pad = id == null ? 0 : wideFeaturePads.getOrDefault(id.toString(), 0);
            featurePadCache.put(feature, pad);
        }
        if (pad == 0) {
            return false;
        }
        int reach = pad;
        // Corridors are checked in a square of half-width pad around the point; lakes near the
        // chunk position 8 blocks down both axes, with the same reach.
        return engine.corridorTouchesBox(x - reach, z - reach, x + reach, z + reach)
                || engine.lakeNearChunk(x - 8, z - 8, reach);
    }

    public static boolean structurePromisedAt(String structure, int chunkX, int chunkZ) {
        ServerLevel level = activeLevel;
        // No published level means no promise can be found.
        boolean promised = level != null && StructurePromises.promised(level, structure, chunkX, chunkZ);
        if (promised) {
            logStructure("EXEMPT " + structure + " at chunk " + chunkX + "," + chunkZ
                    + " -- a search already told a player it is here, so the water gives way");
        }
        return promised;
    }

    /**
     * Returns null until the registries are published, and for structures without an id.
     */
    public static String structureId(Structure structure) {
        RegistryAccess registries = activeRegistryAccess;
        if (registries == null) {
            return null;
        }
        Registry<Structure> registry = registries.m_6632_(Registries.f_256944_).orElse(null);
        if (registry == null) {
            return null;
        }
        ResourceLocation id = registry.m_7981_(structure);
        return id == null ? null : id.toString();
    }

    public static boolean structureAlwaysGenerates(Structure structure) {
        RegistryAccess registries = activeRegistryAccess;
        if (registries == null) {
            return false;
        }
        Registry<Structure> registry = registries.m_6632_(Registries.f_256944_).orElse(null);
        if (registry == null) {
            return false;
        }
        Optional<ResourceKey<Structure>> key = registry.m_7854_(structure);
        if (key.isEmpty()) {
            return false;
        }
        // True only when the structure's registry entry is in the always_generates tag.
        boolean always = registry.m_203636_(key.get())
                .map(reference -> reference.m_203656_(alwaysGenerates)).orElse(false);
        if (always) {
            logStructure("EXEMPT " + key.get().m_135782_()
                    + " -- it is tagged to generate whatever the water says");
        }
        return always;
    }

    /**
     * With no engine yet the footprint is allowed and only logged.
     */
    public static boolean structureFootprintOnStream(StructureStart start) {
        RiverEngine engine = activeEngine;
        if (engine == null) {
            BoundingBox box = piecesBox(start);
            logStructureBox("ALLOWED", box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), box.m_162400_(),
                    "no stream engine for this world yet");
            return false;
        }
        // The start's two coordinates shifted right by 4 give the chunk whose owning regions are
        // checked.
        int chunkX = start.m_163625_().m_45604_() >> 4;
        int chunkZ = start.m_163625_().m_45605_() >> 4;
        return footprintOnWater(engine, piecesBox(start), engine.platesOwningChunk(chunkX, chunkZ));
    }

    public static void setFootprintVeto(FootprintVeto veto) {
        footprintVeto = veto;
    }

    /** The union of the pieces' boxes, or the start's own box when it has no pieces. */
    public static BoundingBox piecesBox(StructureStart start) {
        // A start with no pieces, or a null piece list, falls back to the start's own box.
        List<StructurePiece> pieces = start.m_73602_();
        if (pieces != null && !pieces.isEmpty()) {
            BoundingBox box = null;
            for (StructurePiece piece : pieces) {
                BoundingBox pieceBox = piece.m_73547_();
                // The first piece's bounds are copied into a new box; each later box is folded in
                // with m_162386_, whose result becomes the running box.
                box = box == null
                        ? new BoundingBox(pieceBox.m_162395_(), pieceBox.m_162396_(), pieceBox.m_162398_(),
                                pieceBox.m_162399_(), pieceBox.m_162400_(), pieceBox.m_162401_())
                        : box.m_162386_(pieceBox);
            }
            return box;
        }
        return start.m_73601_();
    }

    public static boolean structureFootprintOnStream(BoundingBox box) {
        RiverEngine engine = activeEngine;
        if (engine == null) {
            return false;
        }
        // Owners are taken from the box's center chunk: x from 0 to 47 gives (0 + 47) >> 1 = 23,
        // and 23 >> 4 = chunk 1.
        return footprintOnWater(engine, box,
                engine.platesOwningChunk(box.m_162395_() + box.m_162399_() >> 1 >> 4,
                        box.m_162398_() + box.m_162401_() >> 1 >> 4));
    }

    private static void logStructure(String msg) {
        if (calDiagnostics) Constants.LOG.info("[SR-STRUCT] {}", msg);
    }

    private static void logStructureBox(String tag, int minX, int maxX, int minZ, int maxZ, int y, String why) {
        if (!calDiagnostics) return;
        Constants.LOG.info("[SR-STRUCT] {} box x {}..{} z {}..{} top {} | {}", tag, minX, maxX, minZ, maxZ, y, why);
    }

    /** Whether stream or lake water lies in the padded footprint, waiting for its regions to be built if need be. */
    private static boolean footprintOnWater(RiverEngine engine, BoundingBox box, PlateKey[] keys) {
        // Half-extents add the pad and one block: a box from 0 to 31 with pad 8 gives 15.5 + 9 =
        // 24.5; reach, their diagonal, appears only in the timeout warning.
        int pad = structurePad;
        double halfX = (box.m_162399_() - box.m_162395_()) / 2.0 + pad + 1.0;
        double halfZ = (box.m_162401_() - box.m_162398_()) / 2.0 + pad + 1.0;
        double centerX = (box.m_162395_() + box.m_162399_()) / 2.0;
        double centerZ = (box.m_162398_() + box.m_162401_()) / 2.0;
        double reach = Math.sqrt(halfX * halfX + halfZ * halfZ);
        if (!engine.platesReady(keys)) {
            // During a structure trial the check must not block, so it throws
            // StructurePlatesPending and the step is retried once the regions exist.
            if (STRUCTURE_TRIAL.get()) {
                logStructureBox("DEFER", box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), box.m_162400_(),
                        "its regions are not built yet; the step re-runs when they are");
                throw new StructurePlatesPending(keys);
            }
            try {
                // The reason is set only around the demand call, so builds queued by
                // whenPlatesReady are tagged with this footprint and later demands on the thread
                // are not.
                RiverEngine.DEMAND_REASON.set("structure footprint x " + box.m_162395_() + ".." + box.m_162399_()
                        + " z " + box.m_162398_() + ".." + box.m_162401_());
                CompletableFuture<?> ready = engine.whenPlatesReady(keys);
                RiverEngine.DEMAND_REASON.remove();
                // Blocks this thread up to 180 seconds; a timeout, an interrupt or a failed build
                // lets the structure stand.
                ready.get(structureWaitSeconds, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                Constants.LOG.warn("Structure footprint at ({},{}) reach {} waited {} s for its streams; letting it stand",
                        (int) centerX, (int) centerZ, (int) reach, structureWaitSeconds);
                logStructureBox("ALLOWED", box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), box.m_162400_(),
                        "waited 180 s for its regions and gave up");
                return false;
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up still see the interrupt.
                Thread.currentThread().interrupt();
                logStructureBox("ALLOWED", box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), box.m_162400_(),
                        "interrupted while waiting for its regions");
                return false;
            } catch (ExecutionException e) {
                logStructureBox("ALLOWED", box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), box.m_162400_(),
                        "its region build failed: " + e.getCause());
                return false;
            }
            // The regions can be dropped again while waiting, so readiness is checked once more
            // before water is looked up.
            if (!engine.platesReady(keys)) {
                logStructureBox("ALLOWED", box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), box.m_162400_(),
                        "its regions went out of the cache while it waited");
                return false;
            }
        }
        // The padded box is searched at the box's top y, recorded as top in the logs.
        if (waterInBox(engine, keys, box.m_162395_() - pad, box.m_162399_() + pad, box.m_162398_() - pad,
                box.m_162401_() + pad, box.m_162400_(), pad)) {
            logStructureBox("VETOED", box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), box.m_162400_(),
                    "stream or lake water inside the footprint");
            return true;
        }
        logStructureBox("ALLOWED", box.m_162395_(), box.m_162399_(), box.m_162398_(), box.m_162401_(), box.m_162400_(),
                "no water found in the footprint, from " + keys.length + " owning region(s)");
        // With no water found, an installed veto gets the last word over the padded box.
        FootprintVeto veto = footprintVeto;
        ServerLevel level = activeLevel;
        return veto != null && level != null && veto.blocks(level, engine, box.m_162395_() - pad, box.m_162396_() - pad,
                box.m_162398_() - pad, box.m_162399_() + pad, box.m_162400_() + pad, box.m_162401_() + pad);
    }

    public static boolean generationPointOnWater(int x, int y, int z) {
        return generationPointOnWater(x, y, z, null);
    }

    public static boolean generationPointOnWater(int x, int y, int z, String structure) {
        RiverEngine engine = activeEngine;
        if (engine == null) {
            return false;
        }
        int pad = structurePad;
        // The containing chunk's minimum corner: x = 37 gives 37 >> 4 << 4 = 32.
        int chunkMinX = x >> 4 << 4;
        int chunkMinZ = z >> 4 << 4;
        double reach = 8.0 + pad + 1.0;
        PlateKey[] keys = engine.platesOwningChunk(x >> 4, z >> 4);
        // If the regions are not built the point is allowed, and for a named structure a promise
        // is recorded so the water gives way there later.
        if (!engine.platesReady(keys)) {
            ServerLevel level = activeLevel;
            if (structure != null && level != null && StructurePromises.promise(level, structure, x >> 4, z >> 4)) {
                Constants.LOG.debug("Promised {} at chunk {},{} -- its area was not worked out yet, so the water will give way there instead.",
                        structure, x >> 4, z >> 4);
            }
            return false;
        }
        // Searches the point's chunk widened by the pad on all sides at the point's y.
        return waterInBox(engine, keys, chunkMinX - pad, chunkMinX + 15 + pad, chunkMinZ - pad, chunkMinZ + 15 + pad, y, pad);
    }

    /** Whether a stream corridor or lake within the box reaches up to within 6 blocks of {@code y}. */
    private static boolean waterInBox(RiverEngine engine, PlateKey[] keys, int minX, int maxX, int minZ, int maxZ,
            int y, int pad) {
        // Walks the box in 16-block cells; only cells the engine reports near a corridor get the
        // finer point sampling.
        for (int chunkX = minX; chunkX <= maxX; chunkX += 16) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ += 16) {
                if (engine.corridorNearChunkAmong(keys, chunkX, chunkZ, pad)) {
                    int fromX = Math.max(minX, chunkX - pad);
                    int toX = Math.min(maxX, chunkX + 15 + pad);
                    int fromZ = Math.max(minZ, chunkZ - pad);
                    int toZ = Math.min(maxZ, chunkZ + 15 + pad);
                    // Samples every 4 blocks and clamps the last step to the edge: from 0 to 10
                    // the samples are 0, 4, 8 and 10.
                    for (int stepX = fromX; stepX <= toX + 3; stepX += 4) {
                        int sampleX = Math.min(stepX, toX);
                        for (int stepZ = fromZ; stepZ <= toZ + 3; stepZ += 4) {
                            int sampleZ = Math.min(stepZ, toZ);
                            // Corridor water counts when y is no more than 6 blocks below the bed
                            // height there.
                            if (engine.inCorridorAmong(keys, sampleX, sampleZ)
                                    && y >= engine.bedYAmong(keys, sampleX, sampleZ) - 6) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Lakes are sampled every 8 blocks over the whole box, with the same edge clamping.
        for (int stepX = minX; stepX <= maxX + 7; stepX += 8) {
            int sampleX = Math.min(stepX, maxX);
            for (int stepZ = minZ; stepZ <= maxZ + 7; stepZ += 8) {
                int sampleZ = Math.min(stepZ, maxZ);
                Lake lake = engine.lakeAtAmong(keys, sampleX, sampleZ);
                // The lake test uses the lower of the lake level and the floored ground height,
                // minus 6.
                if (lake != null
                        && y >= (int) Math.min(lake.level(), Math.floor(engine.groundHeight(sampleX, sampleZ))) - 6) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void unloadLevel(ServerLevel level) {
        RiverEngine engine;
        synchronized (engines) {
            engine = engines.remove(level);
        }
        if (engine != null) {
            // Thread memos are released after the engine leaves the map, so a new lookup builds a
            // fresh engine.
            engine.releaseThreadMemos();
            if (engine == activeEngine) {
                activeEngine = null;
                activeRegistryAccess = null;
                activeLevel = null;
            }
        }
        // Flow fields for the level are unloaded even when it had no engine.
        RiverFlowFields.unloadLevel(level);
    }

    public static void clearActive() {
        ServerLevel level = activeLevel;
        if (level != null) {
            // Promises are forgotten before activeLevel is cleared, since the level reference is
            // needed to find them.
            StructurePromises.forget(level);
        }
        activeEngine = null;
        activeRegistryAccess = null;
        activeLevel = null;
        // Thread memos of every remaining engine are released under the lock before the map is
        // emptied.
        synchronized (engines) {
            for (RiverEngine engine : engines.values()) {
                engine.releaseThreadMemos();
            }
            engines.clear();
        }
        // All module caches and stores are reset, ending with the feature classes' world state.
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
     * Diagnostic: writes estimate-vs-real heights with biome and climate to a CSV and logs
     * which bucketing variable leaves the smallest residual error.
     */
    private static void analyzeCalibration(TerrainSampler estimate, TerrainSampler real, BiomeSource biomeSource,
            Climate.Sampler climateSampler, int seaQuart) {
        // Land column count and lattice spread come from properties, 800 and 512 by default.
        int wanted = Integer.getInteger("pritavan.calanalyze.n", 800);
        int spread = Integer.getInteger("pritavan.calanalyze.spread", 512);
        // At least 6000 probes, or eight per wanted column, since ocean columns are skipped.
        int probes = Math.max(6000, wanted * 8);
        List<int[]> points = new ArrayList<>();
        for (int n = 0; n < probes && points.size() < wanted; n++) {
            // x index runs -39..39 and z index -41..41, each times the spread.
            int x = (n * 13 % 79 - 39) * spread;
            int z = (n * 29 % 83 - 41) * spread;
            if (!biomeSource.m_203407_(QuartPos.m_175400_(x), seaQuart, QuartPos.m_175400_(z), climateSampler)
                    .m_203656_(BiomeTags.f_207603_)) {
                points.add(new int[]{x, z});
            }
        }
        int size = points.size();
        double[] estimates = new double[size];
        double[] reals = new double[size];
        String[] biomes = new String[size];
        double[][] climates = new double[size][];
        // Heights, biome id and climate for each point are gathered in parallel into per-index
        // arrays.
        LowResGrid.parallelFor(size, index -> {
            int[] point = points.get(index);
            estimates[index] = estimate.height(point[0], point[1]);
            reals[index] = real.height(point[0], point[1]);
            biomes[index] = biomeSource.m_203407_(QuartPos.m_175400_(point[0]), seaQuart, QuartPos.m_175400_(point[1]),
                    climateSampler).m_203543_().map(key -> key.m_135782_().toString()).orElse("?");
            climates[index] = climateAt(climateSampler, point[0], point[1]);
        });
        // One CSV row per land column: position, estimate, real height, their difference, biome
        // and five climate values.
        StringBuilder csv = new StringBuilder("x,z,est,real,err,biome,continentalness,erosion,weirdness,temperature,humidity\n");
        for (int n = 0; n < size; n++) {
            int[] point = points.get(n);
            csv.append(point[0]).append(',').append(point[1]).append(',').append(estimates[n]).append(',').append(reals[n])
                    .append(',').append(estimates[n] - reals[n]).append(',').append(biomes[n]);
            for (double value : climates[n]) {
                csv.append(',').append(String.format(Locale.ROOT, "%.4f", value));
            }
            csv.append('\n');
        }
        try {
            Files.writeString(Path.of("pritavan-calanalysis.csv"), csv);
        } catch (IOException e) {
            Constants.LOG.info("[SR-CAL] could not write analysis csv: {}", e);
        }
        // Error is estimate minus real, the same sign as the calibration residuals.
        double[] errors = new double[size];
        for (int n = 0; n < size; n++) {
            errors[n] = estimates[n] - reals[n];
        }
        Constants.LOG.info("[SR-CAL] calibration analysis: {} land columns, raw error sigma {} (mean {})",
                size, format2(sigma(errors)), format2(mean(errors)));
        String[] labels = {"elevation/16 (SHIPPED)", "biome", "continentalness/0.05", "erosion/0.05", "weirdness/0.05",
                "temperature/0.05", "humidity/0.05", "elevation/16 x biome"};
        // Each keyer buckets columns by one variable; the elevation keys use the real height
        // divided by 16.
        List<IntFunction<String>> keyers = List.of(
                p -> "e" + Math.floorDiv((int) reals[p], 16),
                p -> biomes[p],
                p -> "c" + Math.round(climates[p][0] / 0.05),
                p -> "r" + Math.round(climates[p][1] / 0.05),
                p -> "w" + Math.round(climates[p][2] / 0.05),
                p -> "t" + Math.round(climates[p][3] / 0.05),
                p -> "h" + Math.round(climates[p][4] / 0.05),
                p -> "e" + Math.floorDiv((int) reals[p], 16) + "|" + biomes[p]);
        for (int k = 0; k < labels.length; k++) {
            IntFunction<String> keyer = keyers.get(k);
            Map<String, List<Integer>> buckets = new LinkedHashMap<>();
            for (int n = 0; n < size; n++) {
                buckets.computeIfAbsent(keyer.apply(n), key -> new ArrayList<>()).add(n);
            }
            List<Double> residuals = new ArrayList<>();
            List<Integer> sparse = new ArrayList<>();
            int usable = 0;
            for (List<Integer> bucket : buckets.values()) {
                // Buckets under 6 points are pooled into one shared bucket instead of getting
                // their own mean.
                if (bucket.size() < 6) {
                    sparse.addAll(bucket);
                    continue;
                }
                usable++;
                double sum = 0.0;
                for (Integer n : bucket) {
                    sum += errors[n];
                }
                double bucketMean = sum / bucket.size();
                for (Integer n : bucket) {
                    residuals.add(errors[n] - bucketMean);
                }
            }
            // The pooled points are corrected by their combined mean.
            if (!sparse.isEmpty()) {
                double sum = 0.0;
                for (Integer n : sparse) {
                    sum += errors[n];
                }
                double sparseMean = sum / sparse.size();
                for (Integer n : sparse) {
                    residuals.add(errors[n] - sparseMean);
                }
            }
            double[] residualArray = new double[residuals.size()];
            for (int n = 0; n < residualArray.length; n++) {
                residualArray[n] = residuals.get(n);
            }
            // Counts residuals within ±2 blocks, the same tolerance the calibration uses.
            int within = 0;
            for (double residual : residualArray) {
                if (Math.abs(residual) <= 2.0) {
                    within++;
                }
            }
            Constants.LOG.info("[SR-CAL]   {}: residual sigma {}, {}% within +-2 ({} usable buckets, {} sparse pts)",
                    labels[k], format2(sigma(residualArray)),
                    Math.round(100.0 * within / Math.max(1, residualArray.length)), usable, sparse.size());
        }
        Constants.LOG.info("[SR-CAL] lowest residual sigma = the variable the correction should key on; wrote pritavan-calanalysis.csv");
    }

    /** The five climate parameters at a column, read by accessor name; NaN when unavailable. */
    private static double[] climateAt(Climate.Sampler climateSampler, int x, int z) {
        // The five climate values, or all NaN when any lookup fails.
        double[] values = new double[5];
        try {
            Climate.TargetPoint point = climateSampler.m_183445_(QuartPos.m_175400_(x), 0, QuartPos.m_175400_(z));
            String[] accessors = {"continentalness", "erosion", "weirdness", "temperature", "humidity"};
            for (int n = 0; n < accessors.length; n++) {
                // Each value is read through a public no-argument method of that name on the
                // point's class and divided by 10000.
                values[n] = ((Number) point.getClass().getMethod(accessors[n]).invoke(point)).doubleValue() / 10000.0;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Arrays.fill(values, Double.NaN);
        }
        return values;
    }

    private static double mean(double[] values) {
        double sum = 0.0;
        for (double value : values) {
            sum += value;
        }
        // 0 for an empty array.
        return values.length == 0 ? 0.0 : sum / values.length;
    }

    /** Sample standard deviation; 0 for fewer than two values. */
    private static double sigma(double[] values) {
        if (values.length < 2) {
            return 0.0;
        }
        double mean = mean(values);
        double sum = 0.0;
        for (double value : values) {
            sum += (value - mean) * (value - mean);
        }
        // Divides by n - 1 for the sample estimate.
        return Math.sqrt(sum / (values.length - 1));
    }

    private static String format2(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Caches the wrapped function's value for the last (x, z) column asked for. */
    private static final class ColumnCachedNode implements DensityFunction.SimpleFunction {
        /**
         * One instance is made per marker in each rewritten function, and chooseFastCal keeps one
         * rewritten function per thread, so the unsynchronised fields below are per thread.
         */
        private final DensityFunction wrapped;
        /**
         * Long.MIN_VALUE marks no column cached yet.
         */
        private long lastColumn = Long.MIN_VALUE;
        private double lastValue;

        ColumnCachedNode(DensityFunction wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            // Packs the context's two column coordinates, one in the high 32 bits and the other in
            // the low; y is not part of the key.
            long column = (long) context.m_207115_() << 32 ^ context.m_207113_() & 0xffffffffL;
            // Any y in the same column reuses the first value computed there.
            if (column != lastColumn) {
                lastValue = wrapped.m_207386_(context);
                lastColumn = column;
            }
            return lastValue;
        }

        @Override
        public double m_207402_() {
            // Range queries are passed through to the wrapped function.
            return wrapped.m_207402_();
        }

        @Override
        public double m_207401_() {
            return wrapped.m_207401_();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return wrapped.m_214023_();
        }
    }

    /**
     * land answers heights, estimator serves estimate and grid fill, hybridGrid enables grid fill,
     * gradePolicy 0 to 2 sets how far estimates replace exact sampling, corr and rawEst drive
     * policy 1, and baked marks a table result.
     */
    private record FastCal(TerrainSampler land, TerrainSampler estimator, boolean hybridGrid, int gradePolicy,
            BandCorrection corr, TerrainSampler rawEst, boolean baked) {
        /**
         * Every result but the baked-table ON path uses this constructor, leaving baked false.
         */
        FastCal(TerrainSampler land, TerrainSampler estimator, boolean hybridGrid, int gradePolicy,
                BandCorrection corr, TerrainSampler rawEst) {
            this(land, estimator, hybridGrid, gradePolicy, corr, rawEst, false);
        }
    }

    /** Per-band estimator bias, interpolated linearly between band centers. */
    private record BandCorrection(double[] centers, double[] bias, boolean[] safe) {
        /**
         * Returns the estimate minus the bias for its position: the first band's bias at or below
         * the first center, the last band's at or above the last, interpolated between.
         */
        double correct(double estimate) {
            if (centers.length != 1 && !(estimate <= centers[0])) {
                if (estimate >= centers[centers.length - 1]) {
                    return estimate - bias[bias.length - 1];
                }
                int upper;
                // Stops at the first center at or above the estimate; it terminates because the
                // estimate is already below the last center.
                for (upper = 1; centers[upper] < estimate; upper++) {}
                // t is the fraction of the way from the lower to the upper center, so estimate 44
                // between centers 40 and 56 gives t = 0.25.
                double t = (estimate - centers[upper - 1]) / (centers[upper] - centers[upper - 1]);
                return estimate - (bias[upper - 1] + t * (bias[upper] - bias[upper - 1]));
            }
            return estimate - bias[0];
        }

        /**
         * True when both bands around the estimate are flagged; estimates more than 16 blocks
         * outside the first or last center are never flagged.
         */
        boolean gradeSafe(double estimate) {
            if (!(estimate < centers[0] - 16.0) && !(estimate > centers[centers.length - 1] + 16.0)) {
                if (centers.length == 1) {
                    return safe[0];
                }
                int upper;
                // Below the first center the loop stops at 1, so the first two bands must both be
                // flagged; above the last, both indices clamp to the last band.
                for (upper = 1; upper < centers.length && centers[upper] < estimate; upper++) {}
                boolean lowerSafe = safe[Math.max(0, upper - 1)];
                boolean upperSafe = safe[Math.min(safe.length - 1, upper)];
                return lowerSafe && upperSafe;
            }
            return false;
        }

        /**
         * Number of flagged bands, for logging.
         */
        int safeCount() {
            int count = 0;
            for (boolean bandSafe : safe) {
                if (bandSafe) {
                    count++;
                }
            }
            return count;
        }
    }

    /** Thrown during a structure trial when the footprint's regions are not built yet. */
    public static final class StructurePlatesPending extends RuntimeException {
        /**
         * The regions that were not ready, so the caller can wait for exactly these.
         */
        public final PlateKey[] owners;

        StructurePlatesPending(PlateKey[] owners) {
            // Suppression and the stack trace are turned off, so throwing it on each pending trial
            // stays cheap.
            super(null, null, false, false);
            this.owners = owners;
        }
    }
}
