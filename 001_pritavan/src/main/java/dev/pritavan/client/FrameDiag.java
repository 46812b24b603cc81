package dev.pritavan.client;

import dev.pritavan.Constants;

/**
 * Frame heartbeat: {@link #frame()} runs once per client main-loop pass, {@link #tick(int)} once
 * per client tick. A gap between two frames longer than the stall threshold
 * ({@code -Dpritavan.framediag.stallms}, default 250) counts as a stall; once a second the stalls of
 * that second are logged with the fps, and nothing is logged while frames keep coming.
 */
public final class FrameDiag {
    private static final long STALL_NANOS = Long.getLong("pritavan.framediag.stallms", 250L) * 1_000_000L;

    private static long lastFrame;
    private static int stalls;
    private static long worstGap;
    private static int ticks;

    private FrameDiag() {}

    public static void frame() {
        long now = System.nanoTime();
        long gap = lastFrame == 0L ? 0L : now - lastFrame;
        lastFrame = now;
        if (gap > STALL_NANOS) {
            stalls++;
            worstGap = Math.max(worstGap, gap);
        }
    }

    public static void tick(int fps) {
        if (++ticks < 20) return;
        ticks = 0;
        if (stalls > 0) {
            Constants.LOG.info("[SR-FD] {} frame stall(s), worst {} ms, fps={}", stalls, worstGap / 1_000_000L, fps);
        }
        stalls = 0;
        worstGap = 0L;
    }
}
