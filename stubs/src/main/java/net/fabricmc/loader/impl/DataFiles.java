// Stand-in for the Fabric loader's resource loading: finds the data-pack JSON files of a registry
// (data/<namespace>/<registry folder>/<path>.json) in every classpath entry, directory or jar.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

final class DataFiles {
    private DataFiles() {
    }

    /** Calls {@code consumer} with each element's id and JSON, in id order; the first file found for an id wins. */
    static void forEachJson(ResourceKey<? extends Registry<?>> registry, BiConsumer<Identifier, JsonElement> consumer) {
        String folder = Registries.elementsDirPath(registry);
        Map<Identifier, Path> files = new TreeMap<>();
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                Path data = toPath(roots.nextElement().toURI());
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path namespace : namespaces.toList()) {
                        Path dir = namespace.resolve(folder);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> walk = Files.walk(dir)) {
                            List<Path> jsons = walk.filter(p -> p.toString().endsWith(".json")).toList();
                            for (Path json : jsons) {
                                String path = dir.relativize(json).toString().replace('\\', '/');
                                // Every classpath entry with a data folder is read, with no
                                // pack.mcmeta, pack selection or filters; where Minecraft lets the
                                // highest-priority enabled data pack override lower ones, the
                                // first entry listing an id wins here.
                                files.putIfAbsent(Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                        path.substring(0, path.length() - ".json".length())), json);
                            }
                        }
                    }
                }
            }
            for (Map.Entry<Identifier, Path> e : files.entrySet()) {
                try (Reader reader = Files.newBufferedReader(e.getValue(), StandardCharsets.UTF_8)) {
                    consumer.accept(e.getKey(), JsonParser.parseReader(reader));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("reading data files of " + registry, e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path toPath(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        try {
            FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException ignored) {
            // opened by an earlier lookup
        }
        return Path.of(uri);
    }
}
