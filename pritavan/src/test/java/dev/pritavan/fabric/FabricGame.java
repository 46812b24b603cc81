package dev.pritavan.fabric;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a test's inside class in a Fabric game of its own: a class loader over the test class path and the
 * Fabric resources, as a separate game would load it, so its registrations and static state meet no other test's.
 */
public final class FabricGame {
    private FabricGame() {
    }

    /**
     * Calls {@code inside.run(game)} in the fresh game's class loader and returns what it returns; each of
     * {@code presentMods} is declared by a bare fabric.mod.json, so the loader reports it loaded (its code is absent).
     */
    public static Object run(Class<?> inside, Path game, String... presentMods) throws Exception {
        Path fabric = Files.isDirectory(Path.of("src/fabric/resources")) ? Path.of("src/fabric/resources") : Path.of("pritavan/src/fabric/resources");
        List<URL> urls = new ArrayList<>();
        for (ClassLoader l = FabricGame.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) urls.addAll(List.of(u.getURLs()));
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
        urls.add(fabric.toUri().toURL());
        for (String id : presentMods) {
            Path declared = Files.createDirectories(game.resolve("declared-mods").resolve(id));
            Files.writeString(declared.resolve("fabric.mod.json"), "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"1.0\"}");
            urls.add(declared.toUri().toURL());
        }
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            thread.setContextClassLoader(loader);
            return loader.loadClass(inside.getName()).getMethod("run", Path.class).invoke(null, game);
        } finally {
            thread.setContextClassLoader(before);
        }
    }
}
