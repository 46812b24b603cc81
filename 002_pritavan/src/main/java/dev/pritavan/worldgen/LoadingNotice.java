package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;

/** The river-weave loading notice -- a percentage status line shown while river networks are being built. */
public final class LoadingNotice {
    // The percentage follows an exponential curve over the seconds since the weave started, capped at 99 until the
    // weave has been quiet for DONE_QUIET_NANOS; then "100%" is held for HOLD_FULL_NANOS before the final message.
    private static final double CURVE_SECONDS = 10.0;
    /**
     * For example, if the screen stops rendering for over 3 s, the next weave starts again from
     * 0%.
     */
    private static final long RESET_GAP_NANOS = 3_000_000_000L; // no render for this long -> start fresh
    private static final long DONE_QUIET_NANOS = 1_000_000_000L; // 1 s with no weave activity -> the weave is finished
    private static final long HOLD_FULL_NANOS = 1_200_000_000L; // hold "100%" this long after done

    private static long lastRenderNanos;
    private static long weaveStartNanos; // when this weave was first seen (0 = idle)
    private static long lastBusyNanos; // latest time the weave was actually busy
    private static long doneNanos; // when the weave was declared finished (0 = still running)

    private LoadingNotice() {}

    /**
     * The status text for this render, or {@code null} when no weave has been seen since the last reset.
     * A gap of more than {@code RESET_GAP_NANOS} between calls resets the state.
     */
    public static synchronized String currentText() {
        long now = System.nanoTime();
        if (now - lastRenderNanos > RESET_GAP_NANOS) {
            weaveStartNanos = 0;
            doneNanos = 0;
        }
        lastRenderNanos = now;

        boolean building = RiverEngine.buildingNetworks();
        if (weaveStartNanos == 0) {
            if (!building) {
                return null; // no weave started since the last reset -> nothing to show
            }
            weaveStartNanos = now; // first sighting -> this weave's percentage starts here
            lastBusyNanos = now;
        }
        if (building) {
            lastBusyNanos = now;
        }
        // Once doneNanos is set it stays set until a reset, so building that resumes later does
        // not bring the percentage back.
        if (doneNanos == 0 && !building && (now - lastBusyNanos) > DONE_QUIET_NANOS) {
            doneNanos = now; // a full quiet second with no weave activity -> the weave has finished
        }

        if (doneNanos == 0) { // still weaving -> the time-curve percentage, capped just under 100
            double t = (now - weaveStartNanos) / 1_000_000_000.0;
            // For example, t = 10 s gives 99 * (1 - e^-1) ≈ 62.6, shown as 63%; t = 30 s gives
            // about 94%. The value approaches 99 but never reaches 100 here.
            int pct = (int) Math.min(99, Math.round(99.0 * (1.0 - Math.exp(-t / CURVE_SECONDS))));
            return "Streams Reflowing is weaving your waterways... [" + pct + "%]";
        }
        if (now - doneNanos < HOLD_FULL_NANOS) { // finished: show 100 for a moment
            return "Streams Reflowing is weaving your waterways... [100%]";
        }
        return "Streams Reflowing has woven your waterways, generating world...";
    }
}
