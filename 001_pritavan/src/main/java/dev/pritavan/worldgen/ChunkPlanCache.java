package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the 256 column plans of a chunk from the carver to the later features of the same chunk
 * (vegetation reads them, snow cleanup takes them), so they are not planned twice. Keyed by
 * engine and chunk origin; the oldest entries are dropped past {@link #CAPACITY} chunks.
 */
public final class ChunkPlanCache {
    private static final int CAPACITY = 4096;

    private record Key(RiverEngine engine, int minX, int minZ) {
    }

    private static final Map<Key, ColumnPlan[]> PLANS = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, ColumnPlan[]> eldest) {
            return size() > CAPACITY;
        }
    };

    private ChunkPlanCache() {
    }

    /** Keeps the plans of the chunk whose minimum corner is ({@code minX}, {@code minZ}). */
    public static void put(RiverEngine engine, int minX, int minZ, ColumnPlan[] plans) {
        synchronized (PLANS) {
            PLANS.put(new Key(engine, minX, minZ), plans);
        }
    }

    /** The plans of a chunk, or null when the carver left none. */
    public static ColumnPlan[] get(RiverEngine engine, int minX, int minZ) {
        synchronized (PLANS) {
            return PLANS.get(new Key(engine, minX, minZ));
        }
    }

    /** The plans of a chunk, removed from the cache: the last feature of the chunk takes them. */
    public static ColumnPlan[] take(RiverEngine engine, int minX, int minZ) {
        synchronized (PLANS) {
            return PLANS.remove(new Key(engine, minX, minZ));
        }
    }

    /** A copy of the cached chunk plans, for the memory report. */
    public static List<ColumnPlan[]> snapshot() {
        synchronized (PLANS) {
            return new ArrayList<>(PLANS.values());
        }
    }

    public static void clear() {
        synchronized (PLANS) {
            PLANS.clear();
        }
    }
}
