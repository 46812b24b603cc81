package dev.pritavan.flow;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The flow grids the server sent to this client, one per chunk, in {@link StreamFlowGrid}'s packed
 * layer format. Dropped on chunk unload and cleared when the level goes away.
 */
public final class ClientFlowGrids {
    private ClientFlowGrids() {}

    private static final ConcurrentHashMap<Long, byte[]> grids = new ConcurrentHashMap<>();

    private static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** Stores a chunk's grid; true when it differs from the grid held before, so the chunk needs a remesh. */
    public static boolean put(int cx, int cz, byte[] grid) {
        if (grid == null) return false;
        byte[] old = grids.put(key(cx, cz), grid);
        return old == null || !Arrays.equals(old, grid);
    }

    public static void remove(int cx, int cz) {
        grids.remove(key(cx, cz));
    }

    public static void clear() {
        grids.clear();
    }

    /** The chunk's grid, or null when none was received. */
    public static byte[] gridAt(int cx, int cz) {
        return grids.get(key(cx, cz));
    }

    /** The direction byte at a column at any height, or -1 where no stream flows. */
    public static byte angleAt(int x, int z) {
        return angleAt(x, StreamFlowGrid.ANY_Y, z);
    }

    /** The direction byte of the layer holding {@code y}, or -1. */
    public static byte angleAt(int x, int y, int z) {
        byte[] grid = gridAt(x >> 4, z >> 4);
        return grid == null || grid.length == 0 ? StreamFlowGrid.NONE : StreamFlowGrid.angleOf(grid, x, z, y);
    }

    /** The stream speed at a column (1.0 where none is known). */
    public static double speedAt(int x, int z) {
        byte[] grid = gridAt(x >> 4, z >> 4);
        return grid == null || grid.length == 0 ? 1.0 : StreamFlowGrid.speedAt(grid, x, z, StreamFlowGrid.ANY_Y);
    }
}
