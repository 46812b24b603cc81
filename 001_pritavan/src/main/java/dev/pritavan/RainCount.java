package dev.pritavan;

/**
 * Client rain and particle counters for the RainDiag self-test. Counting is on only when the
 * system property {@code pritavan.raindiag} is true; the knobs {@link #particlesOff} and
 * {@link #bridgeOff} are flipped per phase by RainDiag and obeyed by the scanner and CascadeBridge.
 * Written from the client thread; {@link #reset()} starts a new measuring window.
 */
public final class RainCount {
    public static final boolean ON = Boolean.getBoolean("pritavan.raindiag");

    public static volatile boolean particlesOff = false;
    public static volatile boolean bridgeOff = false;
    /** The render (client) thread, recorded by RainDiag. */
    public static volatile Thread render;

    public static long spawned;
    public static long scanNanos;
    public static long bridgeParticles;
    public static long bridgeScanCalls;
    public static long bridgeTickCalls;
    public static long climateCalls;
    public static long stampCalls;
    public static long probeNanos;

    /** Gauges set by the scanner: tracked waterfall feet, and the tallest one (packed BlockPos). */
    public static int footCount;
    public static int bestFootHeight = -1;
    public static long bestFoot;

    private RainCount() {}

    /** One scanner tick took {@code nanos} and spawned {@code spawnedNow} particles. */
    public static void scan(long nanos, int spawnedNow) {
        if (!ON) return;
        scanNanos += nanos;
        spawned += spawnedNow;
    }

    /** One CascadeBridge pour, from the scanner or from the fluid tick, placed {@code emitted}. */
    public static void bridge(boolean fromScan, int emitted) {
        if (!ON) return;
        if (fromScan) bridgeScanCalls++; else bridgeTickCalls++;
        bridgeParticles += emitted;
    }

    /** One biome climate query; {@code stamp} when it hit a stream stamp biome. */
    public static void climate(boolean stamp) {
        if (!ON) return;
        climateCalls++;
        if (stamp) stampCalls++;
    }

    /** Time one land-biome probe took. */
    public static void probe(long nanos) {
        if (ON) probeNanos += nanos;
    }

    /** Zeroes the counters (not the foot gauges) at the start of a window. */
    public static void reset() {
        spawned = scanNanos = bridgeParticles = bridgeScanCalls = bridgeTickCalls = 0;
        climateCalls = stampCalls = probeNanos = 0;
    }
}
