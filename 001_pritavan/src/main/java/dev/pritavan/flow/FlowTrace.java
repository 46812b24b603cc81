package dev.pritavan.flow;

import java.util.concurrent.atomic.AtomicLong;

/** Diagnostic counters shared by the flow and chunk-generation code; read by the stall watch and harness logs. */
public final class FlowTrace {
    private FlowTrace() {}

    /** Chunk generation steps deferred while their plates were not planned yet. */
    public static final AtomicLong deferred = new AtomicLong();
    /** Deferred steps that have since resumed. */
    public static final AtomicLong resumed = new AtomicLong();
    /** Chunks carved by the stream carver. */
    public static final AtomicLong carvedChunks = new AtomicLong();
    /** Generation stalls the chunk-stall watch has detected, shown beside the test harness's own figures. */
    public static final AtomicLong harnessStalls = new AtomicLong();
    /** Flow chunks built by {@link StreamFlowGrid}. */
    public static final AtomicLong gridBuilds = new AtomicLong();
    /** Raw flow tiles derived from the plans. */
    public static final AtomicLong tileBuilds = new AtomicLong();
}
