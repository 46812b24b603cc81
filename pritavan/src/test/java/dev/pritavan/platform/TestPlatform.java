package dev.pritavan.platform;

import dev.pritavan.platform.services.IPlatformHelper;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Test fixture: the platform Services serves to tests, with a temporary config directory. When
 * Services was already loaded with another platform, that platform's config directory is used.
 */
public final class TestPlatform implements IPlatformHelper {
    private static final String SERVICE = "META-INF/services/" + IPlatformHelper.class.getName();
    private static Path dir;

    @Override public String getPlatformName() { return "Test"; }
    @Override public boolean isModLoaded(String modId) { return false; }
    @Override public boolean isDevelopmentEnvironment() { return true; }
    @Override public Path configDir() { return dir; }

    /** Loads Services with this platform first in line; returns the config directory in use. */
    public static synchronized Path configDirectory() throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("pritavan-config");
            Path list = dir.resolve("services.txt");
            Files.writeString(list, TestPlatform.class.getName() + "\n");
            URL url = list.toUri().toURL();
            Thread thread = Thread.currentThread();
            ClassLoader before = thread.getContextClassLoader();
            thread.setContextClassLoader(new ClassLoader(before) {
                @Override
                public Enumeration<URL> getResources(String name) throws IOException {
                    return SERVICE.equals(name) ? Collections.enumeration(java.util.List.of(url)) : super.getResources(name);
                }
            });
            try {
                Services.PLATFORM.getPlatformName();
            } finally {
                thread.setContextClassLoader(before);
            }
        }
        Path used = Services.PLATFORM.configDir();
        Files.createDirectories(used);
        return used;
    }
}
