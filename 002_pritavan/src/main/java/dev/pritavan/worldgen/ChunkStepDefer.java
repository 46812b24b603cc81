/*
 * Makes three chunk generation steps of one dimension wait for river plates. defer checks the
 * step, the dimension and plate readiness, and returns null whenever the wrapped step should run
 * straight away. For the structure step it first runs a trial of the step and waits only on the
 * plates the trial reports as pending; the other steps wait on every plate near the chunk centre.
 * Without C2ME the structure step blocks on the calling thread; otherwise a future runs the step
 * again once the plates are ready. With the caldiag property set, a shared map tracks deferred
 * chunks and a daemon watchdog reports those that stay unresumed.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.flow.FlowTrace;
import dev.pritavan.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.status.ChunkStep;

/**
 * Defers the CARVERS, FEATURES and STRUCTURE_STARTS chunk steps of overworld
 * chunks until the river plates around the chunk are ready.
 * <p>
 * {@link #defer} runs <b>in place</b> of the wrapped step: it either returns
 * {@code null} so the step runs as usual, or a future that runs the step once
 * the plates are ready.
 */
public final class ChunkStepDefer {
    /** Disables deferral; the step always runs inline. */
    private static final boolean chunkDeferDisabled =
            Boolean.getBoolean("pritavan.nochunkdefer");

    /**
     * Read once when the class loads; turns on recordDeferral and the matching map removal on
     * resume, so the watchdog map stays empty when it is off.
     */
    private static final boolean diagnosticsEnabled =
            Boolean.getBoolean("pritavan.caldiag");

    /** Deferred chunks for the watchdog: key -> {startNanos, engine, watched plates}. */
    private static final ConcurrentHashMap<Long, Object[]> deferredChunks = new ConcurrentHashMap<>();

    /**
     * compareAndSet on this flag lets exactly one caller of recordDeferral start the watchdog
     * thread.
     */
    private static final AtomicBoolean watchdogStarted = new AtomicBoolean();

    /**
     * Null means the mod lookup has not run yet; after the first lookup the stored result is
     * reused.
     */
    private static volatile Boolean c2meLoaded;

    private ChunkStepDefer() {}

    /**
     * Records one deferral together with the nearby plates that are not yet
     * ready, and starts the stall watchdog on first use.
     */
    private static void recordDeferral(ChunkPos pos, double cx, double cz, RiverEngine engine) {
        // Only plates within PLATE_SEARCH_RADIUS that are not ready yet are kept, so the watchdog
        // reports just the plates the chunk could still be waiting on.
        List<PlateKey> watched = new ArrayList<>(2);
        for (PlateKey key : engine.platesNear(cx, cz, PLATE_SEARCH_RADIUS)) {
            if (!engine.isPlateReady(key)) {
                watched.add(key);
            }
        }
        // Packs x into the high 32 bits and z into the low 32 bits, e.g. x=3, z=-1 gives
        // 0x00000003FFFFFFFF; the mask stops a negative z from filling the high half with ones. A
        // second deferral of the same chunk replaces the earlier timestamp.
        deferredChunks.put(((long) pos.x << 32) ^ (pos.z & 0xFFFFFFFFL),
                new Object[] {System.nanoTime(), engine, watched});
        if (watchdogStarted.compareAndSet(false, true)) {
            startWatchdog();
        }
    }

    /**
     * Every 10 s, logs each chunk that has been deferred for at least 15 s,
     * with the ready flag and diagnostics of every plate it watches plus the
     * lane diagnostics.
     */
    private static void startWatchdog() {
        // The loop runs until the thread is interrupted; entries leave the map only when their
        // chunk resumes, so a stuck chunk is logged again on every 10 s pass.
        Thread watchdog = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(10_000L);
                    long now = System.nanoTime();
                    deferredChunks.forEach((key, value) -> {
                        // Example: an entry recorded 12 s ago gives 12000 ms and is skipped, while
                        // 22 s gives 22000 ms and is logged.
                        long waitedMs = (now - (long) value[0]) / 1_000_000L;
                        if (waitedMs < 15_000L) {
                            return;
                        }
                        RiverEngine engine = (RiverEngine) value[1];
                        @SuppressWarnings("unchecked")
                        List<PlateKey> watchedPlates = (List<PlateKey>) value[2];
                        StringBuilder plates = new StringBuilder();
                        for (PlateKey p : watchedPlates) {
                            plates.append(" [").append(p)
                                    .append(" ready=").append(engine.isPlateReady(p))
                                    .append(' ').append(StreamPrefetcher.plateDiag(engine, p))
                                    .append(']');
                        }
                        // The key is split back by shifting the high half down for x and
                        // truncating to the low 32 bits for z, which reverses the packing in
                        // recordDeferral.
                        Constants.LOG.warn("[SR-WEDGE] chunk ({},{}) deferred {} ms and NOT resumed;"
                                        + " plates:{} | {}",
                                (int) (key >> 32), (int) (long) key, waitedMs, plates,
                                StreamPrefetcher.laneDiag());
                    });
                } catch (InterruptedException e) {
                    // Interruption is the only way out of the loop; any other error is logged
                    // below and the next 10 s pass still runs.
                    return;
                } catch (Throwable t) {
                    Constants.LOG.warn("[SR-WEDGE] watchdog error", t);
                }
            }
        }, "pritavan-defer-watchdog");
        // As a daemon thread it does not keep the JVM running at shutdown.
        watchdog.setDaemon(true);
        watchdog.setPriority(Thread.MIN_PRIORITY);
        watchdog.start();
    }

    /** True when deferral is switched off or fast chunk loading is not enabled. */
    private static boolean isDeferDisabled() {
        return chunkDeferDisabled || !Services.PLATFORM.fastChunkLoading();
    }

    /**
     * True when the step must not be deferred but may block for the plates:
     * deferral is disabled or C2ME is not loaded. The mod lookup is cached.
     */
    private static boolean isDeferSkipped() {
        // Inside defer the disabled case has already returned, so here this reduces to the C2ME
        // check.
        return isDeferDisabled() || !(c2meLoaded != null
                ? c2meLoaded
                : (c2meLoaded = Services.PLATFORM.isModLoaded("c2me")));
    }

    /**
     * Whether any structure set may start a structure in this chunk; any
     * failure of the check counts as a possible start.
     */
    private static boolean mayHaveStructureStart(ServerLevel level, ChunkPos pos) {
        try {
            // Returns true on the first structure set whose placement check passes for the chunk
            // coordinates, and false when there are no sets or none pass.
            ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
            for (Holder<StructureSet> set : state.possibleStructureSets()) {
                if (set.value().placement().isStructureChunk(state, pos.x, pos.z)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            // A failed check counts as a possible start, so the chunk waits for its plates rather
            // than skipping them.
            return true;
        }
    }

    /**
     * Used both for the readiness check of non-structure steps and for the plates that
     * recordDeferral watches.
     */
    private static final double PLATE_SEARCH_RADIUS = 48.0;

    /** Set while this thread runs a structure trial of the wrapped step. */
    private static final ThreadLocal<Boolean> structureGenerating = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Defers chunk generation steps until the rivers around this chunk exist,
     * then runs the wrapped step on the main thread executor.
     * Returns {@code null} when the step should run as usual.
     */
    public static CompletableFuture<ChunkAccess> defer(ChunkStep self, WorldGenContext genStepInfo,
            StaticCache2D<GenerationChunkHolder> steps, ChunkAccess chunk) {
        // Every early null below lets the caller run the wrapped step immediately in the usual
        // way.
        if (isDeferDisabled()) return null;
        // No plate waits while the server is stopping.
        if (StreamPrefetcher.isServerStopping()) return null;

        // Only the statuses CARVERS, FEATURES and STRUCTURE_STARTS are handled; STRUCTURE_STARTS is
        // treated as the structure step.
        ChunkStatus status = self.targetStatus();
        if (status != ChunkStatus.CARVERS
                && status != ChunkStatus.FEATURES
                && status != ChunkStatus.STRUCTURE_STARTS) {
            return null;
        }

        if (!Services.PLATFORM.generateRivers()) {
            return null;
        }

        ServerLevel level = genStepInfo.level();
        // Chunks outside the OVERWORLD dimension never wait.
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }

        // Nothing to wait for if the chunk already reached this status.
        if (chunk.getPersistedStatus().isOrAfter(status)) {
            return null;
        }

        // Without an engine for this level there are no plates to wait on.
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) return null;

        ChunkPos pos = chunk.getPos();
        // The chunk coordinates offset by 8.0 on each axis give the centre for the radius search.
        double cx = pos.getMinBlockX() + 8.0;
        double cz = pos.getMinBlockZ() + 8.0;

        double radius = PLATE_SEARCH_RADIUS;
        boolean isStructures = (status == ChunkStatus.STRUCTURE_STARTS);
        // The structure step checks only the plates that own this chunk, while the other steps
        // need every plate within the radius of the centre.
        PlateKey[] gates = isStructures ? engine.platesOwningChunk(pos.x, pos.z) : null;
        boolean ready = isStructures ? engine.platesReady(gates) : engine.platesReadyNear(cx, cz, radius);
        if (ready) return null;

        // A structure step reached from inside a structure trial runs inline.
        if (isStructures && structureGenerating.get()) {
            return null;
        }
        // Only chunks where a structure may start need their plates.
        if (isStructures && !mayHaveStructureStart(level, pos)) {
            return null;
        }
        if (isStructures) {
            // Run the step with structure trials armed. A trial that needs
            // plates which are not ready throws StructurePlatesPending naming
            // them; the step is then deferred on those plates instead.
            CompletableFuture<ChunkAccess> spec = null;
            StreamsWorldgen.StructurePlatesPending pending = null;
            // Both thread-locals are cleared in finally, so later steps on this thread are not
            // treated as trials even when the step throws.
            structureGenerating.set(Boolean.TRUE);
            StreamsWorldgen.STRUCTURE_TRIAL.set(Boolean.TRUE);
            try {
                spec = self.apply(genStepInfo, steps, chunk);
            } catch (StreamsWorldgen.StructurePlatesPending pp) {
                pending = pp;
            } finally {
                structureGenerating.set(Boolean.FALSE);
                StreamsWorldgen.STRUCTURE_TRIAL.set(Boolean.FALSE);
            }
            // If the trial completed normally or failed for any other reason, the step has already
            // run and that future is returned without any deferral.
            if (pending == null && spec != null && spec.isCompletedExceptionally()) {
                // The pending signal may also arrive wrapped in the failed future.
                try { spec.join(); }
                catch (CompletionException ce) {
                    if (ce.getCause() instanceof StreamsWorldgen.StructurePlatesPending pp) {
                        pending = pp;
                    }
                } catch (RuntimeException ignored) {
                    // any other failure is returned with the future below
                }
            }
            if (pending == null) {
                return spec;
            }
            // Waits only on the plates the trial named, replacing the owner plates found above.
            gates = pending.owners;
        }

        // Reason attached to the plate demands raised below.
        RiverEngine.DEMAND_REASON.set(isStructures
                ? "structure start in chunk (" + pos.x + "," + pos.z + ")"
                : "chunk step " + status + " for chunk (" + pos.x + "," + pos.z + ")");

        // Only the structure step blocks on its plates here; other steps return null and run
        // inline without waiting.
        if (isDeferSkipped()) {
            // Wait on the current thread instead of deferring.
            if (isStructures) engine.whenPlatesReady(gates).join();
            // The reason is cleared so that later demands raised on this thread do not carry it.
            RiverEngine.DEMAND_REASON.remove();
            return null;
        }

        FlowTrace.deferred.incrementAndGet();
        if (diagnosticsEnabled) {
            recordDeferral(pos, cx, cz, engine);
        }

        // The start time is taken before the demand is raised, so the measured wait covers the
        // whole deferral.
        long deferNanos = System.nanoTime();
        int px = pos.x, pz = pos.z;
        CompletableFuture<Void> ready2 = isStructures
                ? engine.whenPlatesReady(gates)
                : engine.whenPlatesReadyNear(cx, cz, radius);
        // The demands have been raised by the call above, so the reason is no longer needed on
        // this thread.
        RiverEngine.DEMAND_REASON.remove();
        // Once the plates are ready, the step is run again from the start with the same arguments
        // on the Util.backgroundExecutor executor, and its future becomes the result.
        return ready2.thenComposeAsync(ignored -> {
            FlowTrace.resumed.incrementAndGet();
            if (diagnosticsEnabled) {
                // Removes the watchdog entry, using the same key packing as recordDeferral.
                deferredChunks.remove(((long) px << 32) ^ (pz & 0xFFFFFFFFL));
            }
            long waitNanos = System.nanoTime() - deferNanos;
            // CarveCensus receives every wait, whether or not diagnostics are on.
            CarveCensus.waited(waitNanos);
            if (Boolean.getBoolean("pritavan.caldiag")) {
                long waitedMs = (System.nanoTime() - deferNanos) / 1_000_000L;
                // Waits shorter than 50 ms are not logged; the label maps FEATURES to FEATURES,
                // STRUCTURE_STARTS to STRUCTURES and the remaining status to CARVERS.
                if (waitedMs >= 50) {
                    Constants.LOG.info("[SR-DEFER] chunk ({},{}) {} waited {} ms for plates",
                            px, pz,
                            status == ChunkStatus.FEATURES ? "FEATURES"
                                    : status == ChunkStatus.STRUCTURE_STARTS ? "STRUCTURES" : "CARVERS",
                            waitedMs);
                }
            }
            return self.apply(genStepInfo, steps, chunk);
        }, Util.backgroundExecutor());
    }
}
