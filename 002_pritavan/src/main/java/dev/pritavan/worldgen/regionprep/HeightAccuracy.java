package dev.pritavan.worldgen.regionprep;

import java.util.Locale;

/**
 * The grade window a fast terrain-height estimate must stay inside to be trusted: at most
 * {@link #ABOVE} blocks above the real surface and at most {@link #BELOW} blocks below it.
 */
public final class HeightAccuracy {
    /** Largest deviation above the real height that still counts as accurate. */
    public static final double ABOVE = 3.0;
    /** Largest deviation below the real height that still counts as accurate. */
    public static final double BELOW = 6.0;

    private HeightAccuracy() {
    }

    /** True when {@code deviation} (estimate minus real height) lies inside the window. */
    public static boolean inWindow(double deviation) {
        return deviation <= ABOVE && deviation >= -BELOW;
    }

    /** One log line: how many of the sampled columns fell outside the window, and the spread. */
    public static String describe(int outside, int total, double highest, double lowest) {
        return String.format(Locale.ROOT, "%d of %d columns outside the window (+%.1f/-%.1f), highest %+.2f, lowest %+.2f",
                outside, total, ABOVE, BELOW, highest, lowest);
    }
}
