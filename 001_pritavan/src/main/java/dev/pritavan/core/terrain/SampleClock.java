/*
 * Times terrain and biome reads when the pritavan.caldiag property is set. A caller takes a start
 * value from now(), does the read, then passes that start to height, read or biome. Those add the
 * elapsed nanoseconds and one call to a shared atomic tally and then try to log a report. The
 * tallies are never reset, so each report is a running total.
 */
package dev.pritavan.core.terrain;

import dev.pritavan.Constants;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Times terrain and biome reads, but only when the {@code pritavan.caldiag} system property is set.
 *
 * <p>Calls are timed wall-clock; the tallies are logged at most every 20 seconds.
 */
public final class SampleClock {
    /**
     * Read once when the class loads. When it is false, now() returns 0 and every recording method
     * returns before touching a tally, so disabled timing costs only the branch.
     */
    public static final boolean ON = System.getProperty("pritavan.caldiag") != null;

    private static final long reportIntervalNanos = 20_000_000_000L;

    /**
     * These kinds index terrainNanos, terrainCalls and kindNames, which share one order. A kind
     * outside 0 to 3 makes read throw.
     */
    public static final int HEIGHT = 0;
    public static final int SURFACE = 1;
    public static final int GROUND_REAL = 2;
    public static final int SURFACE_REAL = 3;
    private static final String[] kindNames = {"height", "surface", "ground-real", "surface-real"};

    private static final AtomicLong[] terrainNanos = {new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong()};
    private static final AtomicLong[] terrainCalls = {new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong()};
    private static final AtomicLong biomeNanos = new AtomicLong();
    private static final AtomicLong biomeCalls = new AtomicLong();
    private static final AtomicLong lastReportNanos = new AtomicLong(System.nanoTime());

    private SampleClock() {}

    public static long now() {
        return ON ? System.nanoTime() : 0L;
    }

    public static void height(long start) {
        read(HEIGHT, start);
    }

    public static void read(int kind, long start) {
        if (!ON) return;
        terrainNanos[kind].addAndGet(System.nanoTime() - start);
        terrainCalls[kind].incrementAndGet();
        maybeReport();
    }

    public static void biome(long start) {
        if (!ON) return;
        biomeNanos.addAndGet(System.nanoTime() - start);
        biomeCalls.incrementAndGet();
        maybeReport();
    }

    /** Print the tallies now, whatever the interval. */
    public static void dump() {
        if (!ON) return;
        // Setting the last report one nanosecond further back than the interval makes the next
        // elapsed check pass, so the report runs at once unless another thread swaps the timestamp
        // first.
        lastReportNanos.set(System.nanoTime() - reportIntervalNanos - 1);
        maybeReport();
    }

    private static void maybeReport() {
        long last = lastReportNanos.get();
        long now = System.nanoTime();
        // The compare-and-set lets only one thread claim each interval, and the losers return
        // without logging. The timestamp still advances when the early return below finds no
        // calls.
        if (now - last < reportIntervalNanos || !lastReportNanos.compareAndSet(last, now)) return;

        long terrain = 0;
        double totalTerrainMs = 0.0;
        StringBuilder kinds = new StringBuilder();
        for (int k = 0; k < kindNames.length; k++) {
            long n = terrainCalls[k].get();
            double ms = terrainNanos[k].get() / 1e6;
            terrain += n;
            totalTerrainMs += ms;
            // For example, 3 height calls totalling 6 ms print as "height 3 (6 ms, 2000 us each)".
            // The n > 0 check keeps unused kinds out and avoids dividing by zero.
            if (n > 0) kinds.append(String.format(" %s %d (%d ms, %d us each)",
                    kindNames[k], n, Math.round(ms), Math.round(ms * 1000 / n)));
        }
        long bc = biomeCalls.get();
        if (terrain == 0 && bc == 0) return;

        double bms = biomeNanos.get() / 1e6;
        Constants.LOG.info(
                "[SR-CAL] reads so far -- terrain {} calls, {} ms total, {} us each [{} ] | biome {} calls, {} ms total, {} us each | biome is {}x the terrain bill",
                terrain, Math.round(totalTerrainMs), terrain == 0 ? 0 : Math.round(totalTerrainMs * 1000 / terrain), kinds,
                bc, Math.round(bms), bc == 0 ? 0 : Math.round(bms * 1000 / bc),
                totalTerrainMs <= 0 ? "n/a" : String.format("%.2f", bms / totalTerrainMs));
    }
}
