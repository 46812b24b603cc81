package dev.pritavan.core;

import dev.pritavan.Constants;
import dev.pritavan.core.cache.NetworkStore;
import dev.pritavan.core.cache.PlateRiverCache;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.NetworkTracer;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSample;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The river authority of one world: river networks, lakes, the carving plan and calibrated terrain.
 *
 * <p>Networks are built per plate and cached; per-thread single-entry caches sit in front of the
 * shared plate caches, and an optional {@link NetworkStore} persists base plate networks.
 */
public final class RiverEngine {
    /** {@code height} value that marks a column the tracer skips as ocean. */
    public static final double OCEAN_SKIP_HEIGHT = 0;
    private final long seed;
    /** Whether rivers connect to nearby water across plates. */
    private final boolean connectNearby;
    /** Widest channel footprint: maximum width plus banks, with two blocks of slack. */
    private final double reach;
    /** Radius for sample searches: {@link #reach}, widened to {@code connectRadius} when rivers
     *  connect to nearby water. */
    private final double searchRadius;
    private final StreamsConfig config;
    private final TerrainSampler terrain;
    /** Wetness source handed to the tracer. */
    private final WetnessSampler wetness;
    private final PlateLattice plates;
    private final PlateRiverCache plateCache = new PlateRiverCache();
    private final PlateRiverCache connectedCache = new PlateRiverCache();

    /** Every per-thread cache array, for memory reports; an array goes once its thread drops it. */
    private final Set<Object> threadArrays = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private <T> T tracked(T array) {
        threadArrays.add(array);
        return array;
    }

    /** Per-thread single-entry caches in front of the shared plate caches. */
    private final ThreadLocal<Object[]> connectedLastCache = ThreadLocal.withInitial(() -> tracked(new Object[2]));
    private final ThreadLocal<Object[]> baseLastCache = ThreadLocal.withInitial(() -> tracked(new Object[2]));

    /** Per-thread last column checked by {@link #inCorridor}: {packed column, result}. */
    private final ThreadLocal<long[]> corridorLastCache = ThreadLocal.withInitial(() -> tracked(new long[]{Long.MIN_VALUE, 0L}));

    /** Size of the per-thread direct-mapped cache behind {@link #vetoProbeAt}. */
    private static final int PROBE_CACHE_SIZE = 512;
    private final ThreadLocal<long[]> probeKeys = ThreadLocal.withInitial(() -> {
        long[] keys = new long[PROBE_CACHE_SIZE];
        // Long.MIN_VALUE marks an empty slot, because zero is the packed key of column (0, 0).
        Arrays.fill(keys, Long.MIN_VALUE);
        return tracked(keys);
    });
    private final ThreadLocal<long[]> probeValues = ThreadLocal.withInitial(() -> tracked(new long[PROBE_CACHE_SIZE]));

    /** Per-thread direct-mapped cache behind {@link #planLean}, the same size as the probe cache. */
    private final ThreadLocal<long[]> planKeys = ThreadLocal.withInitial(() -> {
        long[] keys = new long[PROBE_CACHE_SIZE];
        Arrays.fill(keys, Long.MIN_VALUE);
        return tracked(keys);
    });
    private final ThreadLocal<ColumnPlan[]> planValues = ThreadLocal.withInitial(() -> tracked(new ColumnPlan[PROBE_CACHE_SIZE]));

    /** Lean plan queries made on this thread; a diagnostic. */
    public static final ThreadLocal<Integer> LEAN_CALLS = ThreadLocal.withInitial(() -> 0);

    /** Why this thread is about to demand plates; handed to the build requester with each demand. */
    public static final ThreadLocal<String> DEMAND_REASON = new ThreadLocal<>();

    /** Builds plates someone waits on, off the waiting thread. */
    @FunctionalInterface
    public interface BuildRequester {
        void request(RiverEngine engine, PlateKey plate, String reason);
    }

    private static volatile BuildRequester buildRequester;

    /** @param requester nullable; without one, demanded plates build on the common pool. */
    public static void setBuildRequester(BuildRequester requester) {
        buildRequester = requester;
    }

    /** Whether streams are planned at all; lakes are planned either way. */
    private volatile boolean streamsEnabled = true;
    /** Whether barred biomes were already kept out while planning. */
    private volatile boolean biomeBarAtPlanning;
    /** Whether estimates are cheap enough to use: 0 not judged yet, 1 yes, 2 no. */
    private volatile int estCostVerdict;
    private volatile IntConsumer estCostPersist;

    /**
     * Optional per-plate build reporter. Fires once per plate build, on whichever thread runs the
     * build, so the listener must be thread-safe.
     */
    @FunctionalInterface
    public interface BuildListener {
        void onBuilt(PlateKey plate, int maskedSamples, int skippedSamples, double buildMillis, int segments);
    }

    private volatile BuildListener buildListener;

    /** Bed inset below the grade, scaled from half at zero width up to full at width 3. */
    public static int insetFor(double width, StreamsConfig config) {
        // Example: width 0 gives a scale of 0.5, width 1.5 gives 0.75, and width 3 or more gives
        // 1. With ditchInset 4 and width 1.5 the inset is 3.
        double scale = 0.5 + 0.5 * Math.min(1.0, width / 3.0);
        return (int) Math.round(config.ditchInset() * scale);
    }

    /** @param terrain the adapter's view of the level. */
    public RiverEngine(long seed, StreamsConfig config, TerrainSampler terrain) {
        // The default wetness is 1.0 at every column.
        this(seed, config, terrain, (x, z, waterline) -> 1.0);
    }

    public RiverEngine(long seed, StreamsConfig config, TerrainSampler terrain,
                       WetnessSampler wetness) {
        this.seed = seed;
        this.config = config;
        this.terrain = terrain;
        this.wetness = wetness;
        this.plates = new PlateLattice(seed, config.plateScale(), config.plateJitter());
        this.connectNearby = config.connectNearbyWater();
        // Example: maxWidth 8 and bankWidth 1.5 give 8 × 2.5 + 2 = 22.
        this.reach = config.maxWidth() * (1 + config.bankWidth()) + 2;
        this.searchRadius = this.connectNearby ? Math.max(this.reach, config.connectRadius()) : this.reach;
    }

    public StreamsConfig config() { return config; }
    public PlateLattice lattice() { return plates; }
    public NetworkStore networkStore() { return networkStore; }
    public void setStreamsEnabled(boolean enabled) { this.streamsEnabled = enabled; }
    public boolean biomeBarAtPlanning() { return biomeBarAtPlanning; }
    public void setBiomeBarAtPlanning(boolean barred) { this.biomeBarAtPlanning = barred; }
    public int estCostVerdict() { return estCostVerdict; }
    /** A verdict carried over from an earlier session; 0 leaves it to be judged. */
    public void setEstCostVerdict(int verdict) { this.estCostVerdict = verdict; }
    /** Called once with the verdict when this session judges it. */
    public void setEstCostPersist(IntConsumer persist) { this.estCostPersist = persist; }

    private synchronized void settleEstCost(int verdict) {
        if (estCostVerdict != 0) return;
        estCostVerdict = verdict;
        IntConsumer persist = estCostPersist;
        if (persist != null) persist.accept(verdict);
    }

    /** Ground height as carving reads it. */
    public double groundHeight(int blockX, int blockZ) { return terrain.groundHeight(blockX, blockZ); }
    /**
     * Plates are looked up at the column centre.
     */
    public PlateKey plateAt(int blockX, int blockZ) { return plates.plateAt(blockX + 0.5, blockZ + 0.5); }

    /** @param listener nullable to detach. */
    public void setBuildListener(BuildListener listener) {
        this.buildListener = listener;
    }

    private volatile NetworkStore networkStore;

    /** Disk persistence for base plate networks. Only base keys persist; connected composites
     *  rebuild from them. null detaches; affects plates started afterwards. */
    public void setNetworkStore(NetworkStore store) {
        this.networkStore = store;
    }

    /** Network for a plate: connected to nearby water when that is enabled, otherwise the
     *  plate-local base network. */
    public RiverNetwork networkFor(PlateKey key) {
        if (!connectNearby) return baseFor(key);
        Object[] last = connectedLastCache.get();
        // The cache starts with a null key, so the first call on each thread falls through to the
        // shared cache.
        if (key.equals(last[0])) return (RiverNetwork) last[1];
        RiverNetwork net = connectedCache.get(key, () -> NetworkTracer.connectNetwork(key, this::baseFor, plates, terrain, config, seed),
                () -> NetworkTracer.connectNetwork(key, this::baseFor, plates, terrain, config, seed));
        last[0] = key;
        last[1] = net;
        return net;
    }

    /** Plate-local network only; the input for connected networks. */
    public RiverNetwork baseFor(PlateKey key) {
        Object[] last = baseLastCache.get();
        if (key.equals(last[0])) return (RiverNetwork) last[1];
        RiverNetwork net = loadOrBuild(key);
        last[0] = key;
        last[1] = net;
        return net;
    }

    private RiverNetwork loadOrBuild(PlateKey key) {
        // The store is re-read per miss, so attaching one mid-session affects plates started afterwards.
        return plateCache.get(key, () -> {
            // The volatile field is read once, so load and save use the same store even if it is
            // swapped during the build.
            NetworkStore store = networkStore;
            if (store != null) {
                RiverNetwork persisted = store.load(key);
                if (persisted != null) return persisted;
            }
            RiverNetwork built = buildTracked(key);
            // Only freshly built networks are saved; networks loaded from the store are not
            // written back.
            if (store != null) store.save(key, built);
            return built;
        }, () -> buildTracked(key));
    }

    // Build activity, shared by all engines, for buildingNetworks().
    private static final AtomicInteger buildersActive = new AtomicInteger();
    /**
     * Starting 60 s in the past makes buildingNetworks() false until the first build. Differences
     * of nanoTime values stay correct even if the counter wraps.
     */
    private static volatile long lastBuildNanos = System.nanoTime() - 60_000_000_000L; // starts settled

    /** True while a network build is in flight or finished within the last 0.7 s. */
    public static boolean buildingNetworks() {
        // 700,000,000 ns is the 0.7 s settle window.
        return buildersActive.get() > 0 || System.nanoTime() - lastBuildNanos < 700_000_000L;
    }

    private RiverNetwork buildTracked(PlateKey key) {
        buildersActive.incrementAndGet();
        try {
            return buildWithListener(key);
        } finally {
            buildersActive.decrementAndGet();
            // stamped at completion, so the settle window starts after the build
            lastBuildNanos = System.nanoTime();
        }
    }

    private RiverNetwork buildWithListener(PlateKey key) {
        TerrainSampler sampler = calibratedSampler(key);
        BuildListener listener = buildListener;
        if (listener == null) {
            return NetworkTracer.build(new PlateDomain(plates, key), sampler, wetness, config, seed);
        }
        // With a listener attached, count the reads the build makes.
        int[] masked = {0};
        // Single-element arrays let the anonymous sampler update counters that the lambda-style
        // capture requires to be effectively final.
        int[] skipped = {0};
        TerrainSampler counting = new TerrainSampler() {
            @Override public double height(int x, int z) {
                double h = sampler.height(x, z);
                // A height equal to OCEAN_SKIP_HEIGHT counts as skipped. surfaceHeight is always
                // counted as masked.
                if (h == OCEAN_SKIP_HEIGHT) skipped[0]++; else masked[0]++;
                return h;
            }
            @Override public double surfaceHeight(int x, int z) { masked[0]++; return sampler.surfaceHeight(x, z); }
            @Override public double groundHeight(int x, int z) {
                double h = sampler.groundHeight(x, z);
                if (h == OCEAN_SKIP_HEIGHT) skipped[0]++; else masked[0]++;
                return h;
            }
            @Override public double groundHeightExact(int x, int z) {
                double h = sampler.groundHeightExact(x, z);
                if (h == OCEAN_SKIP_HEIGHT) skipped[0]++; else masked[0]++;
                return h;
            }
            @Override public boolean bakedCalibration() { return sampler.bakedCalibration(); }
            @Override public boolean hasEstimate() { return sampler.hasEstimate(); }
            @Override public boolean useHybridGridFill() { return sampler.useHybridGridFill(); }
            @Override public double estimate(int x, int z) { return sampler.estimate(x, z); }
            @Override public boolean openAt(int x, int z, int waterline) { return sampler.openAt(x, z, waterline); }
            @Override public boolean outletBiomeOk(int x, int y, int z) { return sampler.outletBiomeOk(x, y, z); }
        };
        long start = System.nanoTime();
        RiverNetwork network = NetworkTracer.build(new PlateDomain(plates, key), counting, wetness, config, seed);
        // Elapsed nanoseconds divided by 1e6 gives fractional milliseconds.
        listener.onBuilt(key, masked[0], skipped[0], (System.nanoTime() - start) / 1.0e6, network.segmentCount());
        return network;
    }

    private static long packCoords(int x, int z) {
        // The low 32 bits of the shifted x are zero, so the XOR acts as an OR and each (x, z) pair
        // packs to a distinct long.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    // floors an estimate to the start of its 16-block band
    private static int snapToGrid(double estimate) {
        // Floors toward negative infinity: 70.5 maps to 64 and -3 maps to -16.
        return (int) (Math.floor(estimate / GRID_CELL) * GRID_CELL);
    }

    /** Probe stride in grid spacings, before doubling to stay within {@link #MAX_PROBE_POINTS}. */
    private static final int BAKED_CELL_FACTOR = 8;
    /** Most probe points per plate. */
    private static final int MAX_PROBE_POINTS = 1024;
    /** Fewest verified samples before the cost and table checks apply. */
    private static final int MIN_ANCHOR_COUNT = 30;
    /** Estimate-to-read cost ratio above which the plate uses exact reads. */
    private static final double ESTIMATE_COST_LIMIT = 0.7;
    /** How far the served reading may lie above the exact one. */
    private static final double BAND_UPPER_TOLERANCE = 2.0;
    /** Served readings this far or more above the exact one are not counted as samples. */
    private static final double PINNED_RESIDUAL = 6.0;
    /** How far the served reading may lie below the exact one. */
    private static final double BAND_TOLERANCE = 6.0;
    /** Height of one verification band. */
    private static final double GRID_CELL = 16.0;
    /** Fewest samples in a band before it can be marked suspect. */
    private static final int MIN_BAND_POINTS = 6;
    /** Share of failing samples above which a band is suspect. */
    private static final double MIN_FAIL_FRACTION = 0.1;
    /** Share of failing samples above which the whole table is rejected. */
    private static final double MAX_FAIL_FRACTION = 0.25;

    /**
     * The adapter's sampler, wrapped for a baked-calibration backend (see {@link
     * TerrainSampler#bakedCalibration()}): exact ground heights are probed on a grid over the plate
     * and compared with the served readings per 16-block estimate band. If estimates cost too much
     * relative to exact reads, or too many probes fail, the plate is served exact reads throughout.
     * Otherwise the probed anchors are served directly, bands that failed verification get exact
     * ground reads, and everything else falls through to the adapter.
     */
    private TerrainSampler calibratedSampler(PlateKey key) {
        if (!terrain.bakedCalibration()) return terrain;
        PlateDomain domain = new PlateDomain(plates, key);
        int grid = config.gridSpacing();
        int spacing = Math.max(grid, config.terrainSampleSpacing());
        // Grid-aligned stride, doubled until the plate needs no more than MAX_PROBE_POINTS probes.
        int step0 = Math.max(1, (int) Math.round(RiverEngine.BAKED_CELL_FACTOR * (double) grid / spacing)) * spacing;
        int n = RiverEngine.MAX_PROBE_POINTS;
        int step = step0;
        while ((long) ((domain.maxX - domain.minX) / step + 1) * ((domain.maxZ - domain.minZ) / step + 1) > n) step *= 2;
        final int fStep = step;
        // Snap to absolute grid multiples so probe points coincide with later build lookups.
        int startX = Math.floorDiv(domain.minX, fStep) * fStep;
        int startZ = Math.floorDiv(domain.minZ, fStep) * fStep;
        List<int[]> points = new ArrayList<>();
        for (int x = startX; x <= domain.maxX; x += fStep) {
            for (int z = startZ; z <= domain.maxZ; z += fStep) {
                if (!domain.contains(x, z)) continue;
                if (terrain.height(x, z) == OCEAN_SKIP_HEIGHT) continue; // ocean: nothing to anchor
                points.add(new int[]{x, z});
            }
        }
        // Probe in parallel: an exact read and an estimate per point, timing each.
        double[] readsAt = new double[points.size()];
        double[] estsAt = new double[points.size()];
        AtomicLong readNanos = new AtomicLong();
        AtomicLong estNanos = new AtomicLong();
        // Each task writes only its own index, and the timers are atomic because the tasks run on
        // several threads.
        LowResGrid.parallelFor(points.size(), i -> {
            int[] p = points.get(i);
            long t0 = System.nanoTime();
            readsAt[i] = terrain.groundHeightExact(p[0], p[1]);
            long t1 = System.nanoTime();
            estsAt[i] = terrain.estimate(p[0], p[1]);
            readNanos.addAndGet(t1 - t0);
            estNanos.addAndGet(System.nanoTime() - t1);
        });
        Map<Long, Double> residual = new HashMap<>(points.size() * 2);
        Map<Integer, int[]> bands = new HashMap<>(); // band start -> {samples, fails}
        int samples = 0;
        int fails = 0;
        for (int i = 0; i < points.size(); i++) {
            int[] p = points.get(i);
            double read = readsAt[i];
            if (read == OCEAN_SKIP_HEIGHT) continue;
            // The exact read is stored as the anchor before the pinned check below, so columns
            // excluded from the band statistics are still served their exact height.
            residual.put(packCoords(p[0], p[1]), read);
            double served = terrain.groundHeight(p[0], p[1]);
            // served minus exact: a sample fails above +BAND_UPPER_TOLERANCE or below -BAND_TOLERANCE
            double residualReal = served - read;
            // Readings served 6 or more above the exact one are left out of the counts entirely,
            // so upward failures only come from the range (+2, +6).
            if (residualReal >= PINNED_RESIDUAL) continue;
            // Bands are keyed by the estimate at the point, not by the exact read, because the
            // wrapper's groundHeight can only see the estimate when it picks a band.
            int[] band = bands.computeIfAbsent(snapToGrid(estsAt[i]), b -> new int[2]);
            band[0]++;
            samples++;
            if (residualReal > BAND_UPPER_TOLERANCE || residualReal < -BAND_TOLERANCE) {
                band[1]++;
                fails++;
            }
        }
        boolean diag = Boolean.getBoolean("pritavan.caldiag");
        TerrainSampler real = terrain;
        // A readNanos of zero would otherwise divide by zero in the ratio below.
        // A verdict already reached (this session or an earlier one) stands for every plate.
        int verdict = estCostVerdict;
        boolean overBudget = verdict == 2 || (verdict == 0 && samples >= MIN_ANCHOR_COUNT
                && readNanos.get() > 0
                && (double) estNanos.get() / readNanos.get() > ESTIMATE_COST_LIMIT);
        if (verdict == 0 && samples >= MIN_ANCHOR_COUNT && readNanos.get() > 0) settleEstCost(overBudget ? 2 : 1);
        if (overBudget && diag) {
            Constants.LOG.info("[SR-BAKEDCAL] plate {},{}: estimate cost {}% of a real read -> real sampling for this plate",
                    key.cx(), key.cz(), Math.round(100.0 * estNanos.get() / readNanos.get()));
        }
        // Example: 40 samples with 11 fails rejects the table (11 > 10). Below 30 samples only the
        // cost check can reject, and that check also needs 30 samples.
        boolean tableGate = overBudget || (samples >= MIN_ANCHOR_COUNT && fails > samples * MAX_FAIL_FRACTION);
        Set<Integer> suspectBands = new HashSet<>();
        for (Map.Entry<Integer, int[]> band : bands.entrySet()) {
            int[] counts = band.getValue();
            // A band with enough samples is suspect once more than a tenth of them fail.
            if (counts[0] >= MIN_BAND_POINTS && counts[1] > counts[0] * MIN_FAIL_FRACTION) suspectBands.add(band.getKey());
        }
        if (!tableGate && !suspectBands.isEmpty() && diag) {
            Constants.LOG.info("[SR-BAKEDCAL] plate {},{}: bands {} failed verification ({}/{} points outside [-{},+{}]) -> real grades for those bands only; {} anchors kept",
                    key.cx(), key.cz(), new TreeSet<>(suspectBands), fails, samples,
                    BAND_TOLERANCE, BAND_UPPER_TOLERANCE, residual.size());
        }
        if (tableGate) {
            if (diag) {
                Constants.LOG.info("[SR-BAKEDCAL] plate {},{} failed table verification ({}/{} outside [-{},+{}]) -> real sampling for this plate",
                        key.cx(), key.cz(), fails, samples, BAND_TOLERANCE, BAND_UPPER_TOLERANCE);
            }
            // exact reads for every height query
            return new TerrainSampler() {
                @Override public double height(int x, int z) { return real.groundHeightExact(x, z); }
                @Override public double groundHeight(int x, int z) { return real.groundHeightExact(x, z); }
                @Override public double groundHeightExact(int x, int z) { return real.groundHeightExact(x, z); }
                @Override public double surfaceHeight(int x, int z) { return real.surfaceHeight(x, z); }
                @Override public boolean openAt(int x, int z, int waterline) { return real.openAt(x, z, waterline); }
                @Override public boolean outletBiomeOk(int x, int y, int z) { return real.outletBiomeOk(x, y, z); }
            };
        }
        // With no anchors and no suspect bands, wrapping would change nothing.
        if (residual.isEmpty() && suspectBands.isEmpty()) {
            return real;
        }
        // Anchored columns serve the probed value; suspect bands get exact ground reads.
        return new TerrainSampler() {
            @Override public double height(int x, int z) {
                Double anchored = residual.get(packCoords(x, z));
                return anchored != null ? anchored : terrain.height(x, z);
            }
            @Override public double groundHeight(int x, int z) {
                Double anchored = residual.get(packCoords(x, z));
                if (anchored != null) return anchored;
                // The isEmpty test avoids an estimate call per column when no band failed.
                if (!suspectBands.isEmpty() && suspectBands.contains(snapToGrid(terrain.estimate(x, z)))) {
                    return terrain.groundHeightExact(x, z);
                }
                return terrain.groundHeight(x, z);
            }
            @Override public double groundHeightExact(int x, int z) {
                Double anchored = residual.get(packCoords(x, z));
                return anchored != null ? anchored : terrain.groundHeightExact(x, z);
            }
            @Override public double surfaceHeight(int x, int z) { return terrain.surfaceHeight(x, z); }
            @Override public boolean hasEstimate() { return terrain.hasEstimate(); }
            @Override public double estimate(int x, int z) { return terrain.estimate(x, z); }
            @Override public boolean useHybridGridFill() { return terrain.useHybridGridFill(); }
            @Override public boolean bakedCalibration() { return terrain.bakedCalibration(); }
            @Override public boolean openAt(int x, int z, int waterline) { return terrain.openAt(x, z, waterline); }
            @Override public boolean outletBiomeOk(int x, int y, int z) { return terrain.outletBiomeOk(x, y, z); }
        };
    }

    public RiverNetwork networkAt(int blockX, int blockZ) { return networkFor(plateAt(blockX, blockZ)); }

    /** Carving plan for one column; {@link ColumnPlan#NONE} outside every river corridor. */
    public ColumnPlan plan(int blockX, int blockZ) {
        return plan(blockX, blockZ, false);
    }

    /** Like {@link #plan}, but the fluid direction is the raw flow direction, without the
     *  look-ahead queries; cached per thread. */
    public ColumnPlan planLean(int blockX, int blockZ) {
        LEAN_CALLS.set(LEAN_CALLS.get() + 1);
        long packed = ((long) blockX << 32) ^ (blockZ & 0xffffffffL);
        // Same slot choice as vetoProbeAt.
        int slot = (int) (((blockX * 31L + blockZ) & 0x7fffffffL) & 0x1ffL);
        long[] keys = planKeys.get();
        ColumnPlan[] values = planValues.get();
        if (keys[slot] == packed) return values[slot];
        ColumnPlan result = plan(blockX, blockZ, true);
        keys[slot] = packed;
        values[slot] = result;
        return result;
    }

    /** Slots of each per-thread plan and probe cache. */
    public static int planCacheSlots() { return PROBE_CACHE_SIZE; }

    private ColumnPlan plan(int blockX, int blockZ, boolean lean) {
        double x = blockX + 0.5;
        double z = blockZ + 0.5;
        double searchReach = searchRadius;
        RiverSample placement = sampleNearest(x, z, searchReach);
        if (placement == null) return ColumnPlan.NONE;
        double halfWidth = placement.width();
        double distance = placement.distance();
        // The bank band is at least 5 blocks. Example: half width 4 and bankWidth 1.5 give max(5,
        // 6) = 6, so the corridor ends at distance 10.
        double carveBand = Math.max(5.0, halfWidth * config.bankWidth());
        if (distance > halfWidth + carveBand) return ColumnPlan.NONE;
        double b = placement.gradeY();
        // Cut floor: the grade minus the inset, never below one block under sea level.
        int cutFloor = Math.max(config.seaLevel() - 1, (int) Math.floor(b) - insetFor(halfWidth, config));
        // Bed floor: below the cut floor by the stream depth, at least one block.
        int bedFloor = cutFloor - bedDepth(halfWidth, placement.slope());
        boolean interior = distance <= halfWidth;
        // u runs from 0 at the channel edge to 1 at the outer edge of the corridor; interior
        // columns get 0.
        double u = Math.max(0.0, Math.min(1.0, (distance - halfWidth) / carveBand));
        double bankTaper = Math.pow(u, config.aRiver());
        double[] sigma = lean ? new double[]{placement.dirX(), placement.dirZ()}
                : channelDirection(x, z, distance, halfWidth, placement.dirX(), placement.dirZ(), interior, searchReach);
        return new ColumnPlan(interior, true, cutFloor, bedFloor,
                bankTaper, distance, halfWidth, b, placement.slope(), placement.dirX(), placement.dirZ(),
                placement.terminal(), placement.source(), placement.upstreamSlope(),
                sigma[0], sigma[1], placement.distToOutlet());
    }

    /** Bed depth below the cut floor, from the width and streamDepth, deepened on steep streams by
     *  the hydraulic depthRatio (a slope of 1 in 20 doubles it at ratio 1); at least one block. */
    private int bedDepth(double halfWidth, double slope) {
        double ratio = config.hydraulics() == null ? 0 : config.hydraulics().depthRatio();
        return Math.max(1, (int) Math.round(2.0 * halfWidth * config.streamDepth() * (1 + ratio * Math.min(2.0, 20.0 * Math.max(0, slope)))));
    }

    /** Nearest river sample across all plates within {@code maxDist}. */
    private RiverSample sampleNearest(double x, double z, double maxDist) {
        return sampleNearestAmong(plates.platesWithin(x, z, maxDist), x, z, maxDist);
    }

    /** Nearest river sample within {@code maxDist} among the networks of these plates only. */
    private RiverSample sampleNearestAmong(PlateKey[] keys, double x, double z, double maxDist) {
        if (!streamsEnabled) return null;
        RiverSample best = null;
        for (PlateKey k : keys) {
            RiverSample s = networkFor(k).sample(x, z, maxDist);
            if (s != null && (best == null || s.distance() < best.distance())) best = s;
        }
        return best;
    }

    /** Flow direction inside the channel, turned toward the direction ahead and leaned by the side
     *  of the channel the column is on; outside the channel the raw direction is returned. */
    private double[] channelDirection(double x, double z, double distance, double width,
                                      double dirX, double dirZ, boolean insideChannel, double maxDist) {
        double rn = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // A zero-length direction or a channel narrower than 0.5 keeps the raw direction, avoiding
        // a division by a near-zero length.
        if (!insideChannel || rn < 1.0e-6 || width < 0.5) return new double[]{dirX, dirZ};
        double wax = dirX / rn;
        double waz = dirZ / rn;
        // left-hand normal of the flow
        double nx = -waz;
        double nz = wax;
        // The look-ahead distance is at least 4 blocks.
        double ahead = Math.max(4.0, width);
        RiverSample eye = sampleNearest(x + wax * ahead, z + waz * ahead, maxDist);
        double sigma = 0.0;
        if (eye != null) {
            double en = Math.sqrt(eye.dirX() * eye.dirX() + eye.dirZ() * eye.dirZ());
            if (en > 1.0e-6) {
                // sine of the turn between here and the sample ahead
                sigma = wax * (eye.dirZ() / en) - waz * (eye.dirX() / en);
            }
        }
        // Probe 1.5 blocks along the normal: closer water there means the column is on the other side.
        RiverSample away = sampleNearest(x + nx * 1.5, z + nz * 1.5, maxDist);
        double toward = (away != null && away.distance() < distance) ? -distance : distance;
        // Inside the channel the distance is at most the width, so the clamp only matters at the
        // edge.
        double lean = Math.max(-1.0, Math.min(1.0, toward / width));
        sigma = 1.5 * sigma * lean;
        // width change ahead adds a clamped contribution
        sigma += Math.max(-0.5, Math.min(0.5, 2.0 * (eye != null ? (eye.width() - width) / ahead : 0.0) * lean));
        double co = Math.cos(sigma);
        double so = Math.sin(sigma);
        // Rotates the unit flow by sigma radians; the result stays unit length.
        return new double[]{wax * co - waz * so, wax * so + waz * co};
    }

    /** Whether any network's channel covers this column. */
    public boolean inAnyChannel(int blockX, int blockZ) {
        double x = blockX + 0.5;
        double z = blockZ + 0.5;
        // Channel checks use the channel footprint only, not the wider connect radius.
        double channelReach = reach;
        for (PlateKey key : plates.platesWithin(x, z, channelReach)) {
            if (networkFor(key).inAnyChannel(x, z, channelReach)) return true;
        }
        return false;
    }

    /** Whether any plate near the point has at least one river segment. */
    public boolean anyStreamsNear(double x, double z, double radius) {
        for (PlateKey key : plates.platesWithin(x, z, radius + searchRadius)) {
            if (networkFor(key).segmentCount() > 0) return true;
        }
        return false;
    }

    /** Plates whose networks may reach within {@code reach} of the point. */
    public PlateKey[] platesNear(double x, double z, double reach) {
        return plates.platesWithin(x, z, reach + searchRadius);
    }

    /** Whether the column lies within a river corridor (channel plus banks). */
    public boolean inCorridor(int blockX, int blockZ) {
        long packed = ((long) blockX << 32) ^ (blockZ & 0xffffffffL);
        long[] last = corridorLastCache.get();
        if (last[0] == packed) return last[1] != 0L;
        boolean inside = false;
        RiverSample sample = sampleNearest(blockX + 0.5, blockZ + 0.5, searchRadius);
        if (sample != null) {
            // This must match the corridor test in plan(), or inCorridor and plan will disagree
            // about which columns are carved.
            double carveBand = Math.max(5.0, sample.width() * config.bankWidth());
            inside = sample.distance() <= sample.width() + carveBand;
        }
        last[0] = packed;
        last[1] = inside ? 1L : 0L;
        return inside;
    }

    /** Lake surface in the high 32 bits and channel cut floor in the low 32 bits, each
     *  {@link Integer#MIN_VALUE} when absent. */
    public long vetoProbeAt(int blockX, int blockZ) {
        long packed = ((long) blockX << 32) ^ (blockZ & 0xffffffffL);
        // Direct-mapped slot in 0..511, matching PROBE_CACHE_SIZE; colliding columns overwrite
        // each other, and the full packed key is compared on lookup, so a collision only causes a
        // recompute. Example: (1, 2) gives 33 and slot 33; (-1, 0) gives -31, which masks to
        // 0x1e1, slot 481.
        int slot = (int) (((blockX * 31L + blockZ) & 0x7fffffffL) & 0x1ffL);
        long[] keys = probeKeys.get();
        long[] values = probeValues.get();
        if (keys[slot] == packed) return values[slot];
        int cutFloor = Integer.MIN_VALUE;
        RiverSample sample = sampleNearest(blockX + 0.5, blockZ + 0.5, searchRadius);
        // A cut floor is reported only inside the channel, not on the banks. The formula is the
        // same as plan()'s cutFloor.
        if (sample != null && sample.distance() <= sample.width()) {
            cutFloor = Math.max(config.seaLevel() - 1, (int) Math.floor(sample.gradeY()) - insetFor(sample.width(), config));
        }
        // The cut floor is masked to 32 bits so a negative value does not sign-extend into the
        // lake half; a column with neither gives 0x8000000080000000.
        long result = ((long) lakeSurfaceAt(blockX, blockZ) << 32) | (cutFloor & 0xffffffffL);
        keys[slot] = packed;
        values[slot] = result;
        return result;
    }

    /** Level of the lake at this column, or {@link Integer#MIN_VALUE} if there is none. */
    public int lakeSurfaceAt(int blockX, int blockZ) {
        Lake lake = lakeAt(blockX, blockZ);
        return lake == null ? Integer.MIN_VALUE : lake.level();
    }

    /** Lowest lake covering this column across nearby plates, or null. */
    public Lake lakeAt(int blockX, int blockZ) {
        double x = blockX + 0.5;
        double z = blockZ + 0.5;
        Lake best = null;
        // Lakes come from base networks even when rivers connect to nearby water. The lowest level
        // wins where lakes overlap.
        for (PlateKey key : plates.platesWithin(x, z, config.gridSpacing())) {
            Lake lake = baseFor(key).lakeAt(blockX, blockZ);
            if (lake != null && (best == null || lake.level() < best.level())) best = lake;
        }
        return best;
    }

    public boolean isPlateCached(PlateKey key) {
        // Uses the same cache that networkFor reads from.
        return (connectNearby ? connectedCache : plateCache).contains(key);
    }

    public boolean isPlateReady(PlateKey key) {
        return (connectNearby ? connectedCache : plateCache).isReady(key);
    }

    /** Whether every plate near the point has its network ready. */
    public boolean platesReadyNear(double x, double z, double reach) {
        for (PlateKey key : platesNear(x, z, reach)) {
            if (!isPlateReady(key)) return false;
        }
        return true;
    }

    public int cachedPlateCount() {
        // Counts base plate networks only.
        return plateCache.size();
    }

    /** Every settled network the engine caches, base and connected. */
    public void forEachCachedNetwork(Consumer<RiverNetwork> consumer) {
        plateCache.forEachResident(consumer);
        connectedCache.forEachResident(consumer);
    }

    /** The live per-thread cache arrays of every thread, for memory reports. */
    public List<Object> threadCacheArrays() {
        synchronized (threadArrays) {
            return new ArrayList<>(threadArrays);
        }
    }

    /** Drops this thread's caches, and with them the networks they keep alive. */
    public void releaseThreadMemos() {
        connectedLastCache.remove();
        baseLastCache.remove();
        corridorLastCache.remove();
        probeKeys.remove();
        probeValues.remove();
        planKeys.remove();
        planValues.remove();
    }

    /** Plates whose networks may reach into the chunk. */
    public PlateKey[] platesOwningChunk(int chunkX, int chunkZ) {
        // 11.4 covers the chunk from its centre to its corners.
        return platesNear((chunkX << 4) + 8.0, (chunkZ << 4) + 8.0, 11.4);
    }

    /** Plates whose networks may reach into the block box. */
    public PlateKey[] platesTouchingBox(int minX, int minZ, int maxX, int maxZ) {
        return platesNear((minX + maxX + 1) / 2.0, (minZ + maxZ + 1) / 2.0, Math.hypot(maxX - minX + 1, maxZ - minZ + 1) / 2.0);
    }

    public boolean platesReady(PlateKey[] keys) {
        for (PlateKey key : keys) {
            if (!isPlateReady(key)) return false;
        }
        return true;
    }

    /** Completes once every plate is ready (or has failed); demands the ones not built yet, with
     *  this thread's {@link #DEMAND_REASON}. */
    public CompletableFuture<Void> whenPlatesReady(PlateKey[] keys) {
        PlateRiverCache cache = connectNearby ? connectedCache : plateCache;
        CompletableFuture<?>[] ready = new CompletableFuture<?>[keys.length];
        for (int i = 0; i < keys.length; i++) {
            PlateKey key = keys[i];
            ready[i] = cache.whenReady(key);
            if (ready[i].isDone() || cache.contains(key)) continue;
            BuildRequester requester = buildRequester;
            if (requester != null) {
                requester.request(this, key, DEMAND_REASON.get());
            } else {
                CompletableFuture.runAsync(() -> networkFor(key));
            }
        }
        return CompletableFuture.allOf(ready);
    }

    public CompletableFuture<Void> whenPlatesReadyNear(double x, double z, double reach) {
        return whenPlatesReady(platesNear(x, z, reach));
    }

    /** {@link #inCorridor} over the networks of these plates only, uncached. */
    public boolean inCorridorAmong(PlateKey[] keys, int blockX, int blockZ) {
        RiverSample sample = sampleNearestAmong(keys, blockX + 0.5, blockZ + 0.5, searchRadius);
        return sample != null && sample.distance() <= sample.width() + Math.max(5.0, sample.width() * config.bankWidth());
    }

    /** Bed floor that {@link #plan} gives the column, from these plates' networks;
     *  {@link Integer#MAX_VALUE} when no stream is near. */
    public int bedYAmong(PlateKey[] keys, int blockX, int blockZ) {
        RiverSample sample = sampleNearestAmong(keys, blockX + 0.5, blockZ + 0.5, searchRadius);
        if (sample == null) return Integer.MAX_VALUE;
        int cutFloor = Math.max(config.seaLevel() - 1, (int) Math.floor(sample.gradeY()) - insetFor(sample.width(), config));
        return cutFloor - bedDepth(sample.width(), sample.slope());
    }

    /** Whether a corridor of these plates' networks comes within {@code pad} of the 16 by 16
     *  columns starting at the block. */
    public boolean corridorNearChunkAmong(PlateKey[] keys, int blockX, int blockZ, int pad) {
        if (!streamsEnabled) return false;
        for (PlateKey key : keys) {
            if (networkFor(key).corridorTouchesBox(blockX - pad, blockZ - pad, blockX + 15 + pad, blockZ + 15 + pad)) return true;
        }
        return false;
    }

    public boolean corridorNearChunk(int blockX, int blockZ, int radius) {
        return corridorNearChunkAmong(platesTouchingBox(blockX - radius, blockZ - radius, blockX + 15 + radius, blockZ + 15 + radius),
                blockX, blockZ, radius);
    }

    /** Whether any corridor reaches into the block box. */
    public boolean corridorTouchesBox(int minX, int minZ, int maxX, int maxZ) {
        if (!streamsEnabled) return false;
        for (PlateKey key : platesTouchingBox(minX, minZ, maxX, maxZ)) {
            if (networkFor(key).corridorTouchesBox(minX, minZ, maxX, maxZ)) return true;
        }
        return false;
    }

    /** Lowest lake covering the column among these plates, or null. */
    public Lake lakeAtAmong(PlateKey[] keys, int blockX, int blockZ) {
        Lake best = null;
        for (PlateKey key : keys) {
            Lake lake = baseFor(key).lakeAt(blockX, blockZ);
            if (lake != null && (best == null || lake.level() < best.level())) best = lake;
        }
        return best;
    }

    /** Lowest lake with a cell within {@code reach} cells of the column, or null. */
    public Lake lakeNear(int blockX, int blockZ, int reach) {
        Lake best = null;
        for (PlateKey key : plates.platesWithin(blockX + 0.5, blockZ + 0.5, (reach + 1.0) * config.gridSpacing())) {
            Lake lake = baseFor(key).lakeNear(blockX, blockZ, reach);
            if (lake != null && (best == null || lake.level() < best.level())) best = lake;
        }
        return best;
    }

    /** Whether a lake lies within {@code radius} blocks of the 16 by 16 columns starting at the block. */
    public boolean lakeNearChunk(int blockX, int blockZ, int radius) {
        double reach = 11.4 + radius;
        for (PlateKey key : plates.platesWithin(blockX + 8.0, blockZ + 8.0, reach)) {
            for (Lake lake : baseFor(key).lakes()) {
                if (lake.coversWithin(blockX + 8, blockZ + 8, (int) Math.ceil(reach / lake.spacing()))) return true;
            }
        }
        return false;
    }
}
