// Stand-in for Minecraft: PathPackResources, a pack read from a folder (or the root of a jar's file system).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        Path p = root;
        for (String part : path) p = p.resolve(part);
        Path file = p;
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        Path file = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String folder, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path dir = base.resolve(folder);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> {
                Identifier id = Identifier.tryParse(namespace + ":" + base.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/"));
                if (id != null) output.accept(id, () -> Files.newInputStream(f));
            });
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new HashSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> list = Files.list(dir)) {
            // Keeps every directory name as a namespace, unlike Minecraft, which drops names that
            // are not valid namespaces with a warning.
            list.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    /**
     * Returns null for every section without reading pack.mcmeta, unlike Minecraft, which reads
     * the section from the pack's pack.mcmeta and decodes it.
     */
    @Override public <T> T getMetadataSection(MetadataSectionType<T> section) { return null; }
    @Override public PackLocationInfo location() { return location; }
    @Override public void close() {}
}
