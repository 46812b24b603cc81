/*
 * Represents a lake as a bitmask over a grid of cells. The cells are spaced `spacing` blocks apart
 * from (cellMinX, cellMinZ), with cellsWide*cellsHigh bits packed 64 per long in row-major order.
 * covers snaps a block to the nearest cell centre and tests one bit. coversWithin tests a square
 * window of cells. coverageSmooth shifts the sample point by seeded value noise and then
 * bilinearly blends the 0/1 values of the four surrounding cells, which gives a soft shoreline.
 * Nothing is mutated after construction.
 */
package dev.pritavan.core.river;

import dev.pritavan.core.math.Hashing;

public final class Lake {
    private final int level;
    private final int digDepth;
    private final int spacing;
    private final int cellMinX;
    private final int cellMinZ;
    private final int cellsWide;
    private final int cellsHigh;
    /**
     * Cell (cx, cz) is bit cz*cellsWide + cx, so the array must hold at least cellsWide*cellsHigh
     * bits for in-range cells to be read.
     */
    private final long[] mask;
    /** How far, in blocks, the shoreline is rounded off the cell grid; 0 keeps the default. */
    private final int rounding;

    private static final double AMPLITUDE = 4.0;
    private static final int CELL_SIZE = 16;

    public Lake(int level, int digDepth, int spacing, int cellMinX, int cellMinZ, int cellsWide, int cellsHigh, long[] mask) {
        this(level, digDepth, spacing, cellMinX, cellMinZ, cellsWide, cellsHigh, mask, 0);
    }

    public Lake(int level, int digDepth, int spacing, int cellMinX, int cellMinZ, int cellsWide, int cellsHigh, long[] mask, int rounding) {
        this.rounding = rounding;
        this.level = level;
        this.digDepth = digDepth;
        this.spacing = spacing;
        this.cellMinX = cellMinX;
        this.cellMinZ = cellMinZ;
        this.cellsWide = cellsWide;
        this.cellsHigh = cellsHigh;
        this.mask = mask;
    }

    public int level() {
        return level;
    }

    public int digDepth() {
        return digDepth;
    }

    public boolean covers(int x, int z) {
        // Adding half the spacing before floorDiv rounds to the nearest cell centre. With spacing
        // 8 and cellMinX 0, x=3 gives 7/8=0 and x=4 gives 8/8=1, while x=-5 gives floor(-1/8)=-1,
        // which fails the range test.
        int cx = Math.floorDiv(x - cellMinX + (spacing >> 1), spacing);
        int cz = Math.floorDiv(z - cellMinZ + (spacing >> 1), spacing);

        if (cx < 0 || cx >= cellsWide || cz < 0 || cz >= cellsHigh)
            return false;

        int bit = cz * cellsWide + cx;
        // bit>>>6 picks the long and bit&63 the bit inside it, so bit 70 is bit 6 of mask[1].
        return (mask[bit >>> 6] & (1L << (bit & 63))) != 0;
    }

    /**
     * radius counts cells, not blocks. The window is a square clipped to the grid, so a point just
     * outside the grid still finds edge cells within reach. An empty clipped range skips the loops
     * and returns false.
     */
    public boolean coversWithin(int x, int z, int radius) {
        int cx = Math.floorDiv(x - cellMinX + (spacing >> 1), spacing);
        int cz = Math.floorDiv(z - cellMinZ + (spacing >> 1), spacing);

        for (int zz = Math.max(0, cz - radius); zz <= Math.min(cellsHigh - 1, cz + radius); zz++)
            for (int xx = Math.max(0, cx - radius); xx <= Math.min(cellsWide - 1, cx + radius); xx++) {
                int bit = zz * cellsWide + xx;
                if ((mask[bit >>> 6] & (1L << (bit & 63))) != 0)
                    return true;
            }
        return false;
    }

    public double coverageSmooth(int x, int z) {
        // The seed comes only from the grid origin, so lakes with the same origin share a
        // shoreline warp and different origins get different ones.
        long s = (long) cellMinX * 341873128712L ^ (long) cellMinZ * 132897987541L;

        // Salts 3 and 4 draw separate noise fields for the x and z offsets.
        double nx = smoothNoise(s, x, z, 3);
        double nz = smoothNoise(s, x, z, 4);

        double amplitude = rounding > 0 ? rounding : AMPLITUDE;
        // The noise is centred on 0.5 and scaled by the amplitude. With the default 4, a noise
        // value of 0.75 moves the point by (0.25)*2*4 = +2 blocks.
        double sx = x + (nx - 0.5) * 2.0 * amplitude;
        double sz = z + (nz - 0.5) * 2.0 * amplitude;

        // No half-spacing offset is applied here, so cell k's centre sits at cellMinX + k*spacing,
        // matching covers. With spacing 8 and sx = cellMinX + 12, fx is 1.5, ix is 1 and tx is
        // 0.5, giving the average of cells 1 and 2.
        double fx = (sx - cellMinX) / (double) spacing;
        double fz = (sz - cellMinZ) / (double) spacing;

        int ix = (int) Math.floor(fx);
        int iz = (int) Math.floor(fz);

        double tx = fx - ix;
        double tz = fz - iz;

        // Cells outside the grid read as 0, so coverage fades to zero across the grid edge instead
        // of failing.
        double c00 = cellValue(ix,     iz);
        double c10 = cellValue(ix + 1, iz);
        double c01 = cellValue(ix,     iz + 1);
        double c11 = cellValue(ix + 1, iz + 1);

        double top    = c00 * (1.0 - tx) + c10 * tx;
        double bottom = c01 * (1.0 - tx) + c11 * tx;

        return top * (1.0 - tz) + bottom * tz;
    }

    /**
     * Value noise on a 16-block lattice interpolates hashed corner values with smoothstep weights,
     * so the result stays between the smallest and largest of the four corners.
     */
    private static double smoothNoise(long seed, int x, int z, int salt) {
        int cx = Math.floorDiv(x, CELL_SIZE);
        int cz = Math.floorDiv(z, CELL_SIZE);
        // floorDiv keeps the offset in [0,16) even for negative coordinates. For example, x=-1
        // gives cx=-1 and tx=15/16.
        double tx = (x - cx * (double) CELL_SIZE) / CELL_SIZE;
        double tz = (z - cz * (double) CELL_SIZE) / CELL_SIZE;

        // Smoothstep 3t²-2t³ flattens the slope at lattice lines; t=0.25 becomes 0.15625.
        tx = tx * tx * (3.0 - 2.0 * tx);
        tz = tz * tz * (3.0 - 2.0 * tz);

        double n00 = Hashing.unit(seed, cx,     cz,     salt);
        double n10 = Hashing.unit(seed, cx + 1, cz,     salt);
        double n01 = Hashing.unit(seed, cx,     cz + 1, salt);
        double n11 = Hashing.unit(seed, cx + 1, cz + 1, salt);

        double top    = n00 + (n10 - n00) * tx;
        double bottom = n01 + (n11 - n01) * tx;
        return top + (bottom - top) * tz;
    }

    private double cellValue(int cx, int cz) {
        if (cx < 0 || cx >= cellsWide || cz < 0 || cz >= cellsHigh)
            return 0.0;
        int bit = cz * cellsWide + cx;
        return (mask[bit >>> 6] & (1L << (bit & 63))) != 0 ? 1.0 : 0.0;
    }

    public int spacing() {
        return spacing;
    }

    public int cellMinX() {
        return cellMinX;
    }

    public int cellMinZ() {
        return cellMinZ;
    }

    public int cellsWide() {
        return cellsWide;
    }

    public int cellsHigh() {
        return cellsHigh;
    }

    /**
     * The stored array itself is returned, so writes through it change what covers reports.
     */
    public long[] mask() {
        return mask;
    }

    public int rounding() {
        return rounding;
    }
}
