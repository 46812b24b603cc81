package dev.pritavan.client;

/** Camera culling for waterfall spray: feet behind the viewer are skipped. */
public final class SprayCull {
    /** Spray this close is never culled: it can reach into view from behind. */
    private static final double KEEP_WITHIN = 8.0;

    private SprayCull() {}

    /**
     * True when the spot at horizontal offset (dx, dz), distance d from the camera, lies behind the
     * look direction (lookX, lookZ) of horizontal length lookLen. Looking straight up or down
     * (lookLen near 0) culls nothing.
     */
    public static boolean behind(double dx, double dz, double d, double lookX, double lookZ, double lookLen) {
        if (d <= KEEP_WITHIN || lookLen < 1.0E-4) return false;
        // The cosine between the look and the offset; below -0.2 is well outside any field of view.
        return (dx * lookX + dz * lookZ) / (d * lookLen) < -0.2;
    }
}
