package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.cache.PlateRiverCache;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.flow.FlowTrace;
import dev.pritavan.platform.Services;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Watchdog for silent generation stalls: a thread dump when chunk carving stops making
 * progress while something IS waiting on land. The dump lists every thread's stack plus,
 * for each online player, the nearby plates and their readiness, and is written to a
 * timestamped file in the working directory, with a cooldown between dumps and a cap on
 * their number. Opt out: {@code -Dstreamsreflowing.nostalldump}.
 *
 * <p>Silence counts only while something is pending: the server not yet ready, deferred
 * stream steps outstanding, a player moving, or generation threads held on stream
 * planning. Before the server is ready the threshold is {@link #STARTUP_STALL_MS}; with
 * deferred steps pending or a player moving it is {@link #BUSY_STALL_MS}; otherwise
 * (only held threads) it is {@link #IDLE_STALL_MS}.
 */
public final class ChunkStallWatch {

    /**
     * Read once at class load; setting the property later has no effect.
     */
    private static final boolean disabled = Boolean.getBoolean("pritavan.nostalldump");

    private static final long SAMPLE_MS = 2_000L;
    /** Carving silence that matters when deferred stream work is pending or a player is moving. */
    private static final long BUSY_STALL_MS = 20_000L;
    /** Carving silence that matters before the server is ready. */
    private static final long STARTUP_STALL_MS = 180_000L;
    /** Carving silence that matters when only held generation threads are pending. */
    private static final long IDLE_STALL_MS = 300_000L;
    /**
     * At most MAX_DUMPS dumps per watch thread, at least two minutes apart.
     */
    private static final long DUMP_COOLDOWN_MS = 120_000L;
    private static final int MAX_DUMPS = 6;
    /** Horizontal movement (blocks) between samples that means the player is travelling and chunk arrival is expected. */
    private static final double MOVE_DISTANCE = 8.0;

    private static volatile Thread watchThread;
    private static volatile WeakReference<MinecraftServer> serverRef = new WeakReference<>(null);

    private ChunkStallWatch() {
    }

    public static synchronized void start(MinecraftServer server) {
        if (disabled || server == null) {
            return;
        }
        // Calling start again for the same live server does nothing. A new server gets a new
        // thread, and the old thread exits because watchThread no longer refers to it.
        Thread running = watchThread;
        if (running != null && running.isAlive() && serverRef.get() == server) {
            return;
        }
        // A weak reference, so the watcher does not keep a discarded server reachable.
        serverRef = new WeakReference<>(server);
        Thread thread = new Thread(ChunkStallWatch::watchLoop, "pritavan-stallwatch");
        // As a daemon thread it never holds up JVM exit.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        watchThread = thread;
        thread.start();
    }

    public static synchronized void stop() {
        Thread running = watchThread;
        // Cleared before the interrupt, so the loop condition fails even if the interrupt arrives
        // outside sleep.
        watchThread = null;
        if (running != null) {
            running.interrupt();
        }
    }

    private static void watchLoop() {
        long lastTotal = -1;
        long lastHolders = -1;
        /** The silence clock restarts whenever the carved-chunk count or the chunk holder count changes. */
        long lastProgress = System.currentTimeMillis();
        long lastDump = 0;
        int dumps = 0;
        /** Per-sample player positions plus the deferred backlog at watch start, so only new backlog counts. */
        Map<java.util.UUID, double[]> lastPositions = new HashMap<>();
        long deferredBaseline = FlowTrace.deferred.get() - FlowTrace.resumed.get();
        while (watchThread == Thread.currentThread()) {
            try {
                Thread.sleep(SAMPLE_MS);
            } catch (InterruptedException stopped) {
                return;
            }
            MinecraftServer server = serverRef.get();
            // A stopped or collected server ends the thread for good; start must be called again.
            if (server == null || server.isStopped()) {
                return;
            }
            try {
                ServerLevel level = server.getLevel(Level.OVERWORLD);
                if (level == null) {
                    continue;
                }
                long total = CarveCensus.chunks();
                // Stays -1 when the count throws; repeated -1 values compare equal, so they never
                // count as progress on their own.
                long holders = -1;
                try {
                    holders = level.getChunkSource().getLoadedChunksCount();
                } catch (Throwable ignored) {
                    // the holder count is diagnostic garnish; a source that throws is no reason to skip the sample
                }
                long now = System.currentTimeMillis();
                boolean progressed = total != lastTotal || holders != lastHolders;
                lastTotal = total;
                lastHolders = holders;
                if (progressed) {
                    lastProgress = now;
                    continue;
                }
                // Backlog net of the baseline, e.g. baseline 10, deferred 25, resumed 12 -> 3 new
                // pending steps.
                long deferredDelta = FlowTrace.deferred.get() - FlowTrace.resumed.get() - deferredBaseline;
                boolean movedOrChanged = false;
                for (ServerPlayer player : level.players()) {
                    double[] last = lastPositions.get(player.getUUID());
                    double[] current = {player.getX(), player.getZ()};
                    // A player's first sample has no earlier position and never counts as moving.
                    // 8 blocks per 2 s sample is about 4 blocks/s.
                    if (last != null && Math.hypot(current[0] - last[0], current[1] - last[1]) >= MOVE_DISTANCE) {
                        movedOrChanged = true;
                    }
                    lastPositions.put(player.getUUID(), current);
                }
                boolean busy = !server.isReady()
                        || PlateRiverCache.foreignHeld() + StreamsWorldgen.structureWaiters() > 0
                        || deferredDelta > 0 || movedOrChanged;
                // With nothing pending, the clock is reset, so quiet idle time is never counted
                // toward a later stall.
                if (!busy) {
                    lastProgress = now;
                    continue;
                }
                long stalledFor = now - lastProgress;
                // Startup takes precedence; the idle threshold applies only when held threads are
                // the sole reason for being busy.
                long threshold = !server.isReady() ? STARTUP_STALL_MS
                        : deferredDelta <= 0 && !movedOrChanged ? IDLE_STALL_MS
                        : BUSY_STALL_MS;
                // lastDump starts at 0, so the cooldown never blocks the first dump.
                if (stalledFor < threshold
                        || now - lastDump < DUMP_COOLDOWN_MS
                        || dumps >= MAX_DUMPS) {
                    continue;
                }
                dumps++;
                lastDump = now;
                FlowTrace.harnessStalls.incrementAndGet();
                writeStallDump(server, level, stalledFor, deferredDelta, holders, total);
            } catch (Throwable observed) {
                Constants.LOG.warn("[SR-STALLWATCH] sample failed", observed);
            }
        }
    }

    private static void writeStallDump(MinecraftServer server, ServerLevel level, long stalledFor,
                                       long deferredDelta, long holders, long total) {
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // Names are stamped to the second; the cooldown keeps one thread's dumps from sharing a
        // name.
        Path file = Path.of("pritavan-stall-" + stamp + ".txt");
        // 64 << 10 = 65536 characters of initial capacity, since full thread dumps are large.
        StringBuilder sb = new StringBuilder(64 << 10);
        sb.append("Streams Reflowing chunk-stall dump ").append(stamp).append('\n');
        sb.append("no chunk progress for ").append(stalledFor / 1000).append(" s | world ready=")
                .append(server.isReady()).append(" | chunks carved=").append(total)
                .append(" | chunk holders=").append(holders)
                .append(" | deferred steps pending=").append(deferredDelta)
                .append(" | generation threads held on stream planning=")
                .append(PlateRiverCache.foreignHeld() + StreamsWorldgen.structureWaiters()).append('\n');
        sb.append("sampler pool ").append(LowResGrid.samplerWidth()).append('/')
                .append(LowResGrid.samplerFullWidth()).append(" | ")
                .append(StreamPrefetcher.laneDiag())
                .append(" | terrain accuracy ").append(Services.PLATFORM.terrainAccuracyPreset())
                .append(" | mod ").append(Services.PLATFORM.modVersion("pritavan")).append('\n');
        int viewChunks = server.getPlayerList().getViewDistance();
        RiverEngine engine = StreamsWorldgen.engineIfPresent(level);
        /** With nobody online the thread stacks below are the only trace of the plates being built. */
        List<ServerPlayer> onlinePlayers = new ArrayList<>(level.players());
        for (ServerPlayer player : onlinePlayers) {
            int blockX = player.getBlockX();
            int blockZ = player.getBlockZ();
            sb.append("player ").append(player.getName().getString()).append(" at (")
                    .append(blockX).append(',').append(player.getBlockY()).append(',').append(blockZ)
                    .append(") view ").append(viewChunks).append('\n');
            if (engine != null) {
                // View distance in blocks plus a 48-block margin: 10 chunks -> 208 blocks.
                double radius = viewChunks * 16.0 + 48.0;
                for (PlateKey key : engine.platesNear(blockX, blockZ, radius)) {
                    sb.append("  plate ").append(key).append(" ready=")
                            .append(engine.isPlateReady(key)).append(' ')
                            .append(StreamPrefetcher.plateDiag(engine, key)).append('\n');
                }
            }
        }
        if (onlinePlayers.isEmpty()) {
            sb.append("no players online (world creation or a pregen): the plates being built are on the stacks below\n");
        }
        sb.append('\n');
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        List<Map.Entry<Thread, StackTraceElement[]>> sorted = new ArrayList<>(stacks.entrySet());
        // Sorted by thread name so successive dumps can be compared line by line.
        sorted.sort((first, second) -> first.getKey().getName().compareTo(second.getKey().getName()));
        for (Map.Entry<Thread, StackTraceElement[]> entry : sorted) {
            Thread thread = entry.getKey();
            sb.append('"').append(thread.getName()).append("\" prio=").append(thread.getPriority())
                    .append(thread.isDaemon() ? " daemon" : "").append(" state=").append(thread.getState()).append('\n');
            for (StackTraceElement frame : entry.getValue()) {
                sb.append("    at ").append(frame).append('\n');
            }
            sb.append('\n');
        }
        try {
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
            Constants.LOG.warn("Streams Reflowing: chunk generation has made no progress for {} s while land is waiting; a thread dump was written to {}",
                    stalledFor / 1000, file.toAbsolutePath());
        } catch (Throwable logged) {
            Constants.LOG.warn("Streams Reflowing: chunk generation has made no progress for {} s while land is waiting; the thread dump could not be written",
                    stalledFor / 1000, logged);
        }
    }
}
