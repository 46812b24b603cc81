/*
 * Resolves platform service implementations through the Java ServiceLoader, loading the platform
 * helper once when the class initialises.
 */
package dev.pritavan.platform;

import dev.pritavan.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

import dev.pritavan.Constants;

public final class Services {

    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    /**
     * Takes the first provider found; with none it throws NullPointerException, which for PLATFORM
     * fails initialisation of Services.
     */
    public static <T> T load(Class<T> clazz) {
        final T loadedService = ServiceLoader.load(clazz)
                .findFirst()
                .orElseThrow(() -> new NullPointerException("Failed to load service for " + clazz.getName()));
        Constants.LOG.debug("SR-D0180 {} {}", loadedService, clazz);
        return loadedService;
    }

    private Services() {}
}
