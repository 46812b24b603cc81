package dev.pritavan.core.build;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Priority gate for plate builds. A plate someone is waiting on is promoted, so the scheduler
 * that queues plate builds can run it ahead of plates built only in advance. Keys are packed
 * {@code ((long) cx << 32) ^ (cz & 0xffffffffL)}. Thread-safe.
 */
public final class BuildGate {
    private static final Set<Long> promoted = ConcurrentHashMap.newKeySet();

    private BuildGate() {}

    /** Marks the plate as awaited; a build queued for it should jump the queue. */
    public static void promote(long plateKeyPacked) {
        // Marks nobody took are dropped wholesale rather than piling up.
        if (promoted.size() > 4096) promoted.clear();
        promoted.add(plateKeyPacked);
    }

    /** Whether the plate was promoted since the last call; the mark is used up. */
    public static boolean takePromoted(long plateKeyPacked) {
        return promoted.remove(plateKeyPacked);
    }
}
