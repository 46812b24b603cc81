package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;

/**
 * Status line for the world-creation screen while the river engine builds its networks.
 */
public final class LoadingNotice {

    private LoadingNotice() {}

    /** Time constant, in seconds, of the progress curve. */
    private static final double PROGRESS_TIME_CONSTANT = 20.0;

    /** If no call arrives for this long, progress starts over. */
    private static final long STALL_TIMEOUT_NANOS = 3_000_000_000L;
    private static final long ONE_SECOND_NANOS = 1_000_000_000L;

    /** How long the 100% line stays before the final line replaces it. */
    private static final long FINISH_HOLD_NANOS = 1_200_000_000L;

    private static long startNanos, lastCallNanos, doneNanos, lastBuildingNanos;

    /**
     * The status line to show, or null while no network build has been seen in the current run.
     * Progress approaches 99% over time while networks are being built; once nothing has been
     * building for a second it shows 100% for {@link #FINISH_HOLD_NANOS}, then the final line.
     */
    public static synchronized String currentText() {
        long now = System.nanoTime();
        if (now - lastCallNanos > STALL_TIMEOUT_NANOS) {
            // no call for a while: start a new run
            startNanos = 0;
            doneNanos = 0;
        }
        lastCallNanos = now;
        boolean building = RiverEngine.buildingNetworks();
        // startNanos of 0 marks "no run in progress".
        if (startNanos == 0) {
            if (!building) return null;  // not building: leave the screen untouched
            startNanos = now;
            lastBuildingNanos = now;
        }
        if (building) {
            lastBuildingNanos = now;
        } else if (doneNanos == 0 && now - lastBuildingNanos > ONE_SECOND_NANOS) {
            // nothing built for over a second: done
            doneNanos = now;
        }
        if (doneNanos == 0) {
            double elapsed = (now - startNanos) / 1.0e9;
            // After 20 s this shows 99 × (1 − e⁻¹) = 62.6, rounded to 63%. After 60 s it shows
            // 94%. Rounding can reach 99, so it is capped there.
            double shown = 99.0 * (1 - Math.exp(-elapsed / PROGRESS_TIME_CONSTANT));
            return "Streams Reflowing is weaving your waterways... [" + (int) Math.min(99, Math.round(shown)) + "%]";
        }
        return now - doneNanos < FINISH_HOLD_NANOS
            ? "Streams Reflowing is weaving your waterways... [100%]"
            : "Streams Reflowing has woven your waterways, generating world...";
    }
}
