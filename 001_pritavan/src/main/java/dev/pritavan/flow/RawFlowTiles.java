package dev.pritavan.flow;

import dev.pritavan.core.diag.MemBytes;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Raw flow tiles: per chunk, the unsmoothed channel flow read from the column plans, which
 * {@link StreamFlowGrid} builds its fields from. Kept in memory and in the world's
 * {@link RawFlowTileStore}, so a tile is derived from the plans once per world.
 */
public final class RawFlowTiles {
    private RawFlowTiles() {}

    /**
     * One chunk's tile, indexed {@code x * 16 + z}: the flow vector as two signed bytes whose length
     * is 127 × speed / 2 (0, 0 where no channel runs), and the water surface and bed Y
     * ({@code Short.MIN_VALUE} where unknown).
     */
    public record Tile(byte[] dirX, byte[] dirZ, short[] surfaceY, short[] bedY) {}

    /** Tiles kept in memory; the oldest go first, as in {@link StreamFlowGrid}'s cache. */
    private static final int MAX_CACHED = 4096;
    private static final ConcurrentHashMap<Long, Tile> tiles = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<Long> order = new ConcurrentLinkedQueue<>();

    private static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** The chunk's tile from memory, else from the store; null when neither has it. */
    public static Tile get(int cx, int cz) {
        Tile hit = tiles.get(key(cx, cz));
        if (hit != null) return hit;
        Tile saved = RawFlowTileStore.load(cx, cz);
        if (saved != null) keep(key(cx, cz), saved);
        return saved;
    }

    private static void keep(long key, Tile tile) {
        if (tiles.put(key, tile) == null) order.add(key);
        while (tiles.size() > MAX_CACHED) {
            Long oldest = order.poll();
            if (oldest == null) break;
            tiles.remove(oldest);
        }
    }

    /** Keeps a freshly derived tile and saves it to the store. */
    public static void put(int cx, int cz, Tile tile) {
        keep(key(cx, cz), tile);
        RawFlowTileStore.save(cx, cz, tile);
    }

    public static void clear() {
        tiles.clear();
        order.clear();
    }

    public static int cacheEntries() {
        return tiles.size();
    }

    public static long cacheBytes() {
        // Per tile: the record, two 256-byte and two 256-short arrays.
        return (long) tiles.size() * (MemBytes.object(16) + 2 * MemBytes.array(256, 1) + 2 * MemBytes.array(256, 2));
    }
}
