package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * The stall observer. When the world is waiting for land while overworld chunk generation
 * has made no progress for long enough, it dumps every thread's stack to a file in the game
 * folder and logs where that file was written.
 *
 * Progress is measured by two numbers: the census of carved chunks and the chunk source's
 * loaded-chunk count. Any change in either counts as progress.
 *
 * The watch dumps at most six times per session with a two-minute cooldown, so a long
 * stall yields a small series of snapshots instead of a flood. Disable with
 * -Dstreamsreflowing.nostalldump.
 */
public final class ChunkStallWatch {
    private ChunkStallWatch() {}

    /**
     * Read once at class load, so setting the property after this class has loaded has no effect.
     */
    private static final boolean DISABLED = Boolean.getBoolean("pritavan.nostalldump");
    /**
     * Sampling every 2 s means the 20 s window needs ten quiet samples in a row, and the 180 s
     * window needs ninety.
     */
    private static final long SAMPLE_MS = 2_000L;
    /** No-progress window that triggers a dump once the world is ready. */
    private static final long STALL_MS = 20_000L;
    /**
     * With at most six dumps at least 120 s apart, the last one comes no sooner than ten minutes
     * after the first.
     */
    private static final long DUMP_COOLDOWN_MS = 120_000L;
    private static final int MAX_DUMPS = 6;

    /** No-progress window that triggers a dump while the world is still being prepared. */
    private static final long LONG_STALL_MS = 180_000L;

    /**
     * Player movement the watch treats as waiting for land: a run across an unloaded
     * continent advances no chunks for as long as it takes to load them.
     */
    private static final double MOVE_THRESHOLD = 8.0;

    private static volatile Thread watchThread;
    /**
     * Held weakly so the watcher does not keep a finished server reachable. The loop ends once the
     * reference is cleared.
     */
    private static volatile WeakReference<MinecraftServer> watchedServer = new WeakReference<>(null);

    /** Starts watching for this server session unless a live watcher already watches it. */
    public static synchronized void start(MinecraftServer server) {
        if (DISABLED || server == null) return;
        Thread current = watchThread;
        // A live thread for the same server is left alone. For a different server a new thread
        // replaces it, and the old one ends at its next check because watchThread no longer names
        // it.
        if (current != null && current.isAlive() && watchedServer.get() == server) return;
        watchedServer = new WeakReference<>(server);
        Thread resolved = new Thread(ChunkStallWatch::sampleLoop, "pritavan-stallwatch");
        // Daemon, so the watcher never keeps the JVM running on exit.
        resolved.setDaemon(true);
        resolved.setPriority(Thread.MIN_PRIORITY);
        watchThread = resolved;
        resolved.start();
    }

    /** Stops the current watcher thread. */
    public static synchronized void stop() {
        Thread current = watchThread;
        // Cleared before the interrupt, so the loop ends even if the interrupt lands outside
        // sleep.
        watchThread = null;
        if (current != null) current.interrupt();
    }

    private static void sampleLoop() {
        // The -1 starting values mark that no earlier sample exists. The first reading is compared
        // against them.
        long lastChunks = -1L;
        long lastHolders = -1L;
        long lastProgress = System.currentTimeMillis();
        // Zero lets the first dump pass the cooldown check at once.
        long lastDump = 0L;
        int dumps = 0;
        Map<UUID, double[]> lastPos = new HashMap<>();
        // Deferred holds from before this watcher started must not read as activity here.
        long deferredBaseline = FlowTrace.deferred.get() - FlowTrace.resumed.get();
        // Exits as soon as start or stop puts another thread, or none, into watchThread.
        while (watchThread == Thread.currentThread()) {
            try {
                Thread.sleep(SAMPLE_MS);
            } catch (InterruptedException e) {
                return;
            }
            MinecraftServer server = watchedServer.get();
            if (server == null) return;
            if (server.m_129918_()) return;
            try {
                ServerLevel overworld = server.m_129880_(Level.f_46428_);
                if (overworld == null) continue;
                long chunks = CarveCensus.chunks();
                long holders = -1L;
                try {
                    // If this read throws, holders stays -1 for this sample. While it keeps
                    // failing, only the carved count can signal progress.
                    holders = overworld.m_7726_().m_8482_();
                } catch (Throwable ignored) {
                }
                long now = System.currentTimeMillis();
                boolean progressing = chunks != lastChunks || holders != lastHolders;
                lastChunks = chunks;
                lastHolders = holders;
                if (progressing) {
                    lastProgress = now;
                    continue;
                }
                // Deferred steps still pending, less those pending when the watcher started. For
                // example, 40 deferred, 31 resumed and a baseline of 5 give 4.
                long deferredNow = FlowTrace.deferred.get() - FlowTrace.resumed.get() - deferredBaseline;
                // Player movement counts as waiting for land too: a run across an unloaded
                // continent advances no chunks and no deferred steps for as long as loading takes.
                boolean players = false;
                for (ServerPlayer player : overworld.m_6907_()) {
                    // A player seen for the first time has no previous position, so that player
                    // cannot count as moving until the next sample.
                    double[] prev = lastPos.get(player.m_20148_());
                    double[] now2 = {player.m_20185_(), player.m_20189_()};
                    // A distance of 8.0 between samples taken 2 s apart is about 4 per second.
                    if (prev != null && Math.hypot(now2[0] - prev[0], now2[1] - prev[1]) >= MOVE_THRESHOLD) players = true;
                    lastPos.put(player.m_20148_(), now2);
                }
                // While the world is not ready this is always true. Once the world is ready it
                // needs pending deferred steps or a moving player.
                boolean land = !server.m_129920_() || deferredNow > 0L || players;
                if (!land) {
                    // Nothing is waiting for land, so quiet time here never adds up to a stall.
                    lastProgress = now;
                    continue;
                }
                long stalledFor = now - lastProgress;
                // Once the world is ready the short window applies; while it is still being
                // prepared, the long one.
                long window = server.m_129920_() ? STALL_MS : LONG_STALL_MS;
                if (stalledFor < window) continue;
                // A stall that has outlasted its window still dumps only when both the cooldown
                // and the cap allow it.
                if (now - lastDump < DUMP_COOLDOWN_MS || dumps >= MAX_DUMPS) continue;
                // Counted before writing, so a sample that throws inside writeDump still uses up
                // one of the six dumps and starts the cooldown.
                dumps++;
                lastDump = now;
                writeDump(server, overworld, stalledFor, deferredNow, holders, chunks);
            } catch (Throwable t) {
                // A failure ends only this sample. The loop tries again 2 s later.
                Constants.LOG.warn("[SR-STALLWATCH] sample failed", t);
            }
        }
    }

    private static void writeDump(MinecraftServer server, ServerLevel overworld,
                                  long stalledMs, long deferredPending, long holders, long chunks) {
        // The stamp has one-second resolution. The 120 s cooldown keeps two dumps from sharing a
        // file name.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // A relative path, resolved against the process working directory.
        Path path = Path.of("pritavan-stall-" + stamp + ".txt");
        StringBuilder out = new StringBuilder(64 * 1024);
        out.append("Streams Reflowing chunk-stall dump ").append(stamp).append('\n');
        out.append("no chunk progress for ").append(stalledMs / 1000L).append(" s | world ready=")
                .append(server.m_129920_()).append(" | chunks carved=").append(chunks)
                .append(" | chunk holders=").append(holders)
                .append(" | deferred steps pending=").append(deferredPending).append('\n');
        out.append("sampler pool ").append(LowResGrid.samplerWidth()).append('/')
                .append(LowResGrid.samplerFullWidth()).append(" | ")
                .append(StreamPrefetcher.laneDiag()).append(" | terrain accuracy ")
                .append(Services.PLATFORM.terrainAccuracyPreset()).append(" | mod ")
                .append(Services.PLATFORM.modVersion("pritavan")).append('\n');
        int view = server.m_6846_().m_11312_();
        RiverEngine engine = StreamsWorldgen.engineIfPresent(overworld);
        // Copied so the loop below works on one fixed snapshot of the player list.
        List<ServerPlayer> players = new ArrayList<>(overworld.m_6907_());
        for (ServerPlayer player : players) {
            int x = player.m_146903_(), z = player.m_146907_();
            out.append("player ").append(player.m_7755_().getString())
                    .append(" at (").append(x).append(',').append(player.m_146904_()).append(',').append(z)
                    .append(") view ").append(view).append('\n');
            if (engine != null) {
                // The radius grows with view. For example, view 10 searches 10 * 16 + 48 = 208
                // around the player.
                for (PlateKey key : engine.platesNear(x, z, view * 16.0 + 48.0)) {
                    out.append("  plate ").append(key)
                            .append(" ready=").append(engine.isPlateReady(key))
                            .append(' ').append(StreamPrefetcher.plateDiag(engine, key)).append('\n');
                }
            }
        }
        if (players.isEmpty()) out.append("no players (world creation): the building plates are on the stacks below\n");
        out.append('\n');
        // Every thread, its priority and its stack: a stuck pool worker, a saturated set,
        // or a worldgen thread parked on a plate future is visible without any instrument.
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        List<Map.Entry<Thread, StackTraceElement[]>> entries = new ArrayList<>(all.entrySet());
        // Sorted by name so related threads sit together and two dumps can be compared line by
        // line.
        entries.sort(Comparator.comparing(entry -> entry.getKey().getName()));
        for (Map.Entry<Thread, StackTraceElement[]> entry : entries) {
            Thread thread = entry.getKey();
            out.append('"').append(thread.getName()).append("\" prio=").append(thread.getPriority())
                    .append(thread.isDaemon() ? " daemon" : "")
                    .append(" state=").append(thread.getState()).append('\n');
            for (StackTraceElement frame : entry.getValue()) out.append("    at ").append(frame).append('\n');
            out.append('\n');
        }
        try {
            Files.writeString(path, out.toString(), StandardCharsets.UTF_8);
            Constants.LOG.warn("Streams Reflowing: chunk generation has made no progress for {} s while land is waiting; a thread dump was written to {}",
                    stalledMs / 1000L, path.toAbsolutePath());
        } catch (Throwable t) {
            // The stall is still logged when the file cannot be written, just without a path.
            Constants.LOG.warn("Streams Reflowing: chunk generation has made no progress for {} s while land is waiting; the thread dump could not be written",
                    stalledMs / 1000L, t);
        }
    }
}
