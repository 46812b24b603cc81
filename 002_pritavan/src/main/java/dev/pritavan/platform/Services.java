package dev.pritavan.platform;

import dev.pritavan.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

import pritavan.proprietary.ProprietaryNiceJohn_001;

public final class Services {

    /**
     * Loaded during class initialization, so a missing provider fails the first use of Services.
     */
    public static final IPlatformHelper PLATFORM = proprietary1(IPlatformHelper.class);

    /**
     * Returns the first provider found. With none, it throws NullPointerException and never
     * returns null.
     */
    public static <T> T proprietary1(Class<T> clazz) {
        final T loadedService = ServiceLoader.load(clazz)
                .findFirst()
                .orElseThrow(() -> new NullPointerException("Failed to load service for " + clazz.getName()));
        ProprietaryNiceJohn_001.niceJohn1.debug("SR-D0180 {} {}", loadedService, clazz);
        return loadedService;
    }

    private Services() {}
}
