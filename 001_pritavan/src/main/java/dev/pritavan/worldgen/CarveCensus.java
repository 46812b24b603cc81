package dev.pritavan.worldgen;

import dev.pritavan.flow.FlowTrace;

import java.util.concurrent.atomic.LongAdder;

/**
 * Counts of the carving work: chunks carved so far (the stall watch compares it over time) and
 * the time chunk steps spent waiting for their plates.
 */
public final class CarveCensus {
    private static final LongAdder WAITS = new LongAdder();
    private static final LongAdder WAIT_NANOS = new LongAdder();

    private CarveCensus() {
    }

    /** Called once per chunk the carver has finished; the count is {@link FlowTrace#carvedChunks}. */
    public static void carved() {
        FlowTrace.carvedChunks.incrementAndGet();
    }

    /** Chunks carved since the game started. */
    public static long chunks() {
        return FlowTrace.carvedChunks.get();
    }

    /** Records one chunk-step wait for plates, in nanoseconds. */
    public static void waited(long waitNanos) {
        WAITS.increment();
        WAIT_NANOS.add(waitNanos);
    }
}
