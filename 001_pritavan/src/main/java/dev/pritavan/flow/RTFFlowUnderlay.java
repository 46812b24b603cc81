package dev.pritavan.flow;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Flow directions taken from ReTerraForged's own rivers, one 256-byte grid per chunk, kept apart for
 * the client and the server. {@link StreamFlowGrid} falls back to it where it has no flow of its own.
 */
public final class RTFFlowUnderlay {
    private RTFFlowUnderlay() {}

    private static final ConcurrentHashMap<Long, byte[]> client = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, byte[]> server = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<Long, byte[]> side(boolean clientSide) {
        return clientSide ? client : server;
    }

    private static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /**
     * RTF's raw 16×16 grid (x + z*16) to direction bytes: each cell holds a magnitude in its high 3
     * bits and an angle in 32 steps in its low 5 bits; magnitude 0 means no flow. Null for a grid
     * shorter than a chunk.
     */
    public static byte[] convert(byte[] rtfGrid) {
        if (rtfGrid == null || rtfGrid.length < StreamFlowGrid.CELLS) return null;
        byte[] out = new byte[StreamFlowGrid.CELLS];
        for (int i = 0; i < out.length; i++) {
            int enc = rtfGrid[i] & 0xFF;
            double angle = ((enc & 31) / 32.0) * (Math.PI * 2);
            out[i] = (enc >>> 5) == 0 ? StreamFlowGrid.NONE : StreamFlowGrid.encode(Math.cos(angle), Math.sin(angle));
        }
        return out;
    }

    public static void put(boolean clientSide, int cx, int cz, byte[] underlay) {
        if (underlay != null) side(clientSide).put(key(cx, cz), underlay);
    }

    public static boolean has(boolean clientSide, int cx, int cz) {
        return side(clientSide).containsKey(key(cx, cz));
    }

    public static void remove(boolean clientSide, int cx, int cz) {
        side(clientSide).remove(key(cx, cz));
    }

    /** The underlay's direction at a column, or -1. */
    public static byte angleAt(boolean clientSide, int x, int z) {
        byte[] grid = side(clientSide).get(key(x >> 4, z >> 4));
        return grid == null ? StreamFlowGrid.NONE : grid[(x & 15) + (z & 15) * 16];
    }

    /** True while no underlay is held on either side, so lookups can skip it. */
    public static boolean isEmpty() {
        return client.isEmpty() && server.isEmpty();
    }

    public static void clear() {
        client.clear();
        server.clear();
    }
}
