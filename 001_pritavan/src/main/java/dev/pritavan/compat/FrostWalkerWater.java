package dev.pritavan.compat;

/**
 * Scope in which stream water counts as plain water for Frost Walker: ReplaceDiskMixin retries the
 * vanilla replace test between {@link #open()} and {@link #close()}. Scopes nest per thread.
 */
public final class FrostWalkerWater {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private FrostWalkerWater() {}

    public static void open() { DEPTH.get()[0]++; }

    public static void close() {
        int[] d = DEPTH.get();
        if (d[0] > 0) d[0]--;
    }

    /** True inside a scope on this thread: a fluid test may then take stream water for water. */
    public static boolean active() { return DEPTH.get()[0] > 0; }
}
