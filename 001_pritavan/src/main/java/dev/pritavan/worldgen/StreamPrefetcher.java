package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.offload.PlateOffload;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Plans river plates in the background, ahead of chunk generation: the plates around every
 * player (every second), the plates a generation thread waits on (the engine's demands), urgent
 * plates at a teleport target and flow grids asked for by the flow net. Work runs on a small pool
 * of threads named {@code pritavan-prefetch-N}, urgent work first; each plate is queued once.
 * Also holds the column and flow diagnostics of the {@code /streams} commands.
 */
public final class StreamPrefetcher {
    private static final int THREADS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    /** Ticks between scans around the players. */
    private static final int SCAN_INTERVAL = 20;
    /** Reach past the view distance, in blocks, planned around each player. */
    private static final double SCAN_MARGIN = 48.0;
    /** Reach planned around a teleport target or the world origin. */
    private static final double URGENT_REACH = 64.0;
    private static final double ORIGIN_REACH = 256.0;

    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "pritavan-prefetch-" + THREAD_IDS.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    static {
        POOL.allowCoreThreadTimeOut(true);
    }

    /** Plates queued or building, by engine identity and key; the value tells which. */
    private static final Map<Object, String> PLATES = new ConcurrentHashMap<>();
    /** Flow grids queued or building, by chunk. */
    private static final Set<Long> GRIDS = ConcurrentHashMap.newKeySet();
    private static final AtomicLong BUILT = new AtomicLong();
    private static final AtomicLong FAILED = new AtomicLong();
    private static final AtomicBoolean CENSUS = new AtomicBoolean();
    /** Threads other than the server's now blocked waiting for land; while any wait, player scans are urgent. */
    private static final AtomicInteger LAND_WAITERS = new AtomicInteger();
    private static volatile boolean stopping;
    private static int tick;

    private StreamPrefetcher() {
    }

    /** A queued job: urgent ones first, then in submission order. */
    private record Job(boolean urgent, long sequence, Runnable work) implements Runnable, Comparable<Job> {
        @Override
        public void run() {
            if (!stopping) work.run();
        }

        @Override
        public int compareTo(Job other) {
            return urgent != other.urgent ? (urgent ? -1 : 1) : Long.compare(sequence, other.sequence);
        }
    }

    private record PlateJob(RiverEngine engine, PlateKey key) {
        @Override
        public boolean equals(Object o) {
            return o instanceof PlateJob p && p.engine == engine && p.key.equals(key);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(engine) * 31 + key.hashCode();
        }
    }

    private static void submit(boolean urgent, Runnable work) {
        POOL.setKeepAliveTime(30, TimeUnit.SECONDS);
        POOL.execute(new Job(urgent, SEQUENCE.incrementAndGet(), work));
    }

    /** Queues one plate unless it is ready, queued or building. */
    private static void schedulePlate(RiverEngine engine, PlateKey key, boolean urgent) {
        if (stopping || engine.isPlateReady(key)) return;
        PlateJob job = new PlateJob(engine, key);
        if (PLATES.putIfAbsent(job, "queued") != null) return;
        submit(urgent, () -> {
            // A willing player's game may prepare it; its answer (or a timeout) queues it again, urgent.
            if (!urgent && PLATES.replace(job, "queued", "offered")
                    && PlateOffload.offer(engine, key, () -> { PLATES.remove(job); schedulePlate(engine, key, true); })) return;
            PLATES.put(job, "building");
            try {
                engine.networkFor(key);
                BUILT.incrementAndGet();
            } catch (RuntimeException e) {
                FAILED.incrementAndGet();
                Constants.LOG.warn("Streams Reflowing: planning region {} failed", key, e);
            } finally {
                PLATES.remove(job);
            }
        });
    }

    private static void schedulePlates(RiverEngine engine, double x, double z, double reach, boolean urgent) {
        for (PlateKey key : engine.platesNear(x, z, reach)) schedulePlate(engine, key, urgent);
    }

    /** The engine's demand for a plate a generation thread waits on: always urgent. */
    public static void submitChunkDemand(RiverEngine engine, PlateKey key, String reason) {
        if (PlateOffload.reclaim(engine, key)) PLATES.remove(new PlateJob(engine, key));
        schedulePlate(engine, key, true);
    }

    /** Queues the plates around a teleport target ahead of the player's arrival. */
    public static void submitUrgentAt(ServerLevel level, int x, int z) {
        RiverEngine engine = StreamsWorldgen.engineIfPresent(level);
        if (engine != null) schedulePlates(engine, x, z, URGENT_REACH, true);
    }

    /** Queues the plates around the world origin, where the spawn area generates first; a world is starting. */
    public static void warmWorldOrigin(RiverEngine engine) {
        stopping = false;
        schedulePlates(engine, 0.0, 0.0, ORIGIN_REACH, false);
    }

    /** Every second, queues the plates within view of every overworld player. */
    public static void onServerTick(MinecraftServer server) {
        stopping = false;
        PlateOffload.onServerTick(server);
        MemoryReport.maybeReport(server);
        FtfFlowAudit.auditTick(server);
        if (++tick < SCAN_INTERVAL) return;
        tick = 0;
        ServerLevel level = server.getLevel(Level.OVERWORLD);
        RiverEngine engine = level == null ? null : StreamsWorldgen.engineIfPresent(level);
        if (engine == null) return;
        double reach = server.getPlayerList().getViewDistance() * 16.0 + SCAN_MARGIN;
        boolean urgent = LAND_WAITERS.get() > 0;
        for (ServerPlayer player : level.players()) schedulePlates(engine, player.getX(), player.getZ(), reach, urgent);
    }

    /** A thread other than the server's starts blocking until its land (chunks) arrives. */
    public static void landWaitBegins() {
        LAND_WAITERS.incrementAndGet();
    }

    /** That wait is over. */
    public static void landWaitEnds() {
        LAND_WAITERS.updateAndGet(n -> Math.max(0, n - 1));
    }

    /**
     * Drops the queue and lets running jobs finish (for at most 10 s), so no plan is written once the server stops;
     * then the pool's threads end as soon as they are idle, not 30 s later. The next job starts them again.
     */
    public static void onServerStopping() {
        stopping = true;
        clearPending();
        PlateOffload.clear();
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (POOL.getActiveCount() > 0 && System.nanoTime() < until) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        POOL.setKeepAliveTime(1, TimeUnit.MILLISECONDS);
    }

    public static boolean isServerStopping() {
        return stopping;
    }

    /** Drops every queued job; jobs already running finish. */
    public static void clearPending() {
        POOL.getQueue().clear();
        PLATES.values().removeIf("queued"::equals);
        GRIDS.clear();
        CENSUS.set(false);
    }

    /** True when the chunk's plates are ready for its flow grid; otherwise queues them. */
    public static boolean readyToBuild(RiverEngine engine, RiverFlowField.BiomeClass classifier,
            RiverFlowField.OrientationField orientation, boolean flowVanilla, int cx, int cz, boolean urgent) {
        PlateKey[] owners = engine.platesOwningChunk(cx, cz);
        if (engine.platesReady(owners)) return true;
        for (PlateKey key : owners) schedulePlate(engine, key, urgent);
        return false;
    }

    /** Builds a chunk's flow grid in the background (its plates first), then runs {@code onReady}. */
    public static void submitGridBuild(ServerLevel level, RiverEngine engine, RiverFlowField.BiomeClass classifier,
            RiverFlowField.OrientationField orientation, boolean flowRivers, int cx, int cz, boolean urgent,
            Runnable onReady) {
        long chunk = ((long) cx << 32) ^ (cz & 0xffffffffL);
        if (stopping || !GRIDS.add(chunk)) return;
        submit(urgent, () -> {
            try {
                for (PlateKey key : engine.platesOwningChunk(cx, cz)) {
                    if (PlateOffload.reclaim(engine, key)) PLATES.remove(new PlateJob(engine, key));
                    engine.networkFor(key);
                }
                StreamFlowGrid.getOrBuild(level, engine, classifier, orientation, flowRivers, cx, cz);
            } catch (RuntimeException e) {
                FAILED.incrementAndGet();
                Constants.LOG.warn("Streams Reflowing: flow grid of chunk {},{} failed", cx, cz, e);
                return;
            } finally {
                GRIDS.remove(chunk);
            }
            onReady.run();
        });
    }

    /** Where a plate stands: ready, building, queued or idle. */
    public static String plateDiag(RiverEngine engine, PlateKey key) {
        String state = PLATES.get(new PlateJob(engine, key));
        return engine.isPlateReady(key) ? "ready" : state != null ? state : "idle";
    }

    /** The pool at a glance. */
    public static String laneDiag() {
        return String.format(Locale.ROOT, "prefetch %d/%d threads busy, %d queued, %d plates pending, %d grids pending, %d built, %d failed, %d waiting for land",
                POOL.getActiveCount(), THREADS, POOL.getQueue().size(), PLATES.size(), GRIDS.size(), BUILT.get(), FAILED.get(),
                LAND_WAITERS.get());
    }

    /** The stacks of the prefetch threads, for a report on planning that does not finish. */
    public static String workingThreadStacks() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (!e.getKey().getName().startsWith("pritavan-")) continue;
            sb.append("\n  ").append(e.getKey().getName()).append(' ').append(e.getKey().getState());
            for (StackTraceElement frame : e.getValue()) sb.append("\n    at ").append(frame);
        }
        return sb.toString();
    }

    // ---- diagnostics of the /streams commands ----

    private static String describe(RiverEngine engine, int x, int z) {
        ColumnPlan plan = engine.plan(x, z);
        Lake lake = engine.lakeAt(x, z);
        return String.format(Locale.ROOT, "(%d,%d) plate %s [%s] channel=%b corridor=%b water=%d bed=%d lake=%s",
                x, z, engine.plateAt(x, z), plateDiag(engine, engine.plateAt(x, z)), plan.inChannel(), plan.inCorridor(),
                plan.waterSurfaceY(), plan.bedY(), lake == null ? "none" : Integer.toString(lake.level()));
    }

    /** Logs what the engine plans at a column. */
    public static void diagnoseColumn(RiverEngine engine, ServerLevel level, int x, int z) {
        Constants.LOG.info("[SR-DIAG] {} full plan {}", describe(engine, x, z), engine.plan(x, z));
    }

    /** Logs the plans of the column and its eight neighbours. */
    public static void traceColumn(RiverEngine engine, ServerLevel level, int x, int z) {
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) Constants.LOG.info("[SR-TRACE] {}", describe(engine, x + dx, z + dz));
    }

    /** Logs a 17 by 17 map around the column: '#' channel, '+' corridor, 'L' lake, '.' none. */
    public static void superTrace(RiverEngine engine, ServerLevel level, int x, int z) {
        logMap("[SR-SUPERTRACE]", engine, x, z, 8);
    }

    /** Logs the current the flow grid gives at a block. */
    public static void flowTrace(RiverEngine engine, ServerLevel level, int x, int y, int z) {
        Constants.LOG.info("[SR-FLOWTRACE] ({},{},{}) speed {} | {}", x, y, z,
                StreamFlowGrid.speedForPhysics(level, x, y, z), describe(engine, x, z));
    }

    /** Logs the map of planned water around (x, z), one character per 4 blocks. */
    public static void segmentMap(RiverEngine engine, ServerLevel level, int x, int z, int radius) {
        logMap("[SR-SEGMAP]", engine, x, z, Math.max(1, radius / 4));
    }

    private static void logMap(String tag, RiverEngine engine, int x, int z, int cells) {
        int step = tag.equals("[SR-SEGMAP]") ? 4 : 1;
        for (int j = -cells; j <= cells; j++) {
            StringBuilder row = new StringBuilder();
            for (int i = -cells; i <= cells; i++) {
                int cx = x + i * step, cz = z + j * step;
                ColumnPlan plan = engine.plan(cx, cz);
                row.append(engine.lakeAt(cx, cz) != null ? 'L' : plan.inChannel() ? '#' : plan.inCorridor() ? '+' : '.');
            }
            Constants.LOG.info("{} {}", tag, row);
        }
    }

    /**
     * Counts, in the background, the columns within {@code radius} of (cx, cz) that are channel,
     * corridor or lake; false when a census is already running.
     */
    public static boolean startCensus(RiverEngine engine, ServerLevel level, int cx, int cz, int radius) {
        if (!CENSUS.compareAndSet(false, true)) return false;
        submit(false, () -> {
            long channel = 0, corridor = 0, lake = 0, total = 0;
            try {
                for (int z = cz - radius; z <= cz + radius; z++) {
                    for (int x = cx - radius; x <= cx + radius; x++) {
                        ColumnPlan plan = engine.plan(x, z);
                        total++;
                        if (engine.lakeAt(x, z) != null) lake++;
                        else if (plan.inChannel()) channel++;
                        else if (plan.inCorridor()) corridor++;
                    }
                }
                Constants.LOG.info("[SR-CENSUS] ({},{}) radius {}: {} columns, {} channel, {} corridor, {} lake",
                        cx, cz, radius, total, channel, corridor, lake);
            } finally {
                CENSUS.set(false);
            }
        });
        return true;
    }

    /** Traces a column of the overworld once its plates are planned (the autotrace property). */
    public static void autoTrace(MinecraftServer server, int x, int z) {
        ServerLevel level = server.getLevel(Level.OVERWORLD);
        RiverEngine engine = level == null ? null : StreamsWorldgen.engineIfPresent(level);
        if (engine == null) {
            Constants.LOG.warn("[SR-AUTOTRACE] no river engine for the overworld");
            return;
        }
        engine.whenPlatesReadyNear(x, z, 16.0).thenRun(() -> {
            diagnoseColumn(engine, level, x, z);
            traceColumn(engine, level, x, z);
        });
    }
}
