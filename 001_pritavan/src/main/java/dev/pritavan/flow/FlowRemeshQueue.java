package dev.pritavan.flow;

import java.util.LinkedHashSet;
import java.util.Set;

/** Chunks whose fluid rendering must be rebuilt because their flow data changed; drained once per client tick. */
public final class FlowRemeshQueue {
    private FlowRemeshQueue() {}

    /** Receives one queued chunk. */
    @FunctionalInterface
    public interface ChunkSink {
        void accept(int cx, int cz);
    }

    /** Queued chunk keys in arrival order; a chunk is queued once however often it is enqueued. */
    private static final Set<Long> queued = new LinkedHashSet<>();

    public static synchronized void enqueue(int cx, int cz) {
        queued.add(((long) cx << 32) | (cz & 0xFFFFFFFFL));
    }

    public static synchronized void clear() {
        queued.clear();
    }

    /** Hands every queued chunk to the sink and empties the queue. */
    public static void drain(ChunkSink sink) {
        Long[] keys;
        synchronized (FlowRemeshQueue.class) {
            if (queued.isEmpty()) return;
            keys = queued.toArray(new Long[0]);
            queued.clear();
        }
        for (long key : keys) sink.accept((int) (key >> 32), (int) key);
    }
}
