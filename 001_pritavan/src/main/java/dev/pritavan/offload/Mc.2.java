package dev.pritavan.offload;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3270;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5284;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7138;
import net.minecraft.class_7367;
import net.minecraft.class_7655;
import net.minecraft.class_7924;

/// Game-facing NBT and registry accessors the offload code goes through.
///
/// Registry data sent by the server is turned into one JSON file per entry, laid
/// out as a data pack would carry it, and loaded back through the game's
/// registry loader.
final class Mc {
    private Mc() {}

    static long getLong(class_2487 tag, String key) { return tag.method_10537(key); }

    static int getInt(class_2487 tag, String key) { return tag.method_10550(key); }

    static boolean getBoolean(class_2487 tag, String key) { return tag.method_10577(key); }

    static double getDouble(class_2487 tag, String key) { return tag.method_10574(key); }

    static String getString(class_2487 tag, String key) { return tag.method_10558(key); }

    static byte[] getByteArray(class_2487 tag, String key) { return tag.method_10547(key); }

    static long[] getLongArray(class_2487 tag, String key) { return tag.method_10565(key); }

    static class_2487 getCompound(class_2487 tag, String key) { return tag.method_10562(key); }

    static boolean hasCompound(class_2487 tag, String key) {
        return tag.method_10580(key) instanceof class_2487;
    }

    /// A list of compounds (`strings == false`) or of strings (`strings == true`).
    static class_2499 getList(class_2487 tag, String key, boolean strings) {
        // 8 and 10 are the NBT type ids for string and compound.
        return tag.method_10554(key, strings ? 8 : 10);
    }

    static class_2487 compoundAt(class_2499 list, int i) { return list.method_10602(i); }

    static String stringAt(class_2499 list, int i) { return list.method_10608(i); }

    static Set<String> keys(class_2487 tag) { return tag.method_10541(); }

    /// Reads gzip-compressed NBT.
    static class_2487 readCompressed(InputStream in) throws IOException {
        return class_2507.method_10629(in);
    }

    /// The codec result's value, thrown as an exception if it failed.
    static <T> T orThrow(DataResult<T> result) {
        // Partial results are refused. The message consumer does nothing, so the error reaches the
        // caller only through the thrown exception.
        return result.getOrThrow(false, message -> {});
    }

    static class_2960 id(String s) { return new class_2960(s); }

    /// Where a registry's entries live in a data pack, as in `data/<namespace>/<folder>/`.
    static String folderOf(class_5321<? extends class_2378<?>> registry) {
        // Only the path of the registry id is used. A registry minecraft:worldgen/noise_settings
        // gives worldgen/noise_settings, so an entry ns:foo becomes
        // ns:worldgen/noise_settings/foo.json.
        return registry.method_29177().method_12832();
    }

    /// The registry under `key`, if `access` has it.
    static <T> Optional<class_2378<T>> registry(class_5455 access,
            class_5321<? extends class_2378<T>> key) {
        return access.method_33310(key);
    }

    /// The game's standard list of dynamic registries.
    static List<class_7655.class_7657<?>> worldgenRegistries() {
        return class_7655.field_39968;
    }

    /// The random state for the given noise settings and seed.
    static class_7138 randomState(class_5284 settings, class_5455 registries,
            long seed) {
        return class_7138.method_41556(settings, registries.method_46762(class_7924.field_41244), seed);
    }

    static <T> Stream<class_6880.class_6883<T>> holders(class_2378<T> registry) {
        return registry.method_40270();
    }

    /// One registry entry the server sent: its id and its data as NBT.
    record Sent(class_2960 id, class_2520 data) {}

    /// Loads the wanted registries from the sent entries, against the local
    /// registries.
    static class_5455.class_6890 load(Map<class_5321<? extends class_2378<?>>, List<Sent>> sent,
            class_5455 local, List<class_7655.class_7657<?>> wanted) {
        // The loader sees only the in-memory files built from `sent`.
        return class_7655.method_45121(new InMemoryResources(sent), local, wanted);
    }

    /// The sent entries as the JSON files a data pack would supply.
    private static final class InMemoryResources implements class_3300 {
        private final Map<class_2960, byte[]> files = new HashMap<>();

        InMemoryResources(Map<class_5321<? extends class_2378<?>>, List<Sent>> sent) {
            sent.forEach((registry, entries) -> {
                for (Sent entry : entries) {
                    // Each entry's NBT is converted to JSON through the codec ops and stored as
                    // UTF-8 bytes.
                    String json = class_2509.field_11560.method_29146(
                            JsonOps.INSTANCE, entry.data()).toString();
                    // The entry keeps its namespace, and its path gets the registry folder and a
                    // .json suffix. A repeated id within one registry overwrites the earlier file.
                    // Different registries use different folders, so their entries never collide.
                    files.put(new class_2960(entry.id().method_12836(),
                            folderOf(registry) + "/" + entry.id().method_12832() + ".json"),
                            json.getBytes(StandardCharsets.UTF_8));
                }
            });
        }

        private static class_3298 resource(byte[] bytes) {
            // Each open gives a fresh stream over the same bytes, so a file can be read any number
            // of times.
            return new class_3298(PACK, () -> new ByteArrayInputStream(bytes));
        }

        @Override public Set<String> method_14487() {
            // Namespaces come only from the stored files, so an empty map yields no namespaces.
            Set<String> out = new HashSet<>();
            files.keySet().forEach(file -> out.add(file.method_12836()));
            return out;
        }

        @Override public Optional<class_3298> method_14486(class_2960 file) {
            byte[] bytes = files.get(file);
            return bytes == null ? Optional.empty() : Optional.of(resource(bytes));
        }

        @Override public List<class_3298> method_14489(class_2960 file) {
            byte[] bytes = files.get(file);
            return bytes == null ? List.of() : List.of(resource(bytes));
        }

        @Override public Map<class_2960, class_3298> method_14488(String folder,
                Predicate<class_2960> filter) {
            // The TreeMap returns files in a fixed order by id, unlike the HashMap that holds
            // them.
            Map<class_2960, class_3298> out = new TreeMap<>();
            files.forEach((file, bytes) -> {
                // The trailing slash keeps folder worldgen/biome from matching files under
                // worldgen/biome_x/.
                if (file.method_12832().startsWith(folder + "/") && filter.test(file))
                    out.put(file, resource(bytes));
            });
            return out;
        }

        @Override public Map<class_2960, List<class_3298>> method_41265(String folder,
                Predicate<class_2960> filter) {
            Map<class_2960, List<class_3298>> out = new TreeMap<>();
            // Each id maps to exactly one stored file, so every list holds a single resource.
            method_14488(folder, filter).forEach((file, resource) ->
                    out.put(file, List.of(resource)));
            return out;
        }

        @Override public Stream<class_3262> method_29213() { return Stream.of(PACK); }
    }

    /**
     * PACK only labels the resources. All files come from InMemoryResources, so every lookup here
     * returns empty or null.
     */
    private static final class_3262 PACK = new class_3262() {
        @Override public class_7367<InputStream> method_14410(String... path) { return null; }
        @Override public class_7367<InputStream> method_14405(class_3264 type, class_2960 file) {
            return null;
        }
        @Override public void method_14408(class_3264 type, String namespace, String folder,
                class_3262.class_7664 consumer) {}
        @Override public Set<String> method_14406(class_3264 type) { return Set.of(); }
        @Override public <T> T method_14407(class_3270<T> section) {
            return null;
        }
        @Override public String method_14409() { return "pritavan-sent"; }
        @Override public void close() {}
    };
}
