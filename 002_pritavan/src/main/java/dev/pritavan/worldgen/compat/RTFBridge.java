package dev.pritavan.worldgen.compat;

import dev.pritavan.Constants;
import dev.pritavan.core.ColumnKey;
import dev.pritavan.flow.RTFFlowUnderlay;
import dev.pritavan.platform.Services;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads ReTerraForged's cell terrain (height and river data) and flow field by
 * reflection, so RTF is never linked at compile time and a missing or changed
 * RTF only disables the bridge.
 */
public final class RTFBridge {

    /**
     * initialized is written only after surface is set, and both are volatile, so a reader that
     * sees true also sees the final surface.
     */
    private static volatile boolean initialized;
    private static volatile Surface surface;

    /** Per-world handle cache — a handle is tied to one world's worldgen output. */
    private static final Map<Object, Object> handles = new WeakHashMap<>();
    /**
     * Sentinel that caches a key with no handle. WeakHashMap.get returns null for absent keys, so
     * this keeps "not RTF" apart from "not looked up yet".
     */
    private static final Object noHandle = new Object();

    private RTFBridge() {
    }

    /** Lazily probe the RTF surface once. */
    private static Surface getSurface() {
        if (!initialized) {
            synchronized (RTFBridge.class) {
                if (!initialized) {
                    // System property that turns the bridge off.
                    if (Boolean.getBoolean("pritavan.nortf")) {
                        // surface stays null, so available() and every lookup report the bridge as
                        // off.
                        initialized = true;
                        return surface;
                    }
                    try {
                        // The constructor throws if any RTF class or member is missing. The bridge
                        // is then entirely off rather than half-wired.
                        surface = new Surface();
                        Constants.LOG.debug("Streams Reflowing: ReTerraForged bridge available.");
                    } catch (ReflectiveOperationException | LinkageError e) {
                        surface = null;
                        Constants.LOG.debug("Streams Reflowing: no ReTerraForged bridge ({}).", e.toString());
                    }
                    initialized = true;
                }
            }
        }
        return surface;
    }

    /** True when ReTerraForged compat is on and its cell surface was reflected. */
    public static boolean available() {
        // The platform flag is checked first, so with compat off no reflection ever runs.
        return Services.PLATFORM.reterraforgedCompat() && getSurface() != null;
    }

    /**
     * RTF's flow field for the given object, converted by {@link RTFFlowUnderlay} — or
     * {@code null} when RTF compat is off, the bridge is unavailable, the object holds no
     * flow field, or the field has no rivers.
     */
    public static byte[] flowUnderlay(Object key) {
        if (!Services.PLATFORM.reterraforgedCompat()) {
            return null;
        }
        Surface s = getSurface();
        try {
            // The instance check comes before any invoke, so an object of another type yields null
            // instead of an exception.
            if (s == null || key == null || !s.flowHolderClass.isInstance(key)) {
                return null;
            }
            Object holder = s.getFlowFieldMethod.invoke(key);          // reterraforged$getFlowField()
            if (holder == null || !(boolean) s.hasRiversMethod.invoke(holder)) {
                return null;                                           // hasRivers()
            }
            byte[] grid = (byte[]) s.getRawGridMethod.invoke(holder);  // getRawGrid()
            return RTFFlowUnderlay.convert(grid);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * Returns the terrain handle for a world's random state, or {@code null} when RTF
     * compat is off, the bridge is unavailable, or the object is not an RTF random state.
     * Results are cached per key.
     */
    public static Handle handleFor(Object key) {
        if (!Services.PLATFORM.reterraforgedCompat()) {
            return null;
        }
        Surface s = getSurface();
        if (s == null || key == null) {
            return null;
        }
        // WeakHashMap is not thread-safe, so every access holds its lock. Entries drop once a key
        // is no longer strongly reachable.
        synchronized (handles) {
            Object cached = handles.get(key);
            if (cached != null) {
                return cached == noHandle ? null : (Handle) cached;
            }
        }
        // Reflection runs outside the lock, so two threads can build handles for the same key. The
        // later put wins.
        Handle handle = null;
        // A missing generator context is not cached, so a later call probes again.
        boolean contextMissing = false;
        try {
            if (Class.forName("raccoonman.reterraforged.world.worldgen.RTFRandomState").isInstance(key)) {
                Object ctx = s.generatorContextMethod.invoke(key);
                if (ctx == null) {
                    contextMissing = true;
                } else {
                    Object lookup = s.lookupField.get(ctx);
                    Object levels = s.levelsField.get(ctx);
                    if (lookup != null && levels != null) {
                        // heightScale converts RTF's cell values to blocks. For example, 0.25 with
                        // a worldHeight of 256 gives 64.
                        int heightScale = s.worldHeightField.getInt(levels);
                        handle = new Handle(s, lookup, heightScale);
                        // Logged once per key, because the result is cached below.
                        Constants.LOG.info("Streams Reflowing: reading terrain and rivers from ReTerraForged for this world.");
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            Constants.LOG.debug("Streams Reflowing: RTF handle failed ({}).", e.toString());
        }
        if (contextMissing) {
            logSlowPathOnce();
            return null;
        }
        synchronized (handles) {
            // A failed probe or a non-RTF key is cached as noHandle, so later calls for that key
            // skip reflection.
            handles.put(key, handle == null ? noHandle : handle);
        }
        return handle;
    }

    /** Warns once that RTF is installed but its terrain was not available yet. */
    private static void logSlowPathOnce() {
        if (slowPathAudit.compareAndSet(false, true)) {
            Constants.LOG.warn("Streams Reflowing: ReTerraForged is installed but its terrain was not available when this world's streams were prepared, so heights are being read the slow way. If stream generation is slow here, please report this line.");
        }
    }

    /**
     * Static, so the slow-path warning appears at most once per process, across all worlds.
     */
    private static final AtomicBoolean slowPathAudit = new AtomicBoolean();

    /** Reflection seams resolved once. */
    private static final class Surface {
        // handle bootstrap
        final Method generatorContextMethod;
        final Field lookupField;
        final Field levelsField;
        final Field worldHeightField;
        // per-column: applyCell(Cell, x, z, false), then Cell fields
        final Method applyCellMethod;
        final Constructor<?> cellConstructor;
        final Field heightField;
        final Field terrainField;
        final Field riverWaterLevelField;
        final Object riverTerrain;                  // TerrainType.RIVER
        // flow underlay
        final Class<?> flowHolderClass;             // IFlowFieldHolder (instanceof gate)
        final Method getFlowFieldMethod;            // reterraforged$getFlowField()
        final Method hasRiversMethod;               // hasRivers()
        final Method getRawGridMethod;              // getRawGrid()

        /**
         * Any missing class, method or field throws here. getSurface catches it and leaves the
         * bridge off.
         */
        Surface() throws ReflectiveOperationException {
            Class<?> randomState = Class.forName("raccoonman.reterraforged.world.worldgen.RTFRandomState");
            Class<?> context = Class.forName("raccoonman.reterraforged.world.worldgen.GeneratorContext");
            Class<?> lookup = Class.forName("raccoonman.reterraforged.world.worldgen.cell.heightmap.WorldLookup");
            Class<?> levels = Class.forName("raccoonman.reterraforged.world.worldgen.cell.heightmap.Levels");
            Class<?> cell = Class.forName("raccoonman.reterraforged.world.worldgen.cell.Cell");
            Class<?> terrainType = Class.forName("raccoonman.reterraforged.world.worldgen.cell.terrain.TerrainType");

            generatorContextMethod = randomState.getMethod("generatorContext");
            lookupField = context.getField("lookup");
            levelsField = context.getField("levels");
            worldHeightField = levels.getField("worldHeight");

            applyCellMethod = lookup.getMethod("applyCell", cell, int.class, int.class, boolean.class);
            cellConstructor = cell.getConstructor();
            heightField = cell.getField("height");
            terrainField = cell.getField("terrain");
            riverWaterLevelField = cell.getField("riverWaterLevel");
            // A null receiver reads the static RIVER constant.
            riverTerrain = terrainType.getField("RIVER").get(null);

            flowHolderClass = Class.forName("raccoonman.reterraforged.world.worldgen.IFlowFieldHolder");
            Class<?> flowField = Class.forName("raccoonman.reterraforged.world.worldgen.ChunkFlowField");
            getFlowFieldMethod = flowHolderClass.getMethod("reterraforged$getFlowField");
            hasRiversMethod = flowField.getMethod("hasRivers");
            getRawGridMethod = flowField.getMethod("getRawGrid");
        }
    }

    /**
     * Per world: holds the WorldLookup and a per-thread reusable Cell, and caches
     * per-column reads.
     */
    public static final class Handle {
        private final Surface s;
        private final Object lookup;
        private final int heightScale;
        /**
         * applyCell writes into the Cell it is given, so each worker thread needs its own Cell to
         * keep columns from mixing.
         */
        private final ThreadLocal<Object> cells;
        /** packed column key -> packed (heightFloatBits << 32 | riverBit). */
        private final Map<Long, Long> columnCache = new ConcurrentHashMap<>();
        /** Both caches are cleared once the column cache reaches this size. */
        private static final int COLUMN_CACHE_LIMIT = 400000;
        /** packed column key -> absolute river surface (blocks). */
        private final Map<Long, Float> riverSurfaces = new ConcurrentHashMap<>();

        Handle(Surface s, Object lookup, int heightScale) {
            this.s = s;
            this.lookup = lookup;
            this.heightScale = heightScale;
            // A constructor failure surfaces as IllegalStateException the first time each thread
            // asks for a Cell.
            this.cells = ThreadLocal.withInitial(() -> {
                try {
                    return s.cellConstructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        /** Reads one column from RTF with {@code applyCell} and caches the result. */
        private long sampleColumn(int x, int z) {
            try {
                Object cell = cells.get();
                s.applyCellMethod.invoke(lookup, cell, x, z, /* fastEval= */ false);
                float height = s.heightField.getFloat(cell) * heightScale;
                boolean river = s.terrainField.get(cell) == s.riverTerrain;
                // Height float bits occupy the upper 32 bits and the river flag bit 0. For
                // example, 64.0f is 0x42800000, so a river column packs to 0x4280000000000001.
                long packed = ((long) Float.floatToIntBits(height) << 32) | (river ? 1L : 0L);
                if (river) {
                    float surface = s.riverWaterLevelField.getFloat(cell) * heightScale;
                    riverSurfaces.put(ColumnKey.of(x, z), surface);
                }
                // Clearing can drop a river level stored a moment ago. riverSurface resamples when
                // the level is missing.
                if (columnCache.size() >= COLUMN_CACHE_LIMIT) {
                    columnCache.clear();
                    riverSurfaces.clear();
                }
                columnCache.put(ColumnKey.of(x, z), packed);
                return packed;
            } catch (ReflectiveOperationException e) {
                // Unlike the probe paths, a failure here is not swallowed and propagates to the
                // caller.
                throw new IllegalStateException("RTF bridge invocation failed", e);
            }
        }

        private long getColumn(int x, int z) {
            Long hit = columnCache.get(ColumnKey.of(x, z));
            // Two threads missing the same column both sample it. The later put wins.
            return hit != null ? hit : sampleColumn(x, z);
        }

        /** Surface height in blocks. */
        public double height(int x, int z) {
            // The unsigned shift and int cast recover the upper 32 bits exactly as stored.
            return Float.intBitsToFloat((int) (getColumn(x, z) >>> 32));
        }

        /** True when RTF says this column lies in a river. */
        public boolean river(int x, int z) {
            return (getColumn(x, z) & 1L) != 0L;
        }

        /** RTF's river water level for a column, absolute Y; NaN if not river. */
        public double riverSurface(int x, int z) {
            if ((getColumn(x, z) & 1L) == 0L) {
                return Double.NaN;
            }
            // The river level can be missing if the caches were cleared after this column was
            // read, so it is sampled again.
            Float cached = riverSurfaces.get(ColumnKey.of(x, z));
            if (cached == null) {
                sampleColumn(x, z);
                cached = riverSurfaces.get(ColumnKey.of(x, z));
            }
            // Still missing after resampling gives NaN, the same as a non-river column.
            return cached != null ? cached : Double.NaN;
        }

    }
}
