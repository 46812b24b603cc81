// Stand-in for Minecraft: ServerPacksSource, the built-in data packs: every class path root holding a
// data/ folder (the mod jar's resources among them).
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;

/**
 * Makes one built-in pack from each class path folder or jar that holds a data folder, found
 * through java.class.path and the context class loader. Minecraft's class of this name instead
 * supplies the vanilla data pack and its feature packs to a pack repository.
 */
public final class ServerPacksSource {
    private ServerPacksSource() {}

    /** One pack per class path root (folder or jar) that has a data/ folder. */
    public static List<PackResources> createClasspathPacks() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty()) root(Path.of(entry)).ifPresent(roots::add);
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list(loader.getResources("data"))) fromUrl(url.toString()).ifPresent(roots::add);
            for (URL url : Collections.list(loader.getResources("pack.mcmeta"))) {
                fromUrl(url.toString().substring(0, url.toString().length() - "pack.mcmeta".length() - 1) + "/data").ifPresent(roots::add);
            }
        } catch (IOException e) {
            // class path scanning above already found what it could
        }
        List<PackResources> packs = new ArrayList<>();
        for (Path root : roots) {
            String id = root.toUri().toString();
            packs.add(new PathPackResources(new PackLocationInfo(id, Component.literal(id), PackSource.BUILT_IN, Optional.empty()), root));
        }
        return packs;
    }

    private static Optional<Path> fromUrl(String dataUrl) {
        try {
            URI uri = URI.create(dataUrl);
            if ("file".equals(uri.getScheme())) return root(Path.of(uri).getParent());
            if ("jar".equals(uri.getScheme())) {
                String jar = dataUrl.substring(4, dataUrl.indexOf("!/"));
                return root(Path.of(URI.create(jar)));
            }
        } catch (RuntimeException e) {
            // not a location the stand-in can read
        }
        return Optional.empty();
    }

    private static Optional<Path> root(Path entry) {
        try {
            if (Files.isDirectory(entry)) return Files.isDirectory(entry.resolve("data")) ? Optional.of(entry.toAbsolutePath().normalize()) : Optional.empty();
            if (Files.isRegularFile(entry) && entry.toString().endsWith(".jar")) {
                FileSystem fs;
                URI uri = URI.create("jar:" + entry.toAbsolutePath().normalize().toUri());
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                Path root = fs.getPath("/");
                return Files.isDirectory(root.resolve("data")) ? Optional.of(root) : Optional.empty();
            }
        } catch (IOException | RuntimeException e) {
            // unreadable entry: no pack
        }
        return Optional.empty();
    }
}
