package dev.pritavan;

import dev.pritavan.platform.Services;

/** Loader-independent start: every loader's entry calls {@link #init()} before it registers anything. */
public final class PritaVan {
    private PritaVan() {}

    public static void init() {
        Constants.LOG.info("Streams starting on {} ({})", Services.PLATFORM.getPlatformName(),
                Services.PLATFORM.getEnvironmentName());
    }
}
