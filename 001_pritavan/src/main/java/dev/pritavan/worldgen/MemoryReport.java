/*
 * Estimates, at an opt-in interval, the heap held by the river engine's caches and the related
 * plan, flow, field and terrain caches, and logs it next to the heap in use. Each call to
 * maybeReport checks the interval and a running flag, then hands the work to a daemon thread that
 * runs writeReport. writeReport requests garbage collection, gathers figures from the engine, the
 * chunk plan cache and the static cache classes, counts networks and column plans once by
 * identity, and logs five lines.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.cache.PlateRiverCache;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.terrain.CachingTerrainSampler;
import dev.pritavan.flow.RawFlowTileStore;
import dev.pritavan.flow.RawFlowTiles;
import dev.pritavan.flow.StreamFlowGrid;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Opt-in memory report: {@code -Dstreamsreflowing.memreport=SECONDS} (at least 10) logs, on that
 * cadence and on a background thread after a full GC, the estimated bytes held by this mod's caches
 * (cached river networks, networks held only by per-thread caches, per-thread cache arrays, retained
 * column plans, the chunk plan cache, flow grids, raw flow tiles, the saved-tile store, river-flow
 * fields and terrain sample caches) next to the heap in use.
 */
public final class MemoryReport {

    private MemoryReport() {}

    /** Report cadence in ms; {@code 0} when the flag is absent. */
    private static final long reportIntervalMillis =
        parseIntervalMillis(System.getProperty("pritavan.memreport"));

    /**
     * lastReportMillis is set when a report starts, so the interval runs from one start to the
     * next. reportRunning stays true until the report thread ends, so a slow report skips due
     * intervals instead of overlapping them.
     */
    private static volatile long lastReportMillis;
    private static volatile boolean reportRunning;

    /**
     * Null (the flag is absent) gives 0, which disables reports. A number is raised to at least 10
     * seconds, so "5" and "-5" both yield 10000 ms and "30" yields 30000 ms. An empty or
     * non-numeric value gives one minute.
     */
    private static long parseIntervalMillis(String raw) {
        if (raw == null) return 0L;
        try {
            return Math.max(10L, Long.parseLong(raw.trim())) * 1000L;
        } catch (NumberFormatException e) {
            return 60_000L; // not a number: one minute
        }
    }


    public static void maybeReport(MinecraftServer server) {
        if (reportIntervalMillis <= 0 || reportRunning) return;
        long now = System.currentTimeMillis();
        if (now - lastReportMillis < reportIntervalMillis) return;
        lastReportMillis = now;
        // Set before the thread starts, so a call that arrives before the thread runs does not
        // launch a second report.
        reportRunning = true;
        // run off the server thread
        Thread t = new Thread(() -> {
            try {
                writeReport(server);
            } catch (Throwable e) {
                Constants.LOG.warn("[SR-MEM] report failed", e);
            } finally {
                // Cleared in finally, so a failed report does not block later ones.
                reportRunning = false;
            }
        }, "pritavan-memreport");
        t.setDaemon(true);
        t.start();
    }


    /** Estimated size of one retained column plan. */
    private static final long bytesPerColumnPlan = MemBytes.object(140);

    private static final long BYTES_PER_MB = 1024 * 1024;

    private static String formatMegabytes(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / (double) BYTES_PER_MB);
    }

    /**
     * Two collections with a pause between are requested so that used heap comes closer to live
     * data; System.gc is only a request, so the figure stays approximate.
     */
    private static void writeReport(MinecraftServer server) throws InterruptedException {
        System.gc();
        Thread.sleep(300);
        System.gc();
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        long max = rt.maxMemory();

        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        RiverEngine engine = overworld == null ? null : StreamsWorldgen.engineIfPresent(overworld);
        int networkCount = 0;
        long networkSegments = 0;
        long networkBytes = 0;
        Map<RiverNetwork, Boolean> distinctNetworks = new IdentityHashMap<>();
        Map<ColumnPlan, Boolean> plansByIdentity = new IdentityHashMap<>();
        Map<RiverNetwork, Boolean> threadNetworks = new IdentityHashMap<>();
        long columnArrayCapacity = 0;
        int singletonCaches = 0;
        int slotArrayCaches = 0;

        if (engine != null) {
            List<RiverNetwork> networks = new ArrayList<>();
            // Networks are first copied out and then checked by identity, so a network reached
            // twice adds to count, segments and bytes only once.
            engine.forEachCachedNetwork(networks::add);
            for (RiverNetwork network : networks) {
                if (distinctNetworks.put(network, Boolean.TRUE) == null) {
                    networkCount++;
                    networkSegments += network.segmentCount();
                    networkBytes += network.approxBytes();
                }
            }
            // Each per-thread cache is sorted by runtime type. long[], int[] and ColumnPlan[] add
            // their own array size. Plain Object[] slots also pick up networks that are not in the
            // engine's cache. ColumnPlan[] has to be tested before Object[], which it would also
            // match.
            for (Object cache : engine.threadCacheArrays()) {
                singletonCaches++;
                if (cache instanceof long[] keyArray) {
                    columnArrayCapacity += MemBytes.array(keyArray.length, 8);
                    // A long[] whose length equals planCacheSlots counts as a plan-key array, and
                    // the log divides that count by 3 as its thread estimate.
                    if (keyArray.length == RiverEngine.planCacheSlots()) slotArrayCaches++;
                    continue;
                }
                if (cache instanceof int[] flagArray) {
                    columnArrayCapacity += MemBytes.array(flagArray.length, 4);
                    continue;
                }
                if (cache instanceof ColumnPlan[] planCache) {
                    // Array estimates cost each reference at 4 bytes.
                    columnArrayCapacity += MemBytes.array(planCache.length, 4);
                    for (ColumnPlan plan : planCache) {
                        if (plan != null) plansByIdentity.put(plan, Boolean.TRUE);
                    }
                    continue;
                }
                if (cache instanceof Object[] trio) {
                    columnArrayCapacity += MemBytes.array(trio.length, 4);
                    for (Object slot : trio) {
                        if (slot instanceof RiverNetwork network
                            && !distinctNetworks.containsKey(network)) {
                            threadNetworks.put(network, Boolean.TRUE);
                        }
                    }
                }
            }
        }

        int chunkPlanEntries = 0;
        long chunkPlanBytes = 0;
        // Each chunk plan costs its array plus a 12-byte object and a flat 48 bytes. Its plans
        // join the identity set, so a plan also held by a thread cache counts once.
        for (ColumnPlan[] chunkPlan : ChunkPlanCache.snapshot()) {
            chunkPlanEntries++;
            chunkPlanBytes += MemBytes.array(chunkPlan.length, 4)
                + MemBytes.object(12) + 48;
            for (ColumnPlan plan : chunkPlan) {
                if (plan != null) plansByIdentity.put(plan, Boolean.TRUE);
            }
        }
        long planCount = plansByIdentity.size();
        // Every distinct plan is costed at the same flat estimate, so 1000 plans cost 1000 times
        // bytesPerColumnPlan.
        long planBytes = planCount * bytesPerColumnPlan;
        long threadNetworkBytes = 0;
        for (RiverNetwork network : threadNetworks.keySet()) {
            threadNetworkBytes += network.approxBytes();
        }
        long flowGridBytes = StreamFlowGrid.cacheBytes();
        long flowTileBytes = RawFlowTiles.cacheBytes();
        long[] tileStats = RawFlowTileStore.memoryStats();
        long[] fieldStats = RiverFlowFields.memoryStats();
        long[] samplerStats = CachingTerrainSampler.memoryStats();
        // Only byte-valued stats are summed: index 2 of the tile store and sampler stats, and
        // indices 1 and 3 of the field stats. The other entries are counts that are logged below.
        long totalEstimated = networkBytes + threadNetworkBytes + planBytes + columnArrayCapacity
            + chunkPlanBytes + flowGridBytes + flowTileBytes + tileStats[2] + fieldStats[1] + fieldStats[3] + samplerStats[2];

        // The percentage uses integer division with a guard for used == 0. It can exceed 100,
        // since the cache figures are estimates.
        Constants.LOG.info("[SR-MEM] heap used after a full GC {} of {} max | this mod's caches {} ({}% of used)",
            formatMegabytes(used), formatMegabytes(max), formatMegabytes(totalEstimated),
            used == 0 ? 0 : 100 * totalEstimated / used);
        Constants.LOG.info("[SR-MEM]   stream plates: {} cached, {} segments, {} (budget {}, cold plates reload from disk)"
                + " | networks kept alive only by thread memos: {} ({})",
            networkCount, networkSegments, formatMegabytes(networkBytes),
            formatMegabytes(PlateRiverCache.diskBackedBudgetBytes()),
            threadNetworks.size(), formatMegabytes(threadNetworkBytes));
        Constants.LOG.info("[SR-MEM]   column plans retained: {} distinct ({})"
                + " | per-thread cache arrays: {} (plan-key arrays {}, ~{} threads) {}"
                + " | chunk plan cache: {} chunks {}",
            planCount, formatMegabytes(planBytes),
            singletonCaches, slotArrayCaches, slotArrayCaches / 3, formatMegabytes(columnArrayCapacity),
            chunkPlanEntries, formatMegabytes(chunkPlanBytes));
        Constants.LOG.info("[SR-MEM]   terrain sample caches: {} sampler(s), {} entries {}"
                + " | river-flow regions: {} {} | biome classifier: {} cells {}",
            samplerStats[0], samplerStats[1], formatMegabytes(samplerStats[2]),
            fieldStats[0], formatMegabytes(fieldStats[1]), fieldStats[2], formatMegabytes(fieldStats[3]));
        Constants.LOG.info("[SR-MEM]   flow grids: {} chunks {} | raw flow tiles: {} {}"
                + " | saved-tile store: {} regions, {} tiles {}",
            StreamFlowGrid.cacheEntries(), formatMegabytes(flowGridBytes),
            RawFlowTiles.cacheEntries(), formatMegabytes(flowTileBytes),
            tileStats[0], tileStats[1], formatMegabytes(tileStats[2]));
    }
}
