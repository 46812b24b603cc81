package dev.pritavan.worldgen.compat;

import dev.pritavan.Constants;
import dev.pritavan.core.ColumnKey;
import dev.pritavan.flow.RTFFlowUnderlay;
import dev.pritavan.platform.Services;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads terrain and river data from the TerraForged family of generators
 * (ReTerraForged, its FreeTerraForged fork, and UltraTerraForged) by reflection.
 * Inert when none of them is present: the surface is loaded once, reflectively,
 * and every entry point checks it before touching anything.
 */
public final class RTFBridge {
    /**
     * One mod's worth of generator surface: the same symbols, kept under a
     * different package prefix and class names by each release.
     */
    private static final class Family {
        final String modName;
        final String packagePrefix;
        final String randomStateClassName;
        final String worldLookupClassName;
        final String levelsClassName;
        final String terrainTypeClassName;
        final String applyMethodName;
        final String waterLevelFieldName;
        /**
         * Whether this release's Levels publishes a water level ("water").
         */
        final boolean hasWaterField;
        /**
         * The method on the flow-field holder that returns its flow field, or null
         * where this release has none.
         */
        final String flowFieldMethodName;

        Family(String modName, String packagePrefix, String randomStateClassName,
               String worldLookupClassName, String levelsClassName,
               String terrainTypeClassName, String applyMethodName,
               String waterLevelFieldName, boolean hasWaterField,
               String flowFieldMethodName) {
            this.modName = modName;
            this.packagePrefix = packagePrefix;
            this.randomStateClassName = randomStateClassName;
            this.worldLookupClassName = worldLookupClassName;
            this.levelsClassName = levelsClassName;
            this.terrainTypeClassName = terrainTypeClassName;
            this.applyMethodName = applyMethodName;
            this.waterLevelFieldName = waterLevelFieldName;
            this.hasWaterField = hasWaterField;
            this.flowFieldMethodName = flowFieldMethodName;
        }
    }

    /**
     * The releases of TerraForged this can read, tried in order; the first whose
     * surface resolves is used.
     */
    private static final Family[] FAMILIES = {
        new Family("ReTerraForged", "raccoonman.reterraforged.world.worldgen.",
            "RTFRandomState",
            "cell.heightmap.WorldLookup", "cell.heightmap.Levels",
            "cell.terrain.TerrainType",
            "applyCell",
            "riverWaterLevel", false, "reterraforged$getFlowField"),
        new Family("ReTerraForged", "etcodehome.freeterraforged.world.worldgen.",
            "FTFRandomState",
            "cell.heightmap.WorldLookup", "cell.heightmap.Levels",
            "cell.terrain.TerrainType",
            "applyCell",
            "riverWaterLevel", false, "freeterraforged$getFlowField"),
        new Family("UltraTerraForged", "com.pandaismyname1.ultraterraforged.world.worldgen.",
            "UTFRandomState",
            "heightmap.WorldLookup", "heightmap.Levels",
            "terrain.TerrainType",
            "apply",
            "waterLevel", true, null),
    };

    /** Written under this class's lock; volatile only so the fast path stays cheap. */
    private static volatile boolean initialized;
    private static volatile Surface surface;

    private RTFBridge() {}

    /** Mod ids of the generators this build can read, with the name to report for each. */
    private static final String[][] modIdToFamily = {
        {"reterraforged", "ReTerraForged"},
        {"freeterraforged", "ReTerraForged"},
        {"ultraterraforged", "UltraTerraForged"},
    };


    private static Surface loadSurface() {
        if (!initialized) {
            synchronized (RTFBridge.class) {
                if (!initialized) {
                    // Setting -Dstreamsreflowing.nortf=true skips every family, leaving the
                    // surface null and giving no warning.
                    if (!Boolean.getBoolean("pritavan.nortf")) {
                        for (Family family : FAMILIES) {
                            try {
                                // The first family whose constructor succeeds wins; failures leave
                                // nothing behind, because the constructor throws before the
                                // assignment.
                                surface = new Surface(family);
                                Constants.LOG.debug("Streams Reflowing: {} bridge available ({}{}).",
                                    family.modName, family.packagePrefix,
                                    surface.flowHolderClass == null ? ", no flow field" : "");
                                break;
                            } catch (ReflectiveOperationException | LinkageError e) {
                                // Keeps the surface null, so that after the loop it is non-null
                                // only if some family resolved.
                                surface = null;
                                // Only debug: a missing family is the normal case when the mod is absent.
                                Constants.LOG.debug("Streams Reflowing: no {} bridge for {} ({}).",
                                    family.modName, family.packagePrefix, e.toString());
                            }
                        }
                        // Runs only after every family has been tried.
                        warnUnreadable(surface);
                    }
                    // Set even when the property disabled the bridge or every family failed, so
                    // the lookup runs at most once per class load and is never retried.
                    initialized = true;
                }
            }
        }
        return surface;
    }

    /**
     * Warns when a supported generator is installed but no surface resolved.
     *
     * Says nothing when the mod list cannot be read.
     */
    private static void warnUnreadable(Surface surface) {
        if (surface != null) {
            return;
        }
        String found = null;
        try {
            for (String[] family : modIdToFamily) {
                // The first installed mod in array order is the one reported.
                if (found == null && Services.PLATFORM.isModLoaded(family[0])) {
                    found = family[1];
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A platform that cannot answer stays silent rather than failing the load.
            return;
        }
        if (found != null) {
            Constants.LOG.warn(
                "Streams Reflowing: {} is installed but this build of it could not be read, so its "
                    + "terrain, its rivers and their current are all being left alone. This usually means "
                    + "the two mods need a compatibility update -- please report it.", found);
        }
    }

    /**
     * Whether the compatibility switch is on, a generator surface resolved, and that
     * surface publishes a flow field.
     */
    public static boolean available() {
        Surface surface = loadSurface();
        // The surface is loaded even when the switch is off; all three conditions are needed for
        // true.
        return Services.PLATFORM.reterraforgedCompat()
            && surface != null && surface.flowHolderClass != null;
    }

    /**
     * The flow field of a flow-field holder, converted by {@link RTFFlowUnderlay},
     * or null when it has none to give.
     */
    public static byte[] flowUnderlay(Object biomeHolder) {
        if (!Services.PLATFORM.reterraforgedCompat()) {
            return null;
        }
        Surface surface = loadSurface();
        try {
            if (surface == null || surface.flowHolderClass == null) {
                return null;
            }

            if (biomeHolder == null || !surface.flowHolderClass.isInstance(biomeHolder)) {
                return null;
            }
            Object flow = surface.flowHolderGetter.invoke(biomeHolder);
            // A flow field reporting no rivers gives null just as a missing one does.
            return flow == null || !((Boolean) surface.hasRiversMethod.invoke(flow))
                ? null : RTFFlowUnderlay.convert((byte[]) surface.rawGridMethod.invoke(flow));
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** Set once the slow-terrain warning has been given. */
    private static final java.util.concurrent.atomic.AtomicBoolean warnedSlowTerrain =
        new java.util.concurrent.atomic.AtomicBoolean();

    /** Set once the note about the generator's own rivers having no flow has been given. */
    private static final java.util.concurrent.atomic.AtomicBoolean warnedNoFlowField =
        new java.util.concurrent.atomic.AtomicBoolean();

    private static void warnTerrainUnavailable(String modName) {
        // Once per class load, however many random states hit a missing context.
        if (warnedSlowTerrain.compareAndSet(false, true)) {
            Constants.LOG.warn(
                "Streams Reflowing: {} is installed but its terrain was not available when this "
                    + "world's streams were prepared, so heights are being read the slow way. "
                    + "If stream generation is slow here, please report this line.", modName);
        }
    }

    /** One handle per random state; {@code NO_HANDLE} marks one that yielded none. */
    private static final Map<Object, Object> handleCache = new WeakHashMap<>();
    /**
     * A sentinel is needed because get() returns null for an absent key as well, so a cached null
     * could not be told apart from no entry.
     */
    private static final Object NO_HANDLE = new Object();

    /**
     * Returns a handle onto the generator behind this random state, or {@code null}
     * if the bridge is disabled, no supported generator resolved, or this random
     * state is not one of its own.
     */
    public static Handle handleFor(Object randomState) {
        if (!Services.PLATFORM.reterraforgedCompat()) {
            return null;
        }
        Surface surface = loadSurface();
        if (surface == null || randomState == null) {
            return null;
        }
        Handle handle;
        boolean slowTerrain = false;
        // WeakHashMap is not thread-safe, so every access holds its lock. A random state that is
        // no longer referenced drops out of the cache.
        synchronized (handleCache) {
            Object cached = handleCache.get(randomState);
            if (cached != null) {
                return cached == NO_HANDLE ? null : (Handle) cached;
            }
            // The handle is built outside this lock.
            handle = null;
        }
        try {
            // A random state from another generator leaves the handle null, which is then cached
            // as NO_HANDLE.
            if (surface.sourceClass.isInstance(randomState)) {
                Object context = surface.generatorContextMethod.invoke(randomState);
                // Left uncached (see below), so a later call for the same random state retries
                // once the context exists.
                if (context == null) {
                    // The generator context is not ready yet.
                    slowTerrain = true;
                } else {
                    Object lookup = surface.lookupField.get(context);
                    Object levels = surface.levelsField.get(context);
                    // Unlike a missing context, a null lookup or levels is cached as NO_HANDLE
                    // below, so this random state is never tried again.
                    if (lookup != null && levels != null) {
                        handle = new Handle(surface,
                            lookup,
                            surface.scaleField.getInt(levels),
                            surface.levelsWaterField != null
                                ? surface.levelsWaterField.getFloat(levels) : Float.NaN);
                        Constants.LOG.info("Streams Reflowing: reading terrain and rivers from {} for this world.",
                            surface.family.modName);
                        // Once: a family without a flow-field method is expected to have
                        // still rivers; one that has the method but no flow field is not.
                        if (surface.flowHolderClass == null
                                && warnedNoFlowField.compareAndSet(false, true)) {
                            if (surface.family.flowFieldMethodName == null) {
                                Constants.LOG.info("Streams Reflowing: {}'s own rivers keep their still "
                                    + "water; Streams' own rivers flow as usual.", surface.family.modName);
                            } else {
                                Constants.LOG.warn("Streams Reflowing: this build of {} does not publish "
                                    + "the flow of its own rivers, so those rivers will look still. Streams' "
                                    + "own rivers are unaffected. If you expected a current there, please "
                                    + "report this line.", surface.family.modName);
                            }
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // A reflective failure here is cached as NO_HANDLE below, so it is logged once per
            // random state.
            Constants.LOG.debug("Streams Reflowing: RTF handle failed ({}).", e.toString());
        }
        if (slowTerrain) {
            // Not cached, so a later call can try again; the warning itself is given once.
            warnTerrainUnavailable(surface.family.modName);
            return null;
        }
        synchronized (handleCache) {
            // Every outcome except a missing context is cached, failures included. Two threads
            // missing at the same time may each build a handle; the later put is the one kept.
            handleCache.put(randomState, handle == null ? NO_HANDLE : handle);
        }
        return handle;
    }

    public static final class Handle {
        private final Surface surface;
        private final Object generator;
        private final int scaleFactor;
        private final ThreadLocal<Object> cells;

        /**
         * Every column read, packed into one long: the height's float bits in the
         * upper word, bit 0 set when the column is a river.
         */
        private final Map<Long, Long> packedCache = new ConcurrentHashMap<>();
        /**
         * Roughly 1,562 chunks of 256 columns.
         */
        private static final int MAX_CACHE_SIZE = 400_000;

        /** The adjusted (river-channel aware) water surface per column, for riverSurface(). */
        private final Map<Long, Float> riverSurfaces = new ConcurrentHashMap<>();

        /**
         * The Levels water level, or NaN where this release publishes none; used to
         * fill in a river column's water level (see {@link #adjustedWaterLevel}).
         */
        private final float fallbackWaterLevel;

        /** Built lazily on first use (hence volatile). */
        private volatile RTFRiverCourse riverCourse;

        // Separate cells for the diagnostics, so they never disturb the cell the reads use
        private final ThreadLocal<Object> diagnosticCell = ThreadLocal.withInitial(this::newCell);
        // And a second one for the surface diagnostic.
        private final ThreadLocal<Object> diagnosticCellAlt = ThreadLocal.withInitial(this::newCell);


        Handle(Surface surface, Object generator, int scaleFactor, float fallbackWaterLevel) {
            this.surface = surface;
            this.generator = generator;
            this.scaleFactor = scaleFactor;
            this.fallbackWaterLevel = fallbackWaterLevel;
            // One cell per thread, because a handle is shared by every caller for its random state
            // and the cell is written by each apply. A cell that cannot be built fails that
            // thread's first read with IllegalStateException.
            this.cells = ThreadLocal.withInitial(() -> {
                try {
                    return surface.cellConstructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        /**
         * Applies the generator to one column and caches its packed height and river
         * flag, plus the water surface of a river column.
         */
        private long computeColumn(int x, int z) {
            try {
                Object cell = cells.get();
                if (surface.resetMethod != null) {
                    // The cell is shared by every read on this thread, so without the reset values
                    // from the previous column can carry into this one; CellDiag measures that
                    // difference.
                    surface.resetMethod.invoke(cell);          // defensive; reused cell
                }
                Object biome = surface.applyMethod.invoke(generator, cell, x, z, false);
                if (CellDiag.ON) {
                    CellDiag.compare(this, x, z, cell,
                        Boolean.TRUE.equals(biome), surface.resetMethod != null);
                }

                // The cell height is scaled by the Levels factor, e.g. 0.25 with a factor of 256
                // gives 64.0 blocks.
                float height = surface.cellHeightField.getFloat(cell) * scaleFactor;
                boolean river = surface.cellTerrainField.get(cell) == surface.riverTerrain;

                // The height's float bits fill the upper 32 bits and bit 0 holds the river flag.
                // For example, a river column at 64.0 (bits 0x42800000) packs to
                // 0x4280000000000001.
                long packed = ((long) Float.floatToIntBits(height) << 32)
                    | (river ? 1L : 0L);
                if (river) {
                    riverSurfaces.put(ColumnKey.of(x, z),
                        adjustedWaterLevel(cell) * scaleFactor);
                }

                // When the cap is reached both maps are emptied together, so a river surface
                // computed just above is dropped with the rest; riverSurface() covers that by
                // reading the column again.
                if (packedCache.size() >= MAX_CACHE_SIZE) {
                    packedCache.clear();
                    riverSurfaces.clear();
                }
                packedCache.put(ColumnKey.of(x, z), packed);

                return packed;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("RTF bridge invocation failed", e);
            }
        }

        /**
         * Samples all 256 columns of a chunk, indexed {@code x + z * 16}: whether each
         * is a river, its scaled water surface (NaN off rivers), and its raw flow
         * angle (0 where there is none).
         */
        public void sampleChunk(int chunkX, int chunkZ,
                                boolean[] isRiver, float[] surface, byte[] flowAngle) {
            try {
                Object cell = cells.get();
                // Block origin of the chunk, e.g. chunkX -1 gives startX -16.
                int startX = chunkX << 4, startZ = chunkZ << 4;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // The arrays must hold at least 256 entries. This method neither reads nor
                        // fills packedCache or riverSurfaces.
                        int idx = x + (z << 4);
                        if (this.surface.resetMethod != null) {
                            this.surface.resetMethod.invoke(cell);
                        }
                        this.surface.applyMethod.invoke(generator, cell, startX + x, startZ + z, false);
                        boolean river = this.surface.cellTerrainField.get(cell)
                            == this.surface.riverTerrain;
                        isRiver[idx] = river;
                        float water = river ? adjustedWaterLevel(cell) : Float.NaN;
                        // Dry columns and off-river columns stay NaN rather than being scaled.
                        surface[idx] = Float.isNaN(water) ? Float.NaN : water * scaleFactor;
                        // River columns of releases without a byte flowAngle field report 0.
                        flowAngle[idx] = river && this.surface.flowAngleField != null
                            ? this.surface.flowAngleField.getByte(cell) : 0;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("RTF bridge invocation failed", e);
            }
        }

        /** Whether RTF's river channels carry a flow direction worth following. */
        boolean hasFlowField() {
            return surface.flowHolderClass != null;
        }

        /** The river course over this handle, built once on first use. */
        RTFRiverCourse getRiverCourse() {
            // Double-checked on the volatile field, so every caller sees the same course per
            // handle.
            RTFRiverCourse course = this.riverCourse;
            if (course == null) {
                synchronized (this) {
                    course = this.riverCourse;
                    if (course == null) {
                        course = new RTFRiverCourse(this);
                        this.riverCourse = course;
                    }
                }
            }
            return course;
        }

        /**
         * Works in the cell's unscaled units; callers multiply by scaleFactor afterwards. With a
         * Levels level of 0.3: a recorded 0.25 becomes 0.3, a recorded 0.4 stays 0.4, and with
         * nothing recorded a height of 0.28 gets 0.3 while a height of 0.35 gets NaN.
         */
        private float adjustedWaterLevel(Object cell) throws ReflectiveOperationException {
            float waterLevel = surface.cellWaterField.getFloat(cell);
            // Without a Levels water level, the cell's own water level stands.
            if (Float.isNaN(fallbackWaterLevel)) {
                return waterLevel;
            }
            // A recorded level is kept, but never below the Levels water level.
            if (waterLevel > 0) {
                return Math.max(waterLevel, fallbackWaterLevel);
            }
            // No recorded level: ground at or below the water level takes it,
            // higher ground has no water surface.
            return surface.cellHeightField.getFloat(cell) <= fallbackWaterLevel
                ? fallbackWaterLevel : Float.NaN;
        }

        /** The packed read for a column, from the cache or computed now. */
        private long cachedColumn(int x, int z) {
            Long cached = packedCache.get(ColumnKey.of(x, z));
            return cached != null ? cached : computeColumn(x, z);
        }

        /** The column's height in blocks. */
        public double height(int x, int z) {
            // The unsigned shift followed by the int cast recovers the height's original 32 bits.
            return Float.intBitsToFloat((int) (cachedColumn(x, z) >>> 32));
        }

        /** Whether the column is one of RTF's river channels. */
        public boolean river(int x, int z) {
            return (cachedColumn(x, z) & 1) != 0;
        }

        /**
         * The water surface of a river column, or {@code NaN} where there is no
         * channel. A surface missing from the cache is filled by reading the column
         * again.
         */
        public double riverSurface(int x, int z) {
            if ((cachedColumn(x, z) & 1) == 0) return Double.NaN;
            Float s = riverSurfaces.get(ColumnKey.of(x, z));
            // Missing only after a cache clear, or when the column reached packedCache some other
            // way; computing the column again refills it, and a surface still absent reads as NaN.
            if (s == null) {
                computeColumn(x, z);
                s = riverSurfaces.get(ColumnKey.of(x, z));
            }
            return s != null ? s : Double.NaN;
        }

        private Object newCell() {
            try {
                return surface.cellConstructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Diagnostics: compares the reused cell's read of a column against a fresh one,
     * and the bridge's heights against the generated ground. Nothing here changes a
     * result.
     *
     * Off unless named with {@code -Dstreamsreflowing.rtfcelldiag=true}.
     */
    public static final class CellDiag {
        public static final boolean ON = Boolean.getBoolean("pritavan.rtfcelldiag");

        /** Resolved on first use. */
        private static volatile java.lang.reflect.Method cachedResetMethod;
        private static volatile boolean resetLookedUp;

        private static final java.util.concurrent.atomic.AtomicLong totalReads
            = new java.util.concurrent.atomic.AtomicLong();
        /** Reads where both apply calls agreed the column is a river. */
        private static final java.util.concurrent.atomic.AtomicLong bothFromCache
            = new java.util.concurrent.atomic.AtomicLong();
        /** Reads where the two apply calls disagreed; excluded from the counts below. */
        private static final java.util.concurrent.atomic.AtomicLong raced
            = new java.util.concurrent.atomic.AtomicLong();
        private static final java.util.concurrent.atomic.AtomicLong heightDiffers
            = new java.util.concurrent.atomic.AtomicLong();
        /** The part of the above that differs by a block or more. */
        private static final java.util.concurrent.atomic.AtomicLong heightDiffersByBlock
            = new java.util.concurrent.atomic.AtomicLong();
        private static volatile double maxHeightDiff;
        private static final java.util.concurrent.atomic.AtomicLong freshRiver
            = new java.util.concurrent.atomic.AtomicLong();
        private static final java.util.concurrent.atomic.AtomicLong reusedRiver
            = new java.util.concurrent.atomic.AtomicLong();
        /** Columns one read calls a river and the other does not. */
        private static final java.util.concurrent.atomic.AtomicLong missedByReused
            = new java.util.concurrent.atomic.AtomicLong();
        /** Columns the other way round. */
        private static final java.util.concurrent.atomic.AtomicLong extraInReused
            = new java.util.concurrent.atomic.AtomicLong();
        private static final java.util.concurrent.atomic.AtomicLong waterLevelDiffers
            = new java.util.concurrent.atomic.AtomicLong();
        /** Caps the example lines at eight. */
        private static final java.util.concurrent.atomic.AtomicLong examplesLogged
            = new java.util.concurrent.atomic.AtomicLong();

        private CellDiag() {}

        /** The cell class's public reset(), if it has one. */
        private static java.lang.reflect.Method lookupResetMethod(Surface surface) {
            // Static, so the first surface's answer serves every handle; the bridge resolves only
            // one surface per class load. Two threads may both look it up, with the same result.
            if (!resetLookedUp) {
                try {
                    cachedResetMethod = surface.cellConstructor.getDeclaringClass()
                        .getMethod("reset");
                } catch (NoSuchMethodException e) {
                    cachedResetMethod = null;
                }
                resetLookedUp = true;
            }
            return cachedResetMethod;
        }

        /**
         * Reads the column again into a separate cell and tallies how the two reads
         * differ, logging every 20000th read.
         */
        static void compare(Handle handle, int x, int z, Object reused,
                            boolean reusedIsRiver, boolean didReset) {
            java.lang.reflect.Method reset = lookupResetMethod(handle.surface);
            if (reset == null) {
                return;          // nothing to compare against this release
            }
            try {
                Object fresh = handle.diagnosticCell.get();
                // If the bridge did not reset its own cell, this one is reset, so the two reads
                // differ in exactly that one respect.
                if (!didReset) {
                    reset.invoke(fresh);
                }
                boolean freshIsRiver = Boolean.TRUE.equals(
                    handle.surface.applyMethod.invoke(handle.generator, fresh, x, z, false));

                // Swaps the cells so that a is always the read made without a reset and b the one
                // made after a reset, whichever side the bridge's own cell is on; the counters and
                // the example line call a "reused" and b "fresh".
                Object a = didReset ? fresh : reused;
                Object b = didReset ? reused : fresh;
                long total = totalReads.incrementAndGet();

                // The apply results disagree, so the cells are not compared; these are counted as
                // raced.
                if (freshIsRiver != reusedIsRiver) {
                    raced.incrementAndGet();
                } else {
                    if (reusedIsRiver) {
                        bothFromCache.incrementAndGet();
                    }
                    double heightA = handle.surface.cellHeightField.getFloat(a) * handle.scaleFactor;
                    double heightB = handle.surface.cellHeightField.getFloat(b) * handle.scaleFactor;
                    boolean riverA = handle.surface.cellTerrainField.get(a) == handle.surface.riverTerrain;
                    boolean riverB = handle.surface.cellTerrainField.get(b) == handle.surface.riverTerrain;
                    double waterA = handle.surface.cellWaterField.getFloat(a) * handle.scaleFactor;
                    double waterB = handle.surface.cellWaterField.getFloat(b) * handle.scaleFactor;

                    if (Math.abs(heightA - heightB) > 1.0e-3) {
                        heightDiffers.incrementAndGet();
                        if (Math.abs(heightA - heightB) >= 1.0) {
                            heightDiffersByBlock.incrementAndGet();
                        }
                        if (Math.abs(heightA - heightB) > maxHeightDiff) {
                            maxHeightDiff = Math.abs(heightA - heightB);
                        }
                    }
                    if (riverB) {
                        freshRiver.incrementAndGet();
                    }
                    if (riverA) {
                        reusedRiver.incrementAndGet();
                    }

                    if (riverB && !riverA) {
                        missedByReused.incrementAndGet();
                        // The counter keeps rising, but only the first eight examples are logged.
                        if (examplesLogged.incrementAndGet() <= 8) {
                            Constants.LOG.info(
                                "[SR-RTFCELL] example: ({}, {}) fresh read says river at water {} (height {}), "
                                    + "the reused cell says {} with a leftover water level {} (height {})",
                                x, z,
                                String.format("%.2f", waterB), String.format("%.2f", heightB),
                                handle.surface.cellTerrainField.get(a),
                                String.format("%.2f", waterA), String.format("%.2f", heightA));
                        }
                    } else if (riverA && !riverB) {
                        extraInReused.incrementAndGet();
                    } else if (riverA && Math.abs(waterA - waterB) > 0.01) {
                        waterLevelDiffers.incrementAndGet();
                    }
                }

                // Logs the cumulative totals at every 20,000th read across all handles.
                if (total % 20_000 == 0) {
                    Constants.LOG.info(
                        "[SR-RTFCELL] reads {} (both from their tile cache {}, raced {}) | "
                            + "height differs {} (by a block or more {}, max {}) | "
                            + "river: fresh {} reused {} missed-by-reused {} extra-in-reused {} | "
                            + "water level differs {} | bridge resets its cell: {}",
                        total, bothFromCache.get(), raced.get(),
                        heightDiffers.get(), heightDiffersByBlock.get(), String.format("%.2f", maxHeightDiff),
                        freshRiver.get(), reusedRiver.get(), missedByReused.get(),
                        extraInReused.get(), waterLevelDiffers.get(), didReset);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                Constants.LOG.info("[SR-RTFCELL] comparison failed: {}", e.toString());
            }
        }

        // Buckets 0..6 for the fresh read, 7..13 for the cached plan: 0,1,2,3-5,6-10,11-20,>20.
        private static final java.util.concurrent.atomic.AtomicLongArray diffHistogram
            = new java.util.concurrent.atomic.AtomicLongArray(14);
        private static final java.util.concurrent.atomic.AtomicLong chunks
            = new java.util.concurrent.atomic.AtomicLong();
        private static final java.util.concurrent.atomic.AtomicLong diffSum
            = new java.util.concurrent.atomic.AtomicLong();  // signed, for the direction
        private static volatile int maxAbsDiff;
        private static volatile String maxDiffColumn = "";

        private static final java.util.concurrent.atomic.AtomicLong planDiffSum
            = new java.util.concurrent.atomic.AtomicLong();
        private static final java.util.concurrent.atomic.AtomicLong planRiverColumns
            = new java.util.concurrent.atomic.AtomicLong();
        private static final java.util.concurrent.atomic.AtomicLong freshRiverColumns
            = new java.util.concurrent.atomic.AtomicLong();
        /** A column the fresh read calls a river and the cached plan does not. */
        private static final java.util.concurrent.atomic.AtomicLong riverButPlanNot
            = new java.util.concurrent.atomic.AtomicLong();

        /**
         * Compares a fresh bridge read and the cached plan value of each column in a
         * 16x16 area starting at ({@code startX}, {@code startZ}) against the
         * generated ground heights, indexed {@code x * 16 + z}; logs every 64th call.
         */
        public static void surface(Object randomState, int startX, int startZ, int[] baseline) {
            Handle h = handleFor(randomState);
            java.lang.reflect.Method reset = h == null ? null : lookupResetMethod(h.surface);
            if (reset == null) {
                return;
            }
            try {
                Object cell = h.diagnosticCellAlt.get();
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int col = startX + x, row = startZ + z;
                        // The baseline is indexed x * 16 + z, the transpose of sampleChunk's x + z
                        // * 16.
                        int base = baseline[x * 16 + z];
                        reset.invoke(cell);
                        h.surface.applyMethod.invoke(h.generator, cell, col, row, false);
                        double bh = h.surface.cellHeightField.getFloat(cell) * h.scaleFactor;
                        boolean river = h.surface.cellTerrainField.get(cell) == h.surface.riverTerrain;
                        // Signed and floored, so a positive mean means the bridge sits above the
                        // generated ground. For example, 63.7 against ground 62 gives 1, bucket 1,
                        // and -4 gives bucket 3.
                        int diff = (int) Math.floor(bh) - base;
                        // Buckets 0 to 6 hold fresh reads; the plan's value for the same column
                        // goes into 7 to 13.
                        diffHistogram.incrementAndGet(CellDiag.bucket(Math.abs(diff)));

                        diffSum.addAndGet(diff);
                        if (Math.abs(diff) > maxAbsDiff) {
                            maxAbsDiff = Math.abs(diff);
                            maxDiffColumn = "(" + col + ", " + row + ") bridge "
                                + String.format("%.1f", bh) + " ground " + base;
                        }
                        if (river) {
                            freshRiverColumns.incrementAndGet();
                        }

                        Long cached = h.packedCache.get(ColumnKey.of(col, row));
                        // Only columns already in the cache are counted, so the plan total can be
                        // lower than the fresh total.
                        if (cached != null) {
                            int planDiff = (int) Math.floor(
                                Float.intBitsToFloat((int) (cached >>> 32))) - base;
                            diffHistogram.incrementAndGet(7 + CellDiag.bucket(Math.abs(planDiff)));
                            planDiffSum.addAndGet(planDiff);

                            final long bit = 1;
                            boolean planRiver = (cached & bit) != 0;
                            if (planRiver) {
                                CellDiag.planRiverColumns.incrementAndGet();
                            }
                            if (river && !planRiver) {
                                CellDiag.riverButPlanNot.incrementAndGet();
                            }
                        }
                    }
                }

                long n = chunks.incrementAndGet();
                // Logs the cumulative totals at every 64th call; the means divide the signed sums
                // by the columns counted so far.
                if (n % 64 == 0) {
                    long measured = 0;
                    for (int i = 0; i < 7; i++) {
                        measured += diffHistogram.get(i);
                    }
                    long planMeasured = 0;
                    for (int i = 0; i < 7; i++) {
                        planMeasured += diffHistogram.get(7 + i);
                    }
                    Constants.LOG.info(
                        "[SR-RTFSURF] chunks {} | bridge (fresh read) minus generated ground over {} columns: "
                            + "0:{} 1:{} 2:{} 3-5:{} 6-10:{} 11-20:{} >20:{} mean {} max {} at {} | "
                            + "the plan's own value over {} columns: 0:{} 1:{} 2:{} 3-5:{} 6-10:{} "
                            + "11-20:{} >20:{} mean {} | river columns: fresh {} plan {} river-but-plan-not {}",
                        n, measured,
                        diffHistogram.get(0), diffHistogram.get(1), diffHistogram.get(2),
                        diffHistogram.get(3), diffHistogram.get(4), diffHistogram.get(5),
                        diffHistogram.get(6),
                        String.format("%.2f", measured == 0 ? 0 : (double) diffSum.get() / measured),
                        maxAbsDiff, maxDiffColumn,
                        planMeasured,
                        diffHistogram.get(7), diffHistogram.get(8), diffHistogram.get(9),
                        diffHistogram.get(10), diffHistogram.get(11), diffHistogram.get(12),
                        diffHistogram.get(13),
                        String.format("%.2f", planMeasured == 0 ? 0 : (double) planDiffSum.get() / planMeasured),
                        freshRiverColumns.get(), planRiverColumns.get(), riverButPlanNot.get());
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                Constants.LOG.info("[SR-RTFSURF] comparison failed: {}", e.toString());
            }
        }

        private static int bucket(int a) {
            return a == 0 ? 0 : a == 1 ? 1 : a == 2 ? 2 : a <= 5 ? 3 : a <= 10 ? 4 : a <= 20 ? 5 : 6;
        }
    }

    /**
     * Everything version-sensitive about the RTF surface, resolved once, so that a
     * mismatch shows at startup rather than mid-chunk.
     */
    private static final class Surface {
        final Family family;
        final Class<?> sourceClass;
        final java.lang.reflect.Method generatorContextMethod;
        final java.lang.reflect.Field lookupField;
        final java.lang.reflect.Field levelsField;
        final java.lang.reflect.Field scaleField;
        final java.lang.reflect.Method applyMethod;
        final java.lang.reflect.Constructor<?> cellConstructor;
        final Field cellHeightField;
        final Field cellTerrainField;
        final Field cellWaterField;
        /** Null where this release keeps no water level in Levels -- see
         *  {@link Family#hasWaterField}. */
        final Field levelsWaterField;
        /** Null where the cell has no reset(). */
        final java.lang.reflect.Method resetMethod;
        /** The cell's flowAngle field, or null where it is absent or not a byte. */
        final Field flowAngleField;
        final Object riverTerrain;
        /**
         * The flow-field holder interface, its getter, and the flow field's two
         * reads. Null when this release has none.
         */
        final Class<?> flowHolderClass;
        final java.lang.reflect.Method flowHolderGetter;
        final java.lang.reflect.Method hasRiversMethod;
        final java.lang.reflect.Method rawGridMethod;

        Surface(Family family) throws ReflectiveOperationException {
            String prefix = family.packagePrefix;
            // A missing class throws ClassNotFoundException or a LinkageError, so the whole family
            // is rejected; only the flow-field part below is optional.
            Class<?> rtfRandomState    = Class.forName(prefix + family.randomStateClassName);
            Class<?> generatorContext  = Class.forName(prefix + "GeneratorContext");
            Class<?> worldLookup       = Class.forName(prefix + family.worldLookupClassName);
            Class<?> levels            = Class.forName(prefix + family.levelsClassName);
            Class<?> cell              = Class.forName(prefix + "cell.Cell");
            Class<?> terrain           = Class.forName(prefix + family.terrainTypeClassName);

            this.family = family;
            this.sourceClass = rtfRandomState;
            this.generatorContextMethod = rtfRandomState.getMethod("generatorContext");
            this.lookupField = generatorContext.getField("lookup");
            this.levelsField = generatorContext.getField("levels");
            // Prefer terrainScaleFactor, fall back to worldHeight.
            java.lang.reflect.Field scaleField;
            try {
                scaleField = levels.getField("terrainScaleFactor");
            } catch (NoSuchFieldException e) {
                // The factor is read with getInt, so whichever field resolves must be an int.
                scaleField = levels.getField("worldHeight");
            }
            this.scaleField = scaleField;
            this.applyMethod = worldLookup.getMethod(family.applyMethodName,
                cell, int.class, int.class, boolean.class);
            this.cellConstructor = cell.getConstructor();
            this.cellHeightField = cell.getField("height");
            this.cellTerrainField = cell.getField("terrain");
            this.cellWaterField = cell.getField(family.waterLevelFieldName);
            this.levelsWaterField = family.hasWaterField ? levels.getField("water") : null;
            java.lang.reflect.Method reset = null;
            try {
                reset = cell.getMethod("reset");
            } catch (NoSuchMethodException ignored) {
                // No reset(): the cell is reused as it is.
            }
            this.resetMethod = reset;
            java.lang.reflect.Field angle = null;
            try {
                angle = cell.getField("flowAngle");
                // A flowAngle field of any other type is treated as absent.
                if (angle.getType() != byte.class) {
                    angle = null;
                }
            } catch (NoSuchFieldException ignored) {
                // No flow angle: river columns report 0.
            }
            this.flowAngleField = angle;
            // A static field, read with a null receiver. Reads compare a cell's terrain to it with
            // ==, by identity.
            this.riverTerrain = terrain.getField("RIVER").get(null);

            // The flow field is optional: when any part of it is missing, the
            // terrain is still read.
            Class<?> holderClass = null;
            java.lang.reflect.Method getter = null;
            java.lang.reflect.Method hasRivers = null;
            java.lang.reflect.Method rawGrid = null;
            // Families without a flow-field method skip this part, so their flowHolderClass stays
            // null.
            if (family.flowFieldMethodName != null) {
                try {
                    holderClass = Class.forName(prefix + "IFlowFieldHolder");
                    Class<?> chunkFlowField = Class.forName(prefix + "ChunkFlowField");
                    getter = holderClass.getMethod(family.flowFieldMethodName);
                    hasRivers = chunkFlowField.getMethod("hasRivers");
                    rawGrid = chunkFlowField.getMethod("getRawGrid");
                } catch (ReflectiveOperationException | LinkageError e) {
                    holderClass = null;
                    getter = null;
                    hasRivers = null;
                    rawGrid = null;
                }
            }
            this.flowHolderClass = holderClass;
            this.flowHolderGetter = getter;
            this.hasRiversMethod = hasRivers;
            this.rawGridMethod = rawGrid;
        }
    }
}
