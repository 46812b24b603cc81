package dev.pritavan.core.terrain;

public final class ReadLattice {

    /**
     * pritavan.nolattice pins the cell to 1, whatever set is given.
     */
    private static final boolean latticeDisabled = System.getProperty("pritavan.nolattice") != null;
    private static volatile int cellSize = 1;
    // Corner batches are opt-in; stream-chunk batching follows them unless
    // pritavan.nostreambatch is set.
    public static final boolean CORNER_BATCH = System.getProperty("pritavan.cornerbatch") != null; // opt-in corner-batch heights
    /**
     * Stream batching is off whenever corner batches are off.
     */
    private static final boolean streamBatchDisabled = !CORNER_BATCH || System.getProperty("pritavan.nostreambatch") != null;
    /**
     * An int[1] per thread, so the depth changes without boxing.
     */
    private static final ThreadLocal<int[]> streamChunkDepth = ThreadLocal.withInitial(() -> new int[1]);

    private ReadLattice() {}

    public static int cell() {
        return cellSize;
    }

    public static void set(final int cellBlocks) {
        cellSize = latticeDisabled ? 1 : Math.max(1, cellBlocks);
    }

    /**
     * Round a block coordinate to the nearest lattice point; identity at cell 1.
     */
    public static int snap(final int coord, final int cell) {
        // Halves round up: cell 4 sends 5 to 4, 6 to 8, -2 to 0 and -3 to -4.
        return cell <= 1 ? coord : Math.floorDiv(coord + (cell >> 1), cell) * cell;
    }

    // Per-thread nesting depth of stream-chunk work.
    public static void enterStreamChunks() { streamChunkDepth.get()[0]++; }
    /**
     * Clamped at zero, so an extra exit cannot leave the depth negative.
     */
    public static void exitStreamChunks() { final int[] d = streamChunkDepth.get(); d[0] = Math.max(0, d[0] - 1); }
    public static boolean inStreamChunks() { return !streamBatchDisabled && streamChunkDepth.get()[0] > 0; }

    /**
     * The same lattice for non-integer coordinates: same grid, same step,
     * same cell-1 identity.
     */
    public static double snap(final double coord, final int cell) {
        // Math.round also rounds halves up, so -2.0 snaps to 0, as the int version does.
        return cell <= 1 ? coord : (double) Math.round(coord / cell) * cell;
    }
}
