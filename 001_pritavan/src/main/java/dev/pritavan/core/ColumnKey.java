package dev.pritavan.core;

/** Packs a block column into one {@code long} map key. */
public final class ColumnKey {
    private ColumnKey() {}

    /** x in the high 32 bits, z in the low 32 bits; the mask keeps a negative z off x's half. */
    public static long of(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }
}
