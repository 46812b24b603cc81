package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.terrain.CachingTerrainSampler;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.platform.Services;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Common worldgen keys and features, plus the per-level river engine, kept in a weak map keyed
 * by the level.
 */
public final class StreamsWorldgen {

    private StreamsWorldgen() {
    }

    // --- Shared configured/placed feature keys. ---
    public static final Identifier RIVER_CARVER_ID = Identifier.fromNamespaceAndPath("pritavan", "river_carver");
    /**
     * Feature instances are created once at class load. The configured and placed keys below use
     * the path 'river', not 'river_carver'.
     */
    public static final Feature<NoneFeatureConfiguration> RIVER_CARVER = new RiverCarverFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> RIVER_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.fromNamespaceAndPath("pritavan", "river"));
    public static final ResourceKey<PlacedFeature> RIVER_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("pritavan", "river"));

    public static final Identifier STREAM_VEGETATION_ID =
            Identifier.fromNamespaceAndPath("pritavan", "stream_vegetation");
    public static final Feature<NoneFeatureConfiguration> STREAM_VEGETATION =
            new StreamVegetationFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> STREAM_VEGETATION_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "stream_vegetation"));
    public static final ResourceKey<PlacedFeature> STREAM_VEGETATION_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "stream_vegetation"));
    public static final TagKey<PlacedFeature> BIOME_BOOST_EXCLUDED = TagKey.create(Registries.PLACED_FEATURE,
            Identifier.fromNamespaceAndPath("pritavan", "biome_boost_excluded"));
    public static final TagKey<Biome> NO_BANK_GRASS = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("pritavan", "no_bank_grass"));
    public static final TagKey<Block> UNDERWATER_VEGETATION_FLOOR =
            TagKey.create(Registries.BLOCK,
                    Identifier.fromNamespaceAndPath("pritavan", "underwater_vegetation_floor"));
    public static final Identifier SNOW_CLEANUP_ID = Identifier.fromNamespaceAndPath("pritavan", "snow_cleanup");
    public static final Feature<NoneFeatureConfiguration> SNOW_CLEANUP =
            new StreamSnowCleanupFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> SNOW_CLEANUP_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.fromNamespaceAndPath("pritavan", "snow_cleanup"));
    public static final ResourceKey<PlacedFeature> SNOW_CLEANUP_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("pritavan", "snow_cleanup"));

    public static final Identifier RIVER_FLOW_ID = Identifier.fromNamespaceAndPath("pritavan", "river_flow");
    public static final Feature<NoneFeatureConfiguration> RIVER_FLOW =
            new StreamRiverFlowFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> RIVER_FLOW_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.fromNamespaceAndPath("pritavan", "river_flow"));
    public static final ResourceKey<PlacedFeature> RIVER_FLOW_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("pritavan", "river_flow"));

    public static final Identifier WATER_SKIN_ID = Identifier.fromNamespaceAndPath("pritavan", "water_skin");
    public static final Feature<NoneFeatureConfiguration> WATER_SKIN =
            new WaterSkinFeature(NoneFeatureConfiguration.CODEC);
    public static final ResourceKey<ConfiguredFeature<?, ?>> WATER_SKIN_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "water_skin"));
    public static final ResourceKey<PlacedFeature> WATER_SKIN_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath("pritavan", "water_skin"));

    /**
     * Keyed by level. Compound access goes through synchronized (ENGINES).
     */
    private static final Map<ServerLevel, RiverEngine> ENGINES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Minimum accumulation for a river, passed to the engine config. */
    private static final double STREAM_RATE_BASE = 6.0;
    /** Slot count of the per-engine terrain sample cache. */
    private static final int SAMPLE_CACHE_MAX = 65536;
    /** Engine of the most recently created or reused overworld. */
    private static volatile RiverEngine active;

    // --- Fast terrain mode (per-world calibrated estimate) --------------------------------

    /** Density above which {@code preliminarySurfaceLevel} reads as solid. */
    private static final double FAST_SURFACE_DENSITY = 0.390625;

    /** Base calibration budget: land columns sampled with both the estimate and a real call. */
    private static final int FAST_CAL_POINTS = 200;
    /**
     * Candidate columns scanned for base points. Ocean columns are skipped, so fewer than
     * FAST_CAL_POINTS may result.
     */
    private static final int FAST_CAL_CANDIDATES = 800;
    /** Spacing between calibration candidates, in blocks. */
    private static final int FAST_CAL_SPREAD = 768;
    /** Corrected-within tolerance (blocks) for the overall pass percentage. */
    private static final int FAST_CAL_TOLERANCE = 2;
    /**
     * Minimum percentage of base points within FAST_CAL_TOLERANCE after correction for ON.
     */
    private static final int FAST_CAL_PASS_PERCENT = 80;
    /** Altitude band width for per-band fit and evaluation. */
    private static final int FAST_CAL_BAND = 16;
    /** Bands with fewer fit points than this are not fitted. */
    private static final int FAST_CAL_BAND_MIN_N = 6;
    /**
     * Only a file of this name is read, so a new name makes every world recalibrate.
     */
    private static final String FAST_CAL_FILE = "fastcal-v10.txt";

    // --- Per-band grade gates --
    /** Min fraction of held-out corrected estimates within the grade window, per band. */
    private static final double GRADE_TIGHT_PASS = 0.95;
    /** Residuals at or above this are treated as outliers and left out of the grade. */
    private static final double GRADE_CAVE_OUTLIER = 6.0;
    /** Min evaluation (held-out) samples per band before it can be grade-safe. */
    private static final int GRADE_EVAL_MIN = 20;

    /** Whether the fast-terrain self-check logs its decisions; set by -Dstreamsreflowing.caldiag. */
    private static final boolean CAL_DIAG = Boolean.getBoolean("pritavan.caldiag");

    /** Top-up points are only added to bands holding fewer points than this. */
    private static final int FAST_CAL_BAND_TARGET = 40;
    /** Candidate columns scanned for top-up points. */
    private static final int FAST_CAL_TOPUP_CANDIDATES = 2000;
    /**
     * Cap on accepted top-up columns, further limited by FAST_CAL_REAL_BUDGET.
     */
    private static final int FAST_CAL_TOPUP_POINTS = 300;
    /** Cap on real calibration samples across base and top-up points. */
    private static final int FAST_CAL_REAL_BUDGET = 384;
    /** Above this estimate:real cost ratio the fast estimate is turned off. */
    private static final double FAST_MAX_EST_COST_RATIO = 0.70;
    /** Hybrid grid fill is only used at or below this estimate:real cost ratio. */
    private static final double HYBRID_MAX_EST_COST_RATIO = 0.50;

    /** Times the raw estimate against real terrain calls on up to 16 land columns; true when
     *  at least 8 were timed and the estimate costs more than
     *  {@link #FAST_MAX_EST_COST_RATIO} of a real call. */
    private static boolean bakedEstimateTooCostly(TerrainSampler raw, TerrainSampler realHeight,
            BiomeSource biomeSource, Climate.Sampler climateSampler, int oceanProbeY) {
        long estNanos = 0L, realNanos = 0L;
        int sampled = 0;
        // Same candidate sequence as the base calibration, ocean columns skipped. Stops after 16
        // timed land columns or 200 candidates.
        for (int i = 0; i < 200 && sampled < 16; i++) {
            int x = FAST_CAL_SPREAD * ((i * 5) % 29 - 14);
            int z = FAST_CAL_SPREAD * ((i * 7) % 23 - 11);
            if (biomeSource.getNoiseBiome(QuartPos.fromBlock(x), oceanProbeY, QuartPos.fromBlock(z),
                    climateSampler).is(BiomeTags.IS_OCEAN)) {
                continue;
            }
            long t0 = System.nanoTime();
            raw.height(x, z);
            long t1 = System.nanoTime();
            realHeight.height(x, z);
            estNanos += t1 - t0;
            realNanos += System.nanoTime() - t1;
            sampled++;
        }
        // Fewer than 8 timed columns, or no measurable real time, never reports too costly.
        return realNanos > 0L && sampled >= 8 && (double) estNanos / realNanos > FAST_MAX_EST_COST_RATIO;
    }

    /**
     * Surface height (exclusive — first non-solid Y) estimated from the {@code preliminarySurface}
     * density function: bisects between {@code minY} and {@code maxY} for the solid/open boundary,
     * then probes one cell above it; if that probe is solid again the column is not ordered and
     * {@link #walkSurface} is used instead.
     */
    private static double estimateSurface(DensityFunction density, int x, int z,
            int minY, int maxY, int cell) {
        // A result above maxY marks a column whose top probe is already solid; no bisection runs.
        if (density.compute(new DensityFunction.SinglePointContext(x, maxY, z)) > FAST_SURFACE_DENSITY) {
            return maxY + 1; // solid at the top of the range
        }
        // lo starts at minY without a probe and is treated as solid, so a column open all the way
        // down reads minY + 1. The bisection takes about log2(maxY - minY) probes, 9 for a
        // 384-block range.
        int lo = minY, hi = maxY;
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (density.compute(new DensityFunction.SinglePointContext(x, mid, z)) > FAST_SURFACE_DENSITY) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // lo solid, hi open. Guard: is the column solid again a cell above the open probe?
        int guardY = Math.min(maxY, hi + cell);
        if (density.compute(new DensityFunction.SinglePointContext(x, guardY, z)) > FAST_SURFACE_DENSITY) {
            return walkSurface(density, x, z, minY, maxY, cell);
        }
        return lo + 1; // surface = exclusive top of solid = lo + 1
    }

    /** Walks down in {@code cell} steps to the first solid probe, then checks the blocks of the
     *  cell above it one by one for the exact top. */
    private static double walkSurface(DensityFunction density, int x, int z,
            int minY, int maxY, int cell) {
        // Example with cell 8 and maxY 320: probes 320, 312 and so on. A first solid hit at 64
        // then checks 71 down to 65 and returns the highest solid Y plus one, or 65.
        for (int y = maxY; y >= minY; y -= cell) {
            if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > FAST_SURFACE_DENSITY) {
                int top = Math.min(maxY, y + cell - 1);
                for (int fy = top; fy > y; fy--) {
                    if (density.compute(new DensityFunction.SinglePointContext(x, fy, z)) > FAST_SURFACE_DENSITY) {
                        return fy + 1;
                    }
                }
                return y + 1;
            }
        }
        return minY; // no solid probe found in the column
    }

    /** Result of the per-world self-check: the land sampler (the real sampler when fast mode is
     *  off or hybrid), the estimator used for estimates and hybrid grid cells (null when none),
     *  whether hybrid grid fill is used, and the grade policy.
     *
     *  {@code gradePolicy}: 0 = ground heights always read real terrain, 1 = ground heights use
     *  the corrected estimate where {@code corr} marks the band grade-safe, 2 = ground heights use
     *  the land sampler. {@code corr} and {@code rawEst} are only set when the policy is above 0;
     *  {@code baked} marks a result taken from a baked band table. */
    private record FastCal(TerrainSampler land, TerrainSampler estimator, boolean hybridGrid,
            int gradePolicy, BandCorrection corr, TerrainSampler rawEst, boolean baked) {
        /** Result that did not come from a baked table. */
        FastCal(TerrainSampler land, TerrainSampler estimator, boolean hybridGrid,
                int gradePolicy, BandCorrection corr, TerrainSampler rawEst) {
            this(land, estimator, hybridGrid, gradePolicy, corr, rawEst, false);
        }
    }

    /**
     * Chooses the terrain samplers for a level. With a noise-based generator and a sampling mode
     * below 2, the raw density estimate is corrected per altitude band, either from a persisted
     * calibration ({@code fastcal-v10.txt} per dimension), a baked band table, or a per-world fit
     * against real terrain calls. The result is ON (corrected estimate), HYBRID (real terrain,
     * estimate for grid fill) or OFF (real terrain only); per-world decisions are persisted.
     */
    private static FastCal fastCalibratedSampler(ChunkGenerator generator, RandomState randomState,
            BiomeSource biomeSource, Climate.Sampler climateSampler, int oceanProbeY,
            TerrainSampler realHeight, ServerLevel level) {
        // 2 means exact sampling. It is set by -Dstreamsreflowing.exact or when the platform turns
        // the estimate off; only modes 0 and 1 try the estimate.
        final int samplingMode = Boolean.getBoolean("pritavan.exact") ? 2
                : Services.PLATFORM.fastTerrainEstimate() ? Services.PLATFORM.terrainSamplingMode() : 2;
        if (samplingMode < 2 && generator instanceof NoiseBasedChunkGenerator noiseGen) {
            // Snapshot the grade window: the fit, load, and persist must all see one window.
            final double winAbove = Services.PLATFORM.gradeWindowAbove();
            final double winBelow = Services.PLATFORM.gradeWindowBelow();
            final NoiseSettings noise = noiseGen.generatorSettings().value().noiseSettings();
            final DensityFunction density = randomState.router().preliminarySurfaceLevel();
            final int minY = noise.minY();
            // One past the highest block of the range.
            final int maxY = noise.minY() + noise.height();
            // At least 1, so the downward steps in walkSurface always advance.
            final int cell = Math.max(1, noise.getCellHeight());
            final TerrainSampler raw = (x, z) -> estimateSurface(density, x, z, minY, maxY, cell);
            // Field-data dump: runs before any load when the flag is set.
            int dataRadius = Integer.getInteger("pritavan.fastcaldata", 0);
            // Writes a 64-block grid over [-radius, radius] on both axes to the working directory;
            // radius 1024 gives 33 x 33 columns before ocean skips. Calibration continues
            // afterwards.
            if (dataRadius > 0) {
                try (BufferedWriter w = Files.newBufferedWriter(Path.of("pritavan-fastcal-data.csv"))) {
                    w.write("x,z,est,real\n");
                    for (int z = -dataRadius; z <= dataRadius; z += 64) {
                        for (int x = -dataRadius; x <= dataRadius; x += 64) {
                            if (biomeSource.getNoiseBiome(QuartPos.fromBlock(x), oceanProbeY,
                                    QuartPos.fromBlock(z), climateSampler).is(BiomeTags.IS_OCEAN)) {
                                continue;
                            }
                            w.write(x + "," + z + "," + raw.height(x, z) + "," + realHeight.height(x, z) + "\n");
                        }
                    }
                    Constants.LOG.info("[SR-FASTCALDATA] wrote pritavan-fastcal-data.csv");
                } catch (IOException e) {
                    Constants.LOG.warn("fastcaldata dump failed", e);
                }
            }
            boolean dump = Boolean.getBoolean("pritavan.fastcaldump"); // diagnostic fit dump
            Path calFile = null;
            try {
                // ':' and '/' are replaced so the dimension id is a single path segment, e.g.
                // minecraft:overworld becomes minecraft_overworld. engine() builds the same
                // directory for the network store.
                String dim = level.dimension().identifier().toString()
                        .replace(':', '_').replace('/', '_');
                Path dir = level.getServer().getWorldPath(LevelResource.ROOT)
                        .resolve("pritavan").resolve(dim);
                Files.createDirectories(dir);
                calFile = dir.resolve(FAST_CAL_FILE);
                // The diagnostic dump skips both the persisted file and the baked table, so a
                // fresh fit always runs.
                if (!dump) {
                    FastCal loaded = loadCalibration(calFile, realHeight, raw,
                            samplingMode, winAbove, winBelow);
                    if (loaded != null) {
                        return loaded;
                    }
                }
            } catch (IOException ignored) {
                // No calibration directory: continue without persistence.
                calFile = null;
            }
            // A baked band table for the loaded mods takes precedence over a per-world fit.
            if (!dump) {
                BakedBandTable table = BakedBandTable.lookup(Services.PLATFORM::isModLoaded);
                if (table != null) {
                    boolean[] safe = table.safeForWindow(winAbove, winBelow, GRADE_EVAL_MIN);
                    int safeCount = 0;
                    for (boolean s : safe) {
                        if (s) {
                            safeCount++;
                        }
                    }
                    BandCorrection corr = new BandCorrection(table.centers(), table.bias(), safe);
                    boolean widthVerdict = "ON".equals(table.verdict());
                    // ON requires every band within 24 blocks of sea level to be grade-safe.
                    boolean routingSafe = true;
                    // Example with sea level 63: bands centered from 39 to 87 must all be
                    // grade-safe for ON.
                    for (int i = 0; i < safe.length; i++) {
                        double center = table.centers()[i];
                        if (center >= generator.getSeaLevel() - 24
                                && center <= generator.getSeaLevel() + 24 && !safe[i]) {
                            routingSafe = false;
                            break;
                        }
                    }
                    if ("HYBRID".equals(table.verdict()) || !routingSafe) {
                        if (CAL_DIAG) {
                            Constants.LOG.info("fast terrain estimate: HYBRID (baked '{}' table{})",
                                    table.name(), "HYBRID".equals(table.verdict())
                                            ? ""
                                            : "; routing-critical bands unproven");
                        }
                        // Real terrain for land and grade; the corrected estimate is used only for
                        // grid fill. Baked results are never written to the calibration file.
                        return new FastCal(realHeight, corrected(raw, corr, 0.0), true, 0, null, null);
                    }
                    if (CAL_DIAG) {
                        Constants.LOG.info("fast terrain estimate: ON (baked '{}' table, {} bands, "
                                        + "{} grade-safe for [-{},+{}], mode {})",
                                table.name(), safe.length, safeCount, winBelow, winAbove, samplingMode);
                    }
                    // Land reads one block below the corrected estimate. Sampling mode 0 lets
                    // every ground height use it (policy 2); mode 1 uses it only in grade-safe
                    // bands (policy 1).
                    return new FastCal(corrected(raw, corr, 1.0), corrected(raw, corr, 0.0),
                            false, samplingMode == 0 ? 2 : 1, corr, raw, true);
                }
            }
            // Not persisted, so a later start without the flag still runs a fit.
            if (Boolean.getBoolean("pritavan.bakedonly")) {
                if (CAL_DIAG) {
                    Constants.LOG.info("fast terrain estimate: OFF (bakedonly -- no table"
                            + " for this combo, no per-world fit)");
                }
                return new FastCal(realHeight, null, false, 0, null, null);
            }
            List<double[]> pts = new ArrayList<>(); // [estimate, real] per calibration column
            // The dump scans a 17 x 17 grid at 128-block spacing, -1024 to 1024 on each axis.
            // Normally up to 200 land columns are taken from 800 candidates.
            int candidates = dump ? 17 * 17 : FAST_CAL_CANDIDATES;
            int wanted = dump ? 17 * 17 : Math.min(FAST_CAL_POINTS, FAST_CAL_REAL_BUDGET);
            // Collect the land columns first; only the terrain sampling below runs in parallel.
            List<int[]> calCoords = new ArrayList<>();
            for (int i = 0; i < candidates && calCoords.size() < wanted; i++) {
                // x spans -14 to 14 and z spans -11 to 11 in steps of 768 blocks. i = 0 gives
                // (-10752, -8448) and i = 1 gives (-6912, -3072). bakedEstimateTooCostly uses the
                // same sequence.
                int x = dump ? 128 * (i % 17 - 8)
                        : FAST_CAL_SPREAD * ((i * 5) % 29 - 14);
                int z = dump ? 128 * (i / 17 - 8)
                        : FAST_CAL_SPREAD * ((i * 7) % 23 - 11);
                if (biomeSource.getNoiseBiome(QuartPos.fromBlock(x), oceanProbeY, QuartPos.fromBlock(z),
                        climateSampler).is(BiomeTags.IS_OCEAN)) {
                    continue;
                }
                calCoords.add(new int[] {x, z});
            }
            // Estimate then real call per column, each timed; results keep candidate order.
            double[][] calPairs = new double[calCoords.size()][];
            AtomicLong estNanosSum = new AtomicLong();
            AtomicLong realNanosSum = new AtomicLong();
            // Each index writes only its own slot, so candidate order survives parallel execution
            // regardless of thread scheduling; the even/odd split in fitBands depends on that
            // order. Timings are summed across threads, hence the atomics.
            LowResGrid.parallelFor(calCoords.size(), index -> {
                int[] c = calCoords.get(index);
                long t0 = System.nanoTime();
                double fast = raw.height(c[0], c[1]);
                long t1 = System.nanoTime();
                double real = realHeight.height(c[0], c[1]);
                estNanosSum.addAndGet(t1 - t0);
                realNanosSum.addAndGet(System.nanoTime() - t1);
                calPairs[index] = new double[] {fast, real};
            });
            Collections.addAll(pts, calPairs);
            long estNanos = estNanosSum.get(), realNanos = realNanosSum.get();
            // No measurable real time counts as ratio 1.0, which exceeds FAST_MAX_EST_COST_RATIO
            // and turns the estimate off.
            double costRatio = realNanos > 0L ? (double) estNanos / realNanos : 1.0;
            if (costRatio > FAST_MAX_EST_COST_RATIO) {
                if (CAL_DIAG) {
                    Constants.LOG.debug("fast terrain estimate: OFF (estimate too costly: {}% of a real call)",
                            Math.round(costRatio * 100.0));
                }
                return saveAndReturn(calFile, winAbove, winBelow, "OFF", null,
                        new FastCal(realHeight, null, false, 0, null, null));
            }
            // Hybrid grid fill only pays off when the estimate is well below the cost of a real call.
            boolean hybridWorthIt = costRatio <= HYBRID_MAX_EST_COST_RATIO;
            // Too few land columns for a fit: hybrid if affordable, else off.
            if (pts.size() < 100) {
                // Fewer than 100 of the up to 200 base columns were land.
                if (!hybridWorthIt) {
                    if (CAL_DIAG) {
                        Constants.LOG.debug("fast terrain estimate: OFF (few land points;"
                                + " estimate {}% of a real call, too costly for hybrid)",
                                Math.round(costRatio * 100.0));
                    }
                    return saveAndReturn(calFile, winAbove, winBelow, "OFF", null,
                            new FastCal(realHeight, null, false, 0, null, null));
                }
                if (CAL_DIAG) {
                    Constants.LOG.debug("fast terrain estimate: HYBRID"
                            + " (only {} land calibration points found)", pts.size());
                }
                // Saved without bands, so a reload uses the raw estimate for grid fill.
                return saveAndReturn(calFile, winAbove, winBelow, "HYBRID", null,
                        new FastCal(realHeight, raw, true, 0, null, null));
            }
            // Top-up: extra columns are only kept for existing bands still short of
            // FAST_CAL_BAND_TARGET, within the real-sample budget.
            final int basePts = pts.size();
            Map<Integer, Integer> perBand = new HashMap<>();
            for (double[] p : pts) {
                // Band key is floor(est / 16) * 16: 70.4 maps to 64 and -3 maps to -16.
                perBand.merge((int) Math.floor(p[0] / FAST_CAL_BAND) * FAST_CAL_BAND, 1, Integer::sum);
            }
            int topupKept = 0;
            // Normally min(300, 384 - base points), so 200 base points leave 184. The dump ignores
            // the real-sample budget.
            int topupBudget = dump ? FAST_CAL_TOPUP_POINTS
                    : Math.max(0, Math.min(FAST_CAL_TOPUP_POINTS, FAST_CAL_REAL_BUDGET - pts.size()));
            List<int[]> topupCoords = new ArrayList<>();
            List<Double> topupFast = new ArrayList<>();
            // Top-up uses its own spread: x from -15 to 15 and z from -13 to 13, in steps of 768.
            // The estimate is taken here serially to choose columns; only accepted columns get a
            // real call below.
            for (int i = 0; i < FAST_CAL_TOPUP_CANDIDATES && topupKept < topupBudget; i++) {
                int x = FAST_CAL_SPREAD * ((i * 11) % 31 - 15);
                int z = FAST_CAL_SPREAD * ((i * 13) % 27 - 13);
                if (biomeSource.getNoiseBiome(QuartPos.fromBlock(x), oceanProbeY, QuartPos.fromBlock(z),
                        climateSampler).is(BiomeTags.IS_OCEAN)) {
                    continue;
                }
                double fast = raw.height(x, z);
                Integer have = perBand.get((int) Math.floor(fast / FAST_CAL_BAND) * FAST_CAL_BAND);
                // Only bands already seen among the base points and still under 40 take more.
                // Counting each accepted column stops a band at 40.
                if (have != null && have < FAST_CAL_BAND_TARGET) {
                    topupCoords.add(new int[] {x, z});
                    topupFast.add(fast);
                    perBand.merge((int) Math.floor(fast / FAST_CAL_BAND) * FAST_CAL_BAND, 1, Integer::sum);
                    topupKept++;
                }
            }
            double[] topupReal = new double[topupCoords.size()];
            LowResGrid.parallelFor(topupCoords.size(), index -> {
                int[] c = topupCoords.get(index);
                topupReal[index] = realHeight.height(c[0], c[1]); // accepted estimates only
            });
            for (int i = 0; i < topupCoords.size(); i++) {
                pts.add(new double[] {topupFast.get(i), topupReal[i]});
            }
            // Fit on all points; the pass percentage is measured on the base points only.
            BandCorrection corr = fitBands(pts, winAbove, winBelow);
            int within = 0;
            for (int i = 0; i < basePts; i++) {
                double[] p = pts.get(i);
                // Without any fitted band, the raw estimate is scored as it is.
                double resid = (corr != null ? corr.correct(p[0]) : p[0]) - p[1];
                if (Math.abs(resid) <= FAST_CAL_TOLERANCE) {
                    within++;
                }
            }
            // basePts is at least 100 here, so there is no division by zero. The integer
            // percentage rounds down.
            int pct = within * 100 / basePts;
            if (dump) {
                Constants.LOG.debug("fastcal dump: n={} bands={} corrected within +/-{}: {}%  costRatio={}%",
                        pts.size(), corr == null ? 0 : corr.centers().length,
                        FAST_CAL_TOLERANCE, pct, Math.round(costRatio * 100.0));
            }
            if (corr != null && pct >= FAST_CAL_PASS_PERCENT) {
                if (CAL_DIAG) {
                    Constants.LOG.debug("fast terrain estimate: ON (banded correction,"
                            + " {} bands, {} grade-safe, {}% of {} points within +/-{})",
                            corr.centers().length, corr.safeCount(), pct, basePts, FAST_CAL_TOLERANCE);
                }
                return saveAndReturn(calFile, winAbove, winBelow, "ON", corr,
                        new FastCal(corrected(raw, corr, 1.0), corrected(raw, corr, 0.0), false,
                                samplingMode == 0 ? 2 : 1, corr, raw));
            }
            if (!hybridWorthIt) {
                if (CAL_DIAG) {
                    Constants.LOG.debug("fast terrain estimate: OFF (banded correction {}%"
                            + " within +/-{} AND estimate {}% of a real call, too costly for hybrid)",
                            pct, FAST_CAL_TOLERANCE, Math.round(costRatio * 100.0));
                }
                return saveAndReturn(calFile, winAbove, winBelow, "OFF", null,
                        new FastCal(realHeight, null, false, 0, null, null));
            }
            if (CAL_DIAG) {
                Constants.LOG.debug("fast terrain estimate: HYBRID (banded correction {}% of {}"
                        + " points within +/-{}; estimate {}% of a real call)",
                        pct, basePts, FAST_CAL_TOLERANCE, Math.round(costRatio * 100.0));
            }
            TerrainSampler hybridEst = corr == null ? raw : corrected(raw, corr, 0.0);
            return saveAndReturn(calFile, winAbove, winBelow, "HYBRID", corr, new FastCal(realHeight, hybridEst,
                    true, 0, null, null));
        }
        // Exact sampling mode, or a generator without preliminarySurfaceLevel: real terrain only.
        return new FastCal(realHeight, null, false, 0, null, null);
    }

    /**
     * Banded correction of the raw estimate: {@code corrected = est − bias}, with the bias
     * interpolated linearly between band centers and clamped to the edge biases.
     * {@code safe[i]} marks bands whose held-out grade passed.
     */
    private record BandCorrection(double[] centers, double[] bias, boolean[] safe) {
        /**
         * Requires at least one center, ascending centers and one bias per center. Example:
         * centers 56 and 72 with biases 3 and 5, and rawEst 64, give t = 0.5, a bias of 4 and a
         * result of 60.
         */
        double correct(double rawEst) {
            if (centers.length == 1 || rawEst <= centers[0]) {
                return rawEst - bias[0];
            }
            if (rawEst >= centers[centers.length - 1]) {
                return rawEst - bias[bias.length - 1];
            }
            int i = 1;
            // Stops before running off the array because rawEst is below the last center here.
            while (centers[i] < rawEst) {
                i++;
            }
            double t = (rawEst - centers[i - 1]) / (centers[i] - centers[i - 1]);
            return rawEst - (bias[i - 1] + t * (bias[i] - bias[i - 1]));
        }

        /** True when {@code rawEst} lies within one band width of the fitted range and both
         *  neighbouring bands are grade-safe. */
        boolean gradeSafe(double rawEst) {
            // 16 is one band width. A value more than 16 beyond the outer centers is never safe.
            if (rawEst < centers[0] - 16 || rawEst > centers[centers.length - 1] + 16) {
                return false; // outside every calibrated band
            }
            if (centers.length == 1) {
                return safe[0];
            }
            // i ends at the first center at or above rawEst. Below the first center the neighbours
            // are bands 0 and 1; above the last, both neighbours are the last band.
            int i = 1;
            while (i < centers.length && centers[i] < rawEst) {
                i++;
            }
            boolean lo = safe[Math.max(0, i - 1)];
            boolean hi = safe[Math.min(safe.length - 1, i)];
            return lo && hi;
        }

        int safeCount() {
            int c = 0;
            for (boolean s : safe) {
                if (s) {
                    c++;
                }
            }
            return c;
        }
    }

    /**
     * extraLow is subtracted after the band correction. A value of 1.0 places land heights one
     * block below the grid-fill estimate built with 0.0.
     */
    private static TerrainSampler corrected(TerrainSampler raw, BandCorrection corr, double extraLow) {
        return (x, z) -> corr.correct(raw.height(x, z)) - extraLow;
    }

    /**
     * Banded held-out fit. Even-indexed points fit the bands: each band with at least
     * {@link #FAST_CAL_BAND_MIN_N} points gets the median of {@code estimate − real} plus the
     * smallest extra lift k in {0, 1, 2} that keeps at least {@link #GRADE_TIGHT_PASS} of its
     * residuals (outliers at or above {@link #GRADE_CAVE_OUTLIER} excluded) inside
     * {@code [-windowBelow, +windowAbove]}. Odd-indexed points grade the fitted bands the same
     * way; a band is safe with at least {@link #GRADE_EVAL_MIN} evaluation points that pass.
     *
     * Returns null when no band has enough fit points.
     */
    private static BandCorrection fitBands(List<double[]> pts,
            double windowAbove, double windowBelow) {
        TreeMap<Integer, List<double[]>> byBand = new TreeMap<>();

        // Even-indexed points fit and odd-indexed points grade, so a band is never graded on its
        // own fit points. Top-up points appended after the base points alternate the same way.
        for (int i = 0; i < pts.size(); i += 2) {
            double[] p = pts.get(i);
            int band = (int) Math.floor(p[0] / FAST_CAL_BAND) * FAST_CAL_BAND;
            byBand.computeIfAbsent(band, k -> new ArrayList<>()).add(p);
        }

        List<Double> centers = new ArrayList<>();
        List<Double> bias = new ArrayList<>();

        for (Map.Entry<Integer, List<double[]>> e : byBand.entrySet()) {
            if (e.getValue().size() < FAST_CAL_BAND_MIN_N) {
                continue;
            }

            List<Double> ds = new ArrayList<>();
            for (double[] p : e.getValue()) {
                ds.add(p[0] - p[1]);
            }
            Collections.sort(ds);
            // Upper median: with 6 differences this is index 3, the fourth smallest.
            double med = ds.get(ds.size() / 2);

            double kBest = 0.0;
            for (double k = 0.0; k <= 2.0; k += 1.0) {
                int n = 0;
                int outTight = 0;
                for (double d : ds) {
                    // The extra 1.0 matches the one-block drop applied by corrected(raw, corr,
                    // 1.0) and by groundHeight, so the window is checked against the height
                    // actually used.
                    double resid = d - med - k - 1.0;
                    // Only large positive residuals are dropped as outliers; large negative ones
                    // stay in and count as misses.
                    if (resid >= GRADE_CAVE_OUTLIER) {
                        continue;
                    }
                    n++;
                    if (resid > windowAbove || resid < -windowBelow) {
                        outTight++;
                    }
                }
                // At most 5% of kept residuals may fall outside the window, so 20 kept residuals
                // allow 1 miss. If no k in {0, 1, 2} passes, kBest stays 0.
                if (n > 0 && outTight <= n * (1 - GRADE_TIGHT_PASS)) {
                    kBest = k;
                    break;
                }
            }

            // Band key 64 gives center 72. Centers come out ascending because TreeMap iterates
            // keys in order; correct() and the binarySearch below rely on that.
            centers.add(e.getKey() + FAST_CAL_BAND / 2.0);
            bias.add(med + kBest);
        }

        if (centers.isEmpty()) {
            return null;
        }

        double[] centerArr = centers.stream().mapToDouble(Double::doubleValue).toArray();
        double[] biasArr = bias.stream().mapToDouble(Double::doubleValue).toArray();
        // All-false safe flags. This instance is only used for correct(), which ignores them.
        BandCorrection fitted = new BandCorrection(centerArr, biasArr, new boolean[centerArr.length]);
        int[] evalN = new int[centerArr.length], outTight = new int[centerArr.length];

        for (int i = 1; i < pts.size(); i += 2) {
            double[] p = pts.get(i);
            // Centers are multiples of 8, so this recomputes them exactly and binarySearch finds
            // an exact match. Points in bands skipped for too few fit points give idx < 0 and are
            // not graded.
            double center = Math.floor(p[0] / (double) FAST_CAL_BAND) * FAST_CAL_BAND + FAST_CAL_BAND / 2.0;
            int idx = Arrays.binarySearch(centerArr, center);

            if (idx < 0) {
                continue;
            }

            // Same one-block drop as the fit, so fit and grade measure the same quantity.
            double resid = fitted.correct(p[0]) - 1.0 - p[1];

            if (resid >= GRADE_CAVE_OUTLIER) {
                continue; // outlier: excluded from both numerator and denominator
            }

            evalN[idx]++;

            if (resid > windowAbove || resid < -windowBelow) {
                outTight[idx]++;
            }
        }

        boolean[] safe = new boolean[centerArr.length];

        for (int i = 0; i < centerArr.length; i++) {
            safe[i] = evalN[i] >= GRADE_EVAL_MIN
                    && outTight[i] <= evalN[i] * (1 - GRADE_TIGHT_PASS);
        }

        return new BandCorrection(centerArr, biasArr, safe);
    }

    /** Persists the calibration decision/table and returns {@code r} unchanged. */
    private static FastCal saveAndReturn(Path calFile, double winAbove, double winBelow,
            String mode, BandCorrection corr, FastCal r) {
        if (calFile != null) {
            try {
                // Header 'MODE winAbove winBelow', then one 'center,bias,safe' line per band, e.g.
                // 'ON 2.0 1.0' then '72.0,3.0,1'. Doubles are appended in Double.toString form,
                // which parseDouble reads back exactly, so the window check in loadCalibration
                // matches.
                StringBuilder sb = new StringBuilder(mode)
                        .append(' ').append(winAbove).append(' ').append(winBelow)
                        .append('\n');
                if (corr != null) {
                    for (int i = 0; i < corr.centers().length; i++) {
                        sb.append(corr.centers()[i]).append(',').append(corr.bias()[i])
                                .append(',').append(corr.safe()[i] ? 1 : 0).append('\n');
                    }
                }
                Files.writeString(calFile, sb.toString());
            } catch (IOException e) {
                // A failed save only loses persistence. r is still returned, and the next start
                // calibrates again.
                if (CAL_DIAG) {
                    Constants.LOG.debug("fast terrain calibration save failed: {}", e.toString());
                }
            }
        }
        return r;
    }

    /** Applies a persisted decision without re-sampling. Returns null when the file is missing,
     *  was written for another grade window, or cannot be parsed, so a fresh calibration runs. */
    private static FastCal loadCalibration(Path calFile, TerrainSampler realHeight, TerrainSampler raw,
            int samplingMode, double winAbove, double winBelow) {
        try {
            if (!Files.isRegularFile(calFile)) {
                return null;
            }
            List<String> lines = Files.readAllLines(calFile);
            if (lines.isEmpty()) {
                return null;
            }
            // Split on single spaces, as written by saveAndReturn. A header with fewer than three
            // fields forces a fresh fit.
            String[] header = lines.get(0).trim().split(" ");
            String mode = header[0];
            // Header must carry the current grade window; anything else forces a fresh fit.
            if (header.length < 3
                    || Math.abs(Double.parseDouble(header[1]) - winAbove) > 1.0e-9
                    || Math.abs(Double.parseDouble(header[2]) - winBelow) > 1.0e-9) {
                return null;
            }
            List<Double> centers = new ArrayList<>();
            List<Double> bias = new ArrayList<>();
            List<Boolean> safe = new ArrayList<>();

            for (int i = 1; i < lines.size(); i++) {
                String ln = lines.get(i).trim();
                if (ln.isEmpty()) {
                    continue;
                }
                // A band line with fewer than three fields or a bad number throws, and the catch
                // below then ignores the whole file.
                String[] parts = ln.split(",");
                centers.add(Double.parseDouble(parts[0]));
                bias.add(Double.parseDouble(parts[1]));
                safe.add("1".equals(parts[2]));
            }

            BandCorrection corr = null;
            if (!centers.isEmpty()) {
                boolean[] sf = new boolean[safe.size()];

                for (int i = 0; i < sf.length; i++) {
                    sf[i] = safe.get(i);
                }

                corr = new BandCorrection(centers.stream().mapToDouble(Double::doubleValue).toArray(),
                        bias.stream().mapToDouble(Double::doubleValue).toArray(), sf);
            }

            // Sampling mode is not stored. Policy 2 or 1 is derived from the current mode, so
            // switching between modes 0 and 1 needs no refit. An unknown mode falls back to a
            // fresh calibration.
            switch (mode) {
            case "ON":
                // ON without bands has nothing to correct with, so calibration runs again.
                if (corr == null) {
                    return null;
                }
                if (CAL_DIAG) {
                    Constants.LOG.debug("fast terrain estimate: ON (persisted calibration,"
                            + " {} bands, {} grade-safe, mode {})", corr.centers().length, corr.safeCount(), samplingMode);
                }
                return new FastCal(corrected(raw, corr, 1.0), corrected(raw, corr, 0.0), false,
                        samplingMode == 0 ? 2 : 1, corr, raw);
            case "HYBRID":
                if (CAL_DIAG) {
                    Constants.LOG.debug("fast terrain estimate: HYBRID (persisted calibration)");
                }
                return new FastCal(realHeight, corr == null ? raw : corrected(raw, corr, 0.0), true, 0, null, null);
            case "OFF":
                if (CAL_DIAG) {
                    Constants.LOG.debug("fast terrain estimate: OFF (persisted calibration)");
                }
                return new FastCal(realHeight, null, false, 0, null, null);
            default:
                return null;
            }
        } catch (RuntimeException | IOException e) {
            return null; // corrupt/partial file: calibrate again
        }
    }

    /** @return the engine for the level; creates it on first use. */
    public static RiverEngine engine(WorldGenLevel worldGenLevel) {
        ServerLevel level = worldGenLevel.getLevel();
        // Locks the synchronized map's own monitor, so creation, calibration included, is
        // serialized with every other map access and each level gets one engine.
        synchronized (ENGINES) {
            RiverEngine existing = ENGINES.get(level);

            // Reusing an overworld engine makes it the active one again.
            if (existing != null) {
                if (level.dimension().equals(Level.OVERWORLD)) {
                    active = existing;
                }

                return existing;
            }

            ChunkGenerator generator = level.getChunkSource().getGenerator();
            RandomState randomState = level.getChunkSource().randomState();
            long seed = worldGenLevel.getSeed();
            final BiomeSource biomeSource = generator.getBiomeSource();
            final Climate.Sampler climateSampler = randomState.sampler();
            // OCEAN_FLOOR_WG counts motion-blocking blocks only, so water does not raise the
            // height.
            TerrainSampler realHeight = (x, z) -> generator.getBaseHeight(
                    x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
            // When enabled, ocean-biome columns read height 0 without sampling terrain.
            final boolean fastOceanSkip = Services.PLATFORM.fastOceanSkip();
            // Biome probes for the ocean check are taken at sea level.
            final int oceanProbeY = QuartPos.fromBlock(generator.getSeaLevel());
            final int seaLevel = generator.getSeaLevel();
            FastCal fastCal = fastCalibratedSampler(generator, randomState, biomeSource, climateSampler,
                    oceanProbeY, realHeight, level);
            int gp = fastCal.gradePolicy();
            if (gp >= 1) {
                Constants.LOG.info("Streams Reflowing: fast terrain mode ENABLED for {}.", level.dimension().identifier());
            } else if (fastCal.hybridGrid()) {
                Constants.LOG.info("Streams Reflowing: fast terrain mode PARTIALLY enabled for {}.",
                        level.dimension().identifier());
            } else {
                Constants.LOG.info("Streams Reflowing: fast terrain mode OFF for {} -- using full-accuracy sampling"
                                + " (world generation will be slower).", level.dimension().identifier());
            }
            final TerrainSampler landHeight = fastCal.land();
            final TerrainSampler estimator = fastCal.estimator();
            final boolean hybridGrid = fastCal.hybridGrid();
            final int gradePolicy = fastCal.gradePolicy();
            final BandCorrection gradeCorr = fastCal.corr();
            final TerrainSampler gradeRawEst = fastCal.rawEst();
            final boolean baked = fastCal.baked();
            // Solidity test for openAt; null for generators without a noise router.
            final DensityFunction solidity = generator instanceof NoiseBasedChunkGenerator
                ? randomState.router().preliminarySurfaceLevel() : null;
            // Each call repeats the biome probe at sea level for the ocean check in height,
            // groundHeight and groundHeightExact.
            TerrainSampler sampler = new TerrainSampler() {

                /** Ocean columns return {@code 0} under fastOceanSkip; land uses the land sampler. */
                @Override
                public double height(int x, int z) {
                    return fastOceanSkip && biomeSource.getNoiseBiome(QuartPos.fromBlock(x), oceanProbeY,
                            QuartPos.fromBlock(z), climateSampler).is(BiomeTags.IS_OCEAN)
                            ? 0 : landHeight.height(x, z);
                }

                @Override
                public double groundHeight(int x, int z) {
                    // Same value as height(), which under ON is the corrected estimate one block
                    // down.
                    if (gradePolicy == 2) {
                        return height(x, z);
                    }
                    // Corrected estimate where its band is grade-safe, else real terrain.
                    if (gradePolicy == 1) {
                        // gradeCorr and gradeRawEst are set whenever the policy is 1.
                        double rawE = gradeRawEst.height(x, z);
                        if (gradeCorr.gradeSafe(rawE)) {
                            // The -1 matches the one-block drop of the ON land sampler.
                            return gradeCorr.correct(rawE) - 1;
                        }
                    }
                    // Policy 0, or a band not proven grade-safe: real terrain.
                    return fastOceanSkip && biomeSource.getNoiseBiome(QuartPos.fromBlock(x),
                            oceanProbeY, QuartPos.fromBlock(z),
                            climateSampler).is(BiomeTags.IS_OCEAN)
                            ? 0 : realHeight.height(x, z);
                }

                @Override
                public double groundHeightExact(int x, int z) {
                    return fastOceanSkip && biomeSource.getNoiseBiome(QuartPos.fromBlock(x), oceanProbeY,
                            QuartPos.fromBlock(z), climateSampler).is(BiomeTags.IS_OCEAN)
                            ? 0 : realHeight.height(x, z);
                }

                @Override
                public boolean bakedCalibration() {
                    return baked;
                }

                @Override
                public boolean hasEstimate() {
                    return estimator != null;
                }

                @Override
                public boolean useHybridGridFill() {
                    return hybridGrid;
                }

                @Override
                public double estimate(int x, int z) {
                    // Without an estimator this falls back to height(), which can be a real
                    // terrain call.
                    return estimator != null ? estimator.height(x, z) : height(x, z);
                }

                @Override
                public double surfaceHeight(int x, int z) {
                    // Ocean columns answer sea level without sampling terrain.
                    if (biomeSource.getNoiseBiome(QuartPos.fromBlock(x), oceanProbeY,
                            QuartPos.fromBlock(z), climateSampler).is(BiomeTags.IS_OCEAN)) {
                        // Not gated by fastOceanSkip: ocean columns always answer sea level here.
                        return seaLevel;
                    }
                    return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
                }

                @Override
                public boolean openAt(int x, int y, int z) {
                    if (solidity == null) {
                        return y > height(x, z); // no density function: compare with the column height
                    }
                    // Same threshold as estimateSurface, so open here agrees with the estimate's
                    // solid/open test.
                    return solidity.compute(new DensityFunction.SinglePointContext(x, y, z))
                            <= FAST_SURFACE_DENSITY;
                }
            };
            // Memoize height samples over the engine's lifetime.
            final CachingTerrainSampler cachedSampler = new CachingTerrainSampler(sampler, SAMPLE_CACHE_MAX, 0.0);
            // Unlike the ocean checks, wetness probes the biome at the given y.
            WetnessSampler wetness = (x, y, z) ->
                    Services.PLATFORM.biomeWetness(biomeSource.getNoiseBiome(
                            QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), climateSampler));
            final int gridSpacing = Services.PLATFORM.gridSpacing();
            RiverEngine engine = new RiverEngine(seed,
                    StreamsConfig.defaults(
                            gridSpacing,
                            Services.PLATFORM.widthScale(),
                            Services.PLATFORM.plateScale(),
                            Services.PLATFORM.terrainSampleSpacing(),
                            Services.PLATFORM.valleySnapRadius())
                            .withMinRiverAccumulation(STREAM_RATE_BASE)
                            .withWetnessMultiplier(Services.PLATFORM.wetnessMultiplier())
                            .withWetnessDryFloor(Services.PLATFORM.wetnessDryFloor())
                            .withConnect(Services.PLATFORM.connectNearbyWater(),
                                    Services.PLATFORM.connectRadius())
                            .withSinkRooted(Services.PLATFORM.sinkRooted())
                            .withGrowDensity(Services.PLATFORM.growDensity())
                            .withConfineToBanks(Services.PLATFORM.confineToBanks())
                            .withContainmentBerm(Services.PLATFORM.containmentBerm())
                            .withAppearance(Services.PLATFORM.meanderStrength(),
                                    Services.PLATFORM.baseWidth(), Services.PLATFORM.maxWidth(),
                                    Services.PLATFORM.streamDepth())
                            .withBankNoise(Services.PLATFORM.bankNoise()),
                    cachedSampler, wetness);
            // Ocean-skipped share of all samples; 0 when no samples were taken.
            engine.setBuildListener((key, real, oceanSkipped, millis, segments) -> {
                int total = real + oceanSkipped;
                int pct = total > 0 ? oceanSkipped * 100 / total : 0;
                Constants.LOG.debug("Built river region {} @ gridSpacing {}: {} samples"
                                + " ({} real, {} ocean-skipped = {}%), {} segments, {} ms,"
                                + " sample-cache {}% hits",
                        key, gridSpacing, total, real, oceanSkipped, pct, segments,
                        String.format("%.1f", millis), cachedSampler.hitPercent());
            });
            // Persist this world's region networks across restarts; without a store the
            // networks only live in memory.
            try {
                String dim = level.dimension().identifier().toString()
                        .replace(':', '_').replace('/', '_');
                Path cacheDir = level.getServer().getWorldPath(LevelResource.ROOT)
                        .resolve("pritavan").resolve(dim);
                // Same directory as the calibration file. A failed store leaves the engine working
                // with in-memory networks.
                engine.setNetworkStore(new FileNetworkStore(cacheDir, seed, engine.config()));
            } catch (RuntimeException e) {
                Constants.LOG.warn("River network cache unavailable; networks won't persist this session ({})",
                        e.toString());
            }
            // Only a fully built engine is stored. If construction throws, no entry remains and
            // the next call retries.
            ENGINES.put(level, engine);

            if (level.dimension().equals(Level.OVERWORLD)) {
                active = engine;
                StreamPrefetcher.warmWorldOrigin(engine);
            }

            return engine;
        }
    }

    /**
     * The engine of the most recently created or reused overworld, or null when there is none.
     */
    public static RiverEngine active() {
        return active;
    }

    /**
     * True when the structure's bounding box, padded by three blocks, touches the stream
     * corridor at a point where the box reaches within six blocks of the water surface.
     * Returns false without an active engine or when the plates around the box are not ready.
     */
    public static boolean structureFootprintOnStream(BoundingBox box) {
        // The volatile is read once, so a concurrent clearActive cannot null it mid-call.
        RiverEngine engine = active;
        if (engine == null) {
            return false;
        }
        int pad = 3;
        int step = 8; // one sample every 8 blocks per axis, clamped so the far edges are sampled
        // Example: a box spanning 0 to 20 on x and 0 to 10 on z gives halves of 14 and 9, and a
        // readiness radius of about 16.6 around its centre.
        double halfX = (box.maxX() - box.minX()) / 2.0 + pad + 1;
        double halfZ = (box.maxZ() - box.minZ()) / 2.0 + pad + 1;
        if (!engine.platesReadyNear((box.minX() + box.maxX()) / 2.0, (box.minZ() + box.maxZ()) / 2.0,
                Math.sqrt(halfX * halfX + halfZ * halfZ))) {
            return false;
        }
        final int x0 = box.minX() - pad, x1 = box.maxX() + pad;
        final int z0 = box.minZ() - pad, z1 = box.maxZ() + pad;

        // Runs up to one step past x1 and clamps, so the padded far edge is always sampled: x0 -3
        // and x1 23 sample -3, 5, 13, 21 and 23.
        for (int x = x0; x <= x1 + step - 1; x += step) {
            int sx = Math.min(x, x1);

            for (int z = z0; z <= z1 + step - 1; z += step) {
                int sz = Math.min(z, z1);

                // Counts only when the box top reaches at least 6 blocks below the water surface.
                if (engine.inCorridor(sx, sz) && box.maxY() >= engine.plan(sx, sz).waterSurfaceY() - 6) {
                    return true;
                }
            }
        }

        return false;
    }

    /** Drops the engine of an unloaded level (and the active pointer if it was that engine),
     *  plus the level's flow fields. */
    public static void unloadLevel(ServerLevel level) {
        RiverEngine removed;
        synchronized (ENGINES) {
            removed = ENGINES.remove(level);
        }
        // The active pointer is cleared only when it was this level's engine.
        if (removed != null && removed == active) {
            active = null;
        }

        RiverFlowFields.unloadLevel(level);
    }

    /** Drops every cached engine, the active pointer, pending prefetches, flow data and chunk
     *  plans. */
    public static void clearActive() {
        // Cleared before the map, so active() stops returning an engine that is about to be
        // dropped.
        active = null;

        synchronized (ENGINES) {
            ENGINES.clear();
        }
        StreamPrefetcher.clearPending();
        RiverFlowFields.clear();
        StreamFlowGrid.clear();
        ChunkPlanCache.clear();
    }
}
