package dev.pritavan.core.diag;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLongArray;

public final class HeightCensus {

    /// Counting is on by default; -Dstreamsreflowing.gpuquiet turns it off unless
    /// -Dstreamsreflowing.heightcensus is also set.
    public static final boolean ENABLED =
            Boolean.getBoolean("pritavan.heightcensus")
         || !Boolean.getBoolean("pritavan.gpuquiet");

    // One id per phase that queries heights; each indexes LABELS. The report
    // sorts by count, so an id's position does not matter for the output.
    public static final int OTHER = 0;
    public static final int GRID_COARSE = 1;
    public static final int GRID_FULL = 2;
    public static final int SNAP = 3;
    public static final int FOLLOW = 4;
    public static final int MOUTH = 5;
    public static final int LAKE = 6;
    public static final int CAPTURE = 7;
    public static final int ATTRACTOR = 8;
    public static final int PFLOOD = 9;
    public static final int D8 = 10;
    public static final int PONDS = 11;
    public static final int REACH = 12;
    public static final int TRIM = 13;
    public static final int POST = 14;
    public static final int PRUNE = 15;

    /**
     * Order must follow the ids above. Its length sizes all four counter arrays, so a new id needs
     * a label here.
     */
    private static final String[] LABELS = {
            "other", "grid-coarse", "grid-full", "valley-snap", "ground-follow",
            "mouths", "lakes", "capture", "attractors",
            "flood", "d8", "ponds", "reach", "trim", "post", "orphan-prune"
    };
    private static final AtomicLongArray callCounts = new AtomicLongArray(LABELS.length);
    private static final AtomicLongArray batchableCounts = new AtomicLongArray(LABELS.length);
    private static final AtomicLongArray lastCallCounts = new AtomicLongArray(LABELS.length);
    private static final AtomicLongArray lastBatchableCounts = new AtomicLongArray(LABELS.length);

    /**
     * A one-element array lets enter and restore change the phase in place. Each thread tracks its
     * own phase.
     */
    private static final ThreadLocal<int[]> currentPhase = ThreadLocal.withInitial(() -> new int[]{OTHER});

    private HeightCensus() {}

    public static int current() {
        return currentPhase.get()[0];
    }

    /// Enter a phase. The caller restores the previous one from the returned value.
    public static int enter(int phase) {
        // When disabled, enter returns OTHER and restore does nothing, so callers can pair them
        // the same way either way.
        if (!ENABLED) return OTHER;
        int[] cell = currentPhase.get();
        int previous = cell[0];
        cell[0] = phase;
        return previous;
    }

    public static void restore(int phase) {
        if (ENABLED) currentPhase.get()[0] = phase;
    }

    /// Count one height probe in the current phase; `batchable` also counts it
    /// as one that could have been fetched in a batch.
    public static void record(boolean batchable) {
        if (!ENABLED) return;
        int phase = currentPhase.get()[0];
        // The phase must be a valid id from 0 to 15, or the counter array throws.
        callCounts.incrementAndGet(phase);
        if (batchable) batchableCounts.incrementAndGet(phase);
    }

    public static void recordBulk(int count) {
        if (!ENABLED || count <= 0) return;
        int phase = currentPhase.get()[0];
        callCounts.addAndGet(phase, count);
        // Bulk probes always count as batchable.
        batchableCounts.addAndGet(phase, count);
    }

    /// One line covering everything not yet reported, then reset; null when
    /// disabled or nothing was counted.
    public static String drainPlateReport() {
        if (!ENABLED) return null;
        long all = 0, batched = 0;
        StringBuilder line = new StringBuilder();
        Row[] rows = new Row[LABELS.length];
        for (int i = 0; i < LABELS.length; i++) {
            // Each row is the increase since the previous drain, and getAndSet stores the new
            // baseline for the next one.
            long callsNow = callCounts.get(i);
            long calls = callsNow - lastCallCounts.getAndSet(i, callsNow);
            long batchNow = batchableCounts.get(i);
            long batch = batchNow - lastBatchableCounts.getAndSet(i, batchNow);
            rows[i] = new Row(LABELS[i], calls, batch);
            all += calls;
            batched += batch;
        }
        // With no calls, this returns null and avoids dividing by zero below.
        if (all == 0) return null;
        Arrays.sort(rows, (rowA, rowB) -> Long.compare(rowB.calls, rowA.calls));
        for (Row row : rows) {
            if (row.calls == 0) continue;
            line.append(' ').append(row.label).append(' ').append(row.calls)
                    .append('(').append(100 * row.calls / all).append("%)");
        }
        return String.format(Locale.ROOT, "%d height calls, %d%% of them batchable today --%s",
                all, 100 * batched / all, line);
    }

    private static final class Row {
        final String label; final long calls, batchable;
        Row(String label, long calls, long batchable) { this.label=label; this.calls=calls; this.batchable=batchable; }
    }
}
