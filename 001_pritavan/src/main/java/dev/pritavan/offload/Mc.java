/*
 * Wraps the NBT, codec and registry calls the offload code makes, so callers read tag values with
 * zero, false, empty-string or empty-array defaults instead of handling absent keys. Its two
 * loaders rebuild a frozen RegistryAccess from entries sent as id and tag pairs. load packs them
 * as network registry data with an empty tag payload, while loadFiles turns each tag into JSON and
 * serves it through an in-memory ResourceManager backed by one placeholder pack. Both resolve
 * references against the caller's local registries, run the loader's tasks on the calling thread
 * and block until the result is ready.
 */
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

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/** Single home for the nbt and registry calls the offload system makes, with defaults for missing values. */
final class Mc {
    private Mc() {
    }

    /**
     * An absent key reads as 0, so callers cannot tell it apart from a stored 0.
     */
    static long getLong(CompoundTag d, String k) {
        return d.getLongOr(k, 0L);
    }

    static int getInt(CompoundTag d, String k) {
        return d.getIntOr(k, 0);
    }

    static boolean getBoolean(CompoundTag d, String k) {
        return d.getBooleanOr(k, false);
    }

    static double getDouble(CompoundTag d, String k) {
        return d.getDoubleOr(k, 0.0);
    }

    static String getString(CompoundTag d, String k) {
        return d.getStringOr(k, "");
    }

    /**
     * Each miss allocates a fresh empty array, so callers may keep or fill the result without
     * sharing it with another caller.
     */
    static byte[] getByteArray(CompoundTag d, String k) {
        return d.getByteArray(k).orElse(new byte[0]);
    }

    static long[] getLongArray(CompoundTag d, String k) {
        return d.getLongArray(k).orElse(new long[0]);
    }

    static CompoundTag getCompound(CompoundTag d, String k) {
        return d.getCompoundOrEmpty(k);
    }

    /**
     * Checks the stored tag's type, unlike getCompound, which hands back an empty compound on a
     * miss; use this to tell an absent entry from an empty one.
     */
    static boolean hasCompound(CompoundTag d, String k) {
        return d.get(k) instanceof CompoundTag;
    }

    /** The list under the key, or an empty list when it is missing or not a list; {@code strings} is not used. */
    static ListTag getList(CompoundTag d, String k, boolean strings) {
        return d.getListOrEmpty(k);
    }

    static CompoundTag compoundAt(ListTag l, int i) {
        return l.getCompoundOrEmpty(i);
    }

    static String stringAt(ListTag l, int i) {
        return l.getStringOr(i, "");
    }

    /** Top-level keys of a compound tag. */
    static Set<String> keys(CompoundTag d) {
        return d.keySet();
    }

    /**
     * The accounter puts no size limit on the read, so a large input is read in full rather than
     * rejected.
     */
    static CompoundTag readCompressed(InputStream in) throws IOException {
        return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
    }

    /** The result's value; throws if the result is an error. */
    static <T> T orThrow(DataResult<T> r) {
        return r.getOrThrow();
    }

    static Identifier id(String path) {
        return Identifier.parse(path);
    }

    /** The data folder that holds a registry's elements. */
    static String folderOf(ResourceKey<? extends Registry<?>> registryKey) {
        return Registries.elementsDirPath(registryKey);
    }

    static <T> Optional<Registry<T>> registry(RegistryAccess access, ResourceKey<? extends Registry<T>> key) {
        return access.lookup(key);
    }

    /** The registries that make up a world. */
    static List<RegistryDataLoader.RegistryData<?>> worldgenRegistries() {
        return RegistryDataLoader.WORLD_REGISTRIES;
    }

    /** The random state for the noise settings and seed, using the given registries' noise parameters. */
    static RandomState randomState(NoiseGeneratorSettings noise, RegistryAccess access, long seed) {
        // lookupOrThrow throws when the given access has no noise registry.
        return RandomState.create(access.lookupOrThrow(Registries.NOISE), seed, noise);
    }

    /** One registry entry as sent: its id and its data tag, if any. */
    record Sent(Identifier id, net.minecraft.nbt.Tag data) {
    }

    /** Loads the sent entries the way registry data from the network is loaded: packed per registry, resolved
     *  against the local registries and frozen. Tags arrive empty. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static RegistryAccess.Frozen load(Map<ResourceKey<? extends Registry<?>>, List<Sent>> entries,
            RegistryAccess local, List<RegistryDataLoader.RegistryData<?>> registries) {
        // First pass: wrap each sent entry as a packed entry; a null data tag becomes an empty
        // Optional, i.e. an entry with no data.
        var packed = new java.util.HashMap<ResourceKey<? extends Registry<?>>,
                List<RegistrySynchronization.PackedRegistryEntry>>();
        entries.forEach((registry, sent) -> {
            var list = new java.util.ArrayList<RegistrySynchronization.PackedRegistryEntry>();
            for (var s : sent) list.add(new RegistrySynchronization.PackedRegistryEntry(s.id(), Optional.ofNullable(s.data())));
            packed.put(registry, list);
        });
        // Second pass: pair each registry's list with the empty tag payload, which is why
        // registries loaded here have no tags.
        var contents = new java.util.HashMap<ResourceKey<? extends Registry<?>>,
                RegistryDataLoader.NetworkedRegistryData>();
        packed.forEach((registry, list) -> contents.put(registry,
                new RegistryDataLoader.NetworkedRegistryData(list, TagNetworkSerialization.NetworkPayload.EMPTY)));
        // The second argument answers every lookup with nothing. Runnable::run runs the loader's
        // tasks on this thread, and join blocks until the frozen access is built; the raw List
        // cast lets the local registries pass as the loader's parameter type.
        return (RegistryAccess.Frozen) RegistryDataLoader.load(contents, id -> Optional.empty(),
                (List) local.listRegistries().collect(java.util.stream.Collectors.toList()), registries, Runnable::run)
                .join();
    }

    static <T> Stream<Holder.Reference<T>> holders(Registry<T> registry) {
        return registry.listElements();
    }

    /// Loads the wanted registries from the sent entries, against the local
    /// registries, the way a data pack is loaded: each entry is turned into one
    /// JSON file laid out as a data pack would carry it.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static RegistryAccess.Frozen loadFiles(Map<ResourceKey<? extends Registry<?>>, List<Sent>> sent,
            RegistryAccess local, List<RegistryDataLoader.RegistryData<?>> wanted) {
        // Same threading and blocking as load; only the registries in wanted are read from the
        // files, and the local ones serve for resolving references.
        return (RegistryAccess.Frozen) RegistryDataLoader.load(new InMemoryResources(sent),
                (List) local.listRegistries().collect(java.util.stream.Collectors.toList()), wanted, Runnable::run)
                .join();
    }

    /// The sent entries as the JSON files a data pack would supply.
    private static final class InMemoryResources implements ResourceManager {
        /**
         * Keyed by the full file id; a later entry with the same id in the same registry replaces
         * an earlier one.
         */
        private final Map<Identifier, byte[]> files = new HashMap<>();

        InMemoryResources(Map<ResourceKey<? extends Registry<?>>, List<Sent>> sent) {
            sent.forEach((registry, entries) -> {
                for (Sent entry : entries) {
                    // Example: entry minecraft:plains in the biome registry becomes file
                    // minecraft:worldgen/biome/plains.json holding the tag as JSON text.
                    String json = NbtOps.INSTANCE.convertTo(
                            JsonOps.INSTANCE, entry.data()).toString();
                    files.put(Identifier.fromNamespaceAndPath(entry.id().getNamespace(),
                            folderOf(registry) + "/" + entry.id().getPath() + ".json"),
                            json.getBytes(StandardCharsets.UTF_8));
                }
            });
        }

        /**
         * Each open makes a new stream over the same bytes, so a file can be read more than once.
         */
        private static Resource resource(byte[] bytes) {
            return new Resource(PACK, () -> new ByteArrayInputStream(bytes));
        }

        /**
         * Namespaces come only from stored files, so an empty sent map yields none.
         */
        @Override public Set<String> getNamespaces() {
            Set<String> out = new HashSet<>();
            files.keySet().forEach(file -> out.add(file.getNamespace()));
            return out;
        }

        @Override public Optional<Resource> getResource(Identifier file) {
            byte[] bytes = files.get(file);
            return bytes == null ? Optional.empty() : Optional.of(resource(bytes));
        }

        /**
         * At most one resource per file, since a single in-memory source supplies it.
         */
        @Override public List<Resource> getResourceStack(Identifier file) {
            byte[] bytes = files.get(file);
            return bytes == null ? List.of() : List.of(resource(bytes));
        }

        @Override public Map<Identifier, Resource> listResources(String folder,
                Predicate<Identifier> filter) {
            // A TreeMap keeps results sorted by id, giving the loader a stable order rather than
            // HashMap iteration order.
            Map<Identifier, Resource> out = new TreeMap<>();
            files.forEach((file, bytes) -> {
                // The trailing slash stops folder worldgen/biome from matching
                // worldgen/biome_extra/...; the filter is tested only after the folder matches.
                if (file.getPath().startsWith(folder + "/") && filter.test(file))
                    out.put(file, resource(bytes));
            });
            return out;
        }

        @Override public Map<Identifier, List<Resource>> listResourceStacks(String folder,
                Predicate<Identifier> filter) {
            Map<Identifier, List<Resource>> out = new TreeMap<>();
            // Each listed file becomes a one-element stack, matching getResourceStack.
            listResources(folder, filter).forEach((file, resource) ->
                    out.put(file, List.of(resource)));
            return out;
        }

        @Override public Stream<PackResources> listPacks() { return Stream.of(PACK); }
    }

    /**
     * Placeholder pack that every Resource names as its source; its lookups return null or nothing
     * because the bytes come from each Resource's own supplier.
     */
    private static final PackResources PACK = new PackResources() {
        @Override public IoSupplier<InputStream> getRootResource(String... path) { return null; }
        @Override public IoSupplier<InputStream> getResource(PackType type, Identifier file) {
            return null;
        }
        @Override public void listResources(PackType type, String namespace, String folder,
                PackResources.ResourceOutput consumer) {}
        @Override public Set<String> getNamespaces(PackType type) { return Set.of(); }
        @Override public <T> T getMetadataSection(MetadataSectionType<T> section) {
            return null;
        }
        // A new location is built on each call, with a fixed id and display name.
        @Override public PackLocationInfo location() {
            return new PackLocationInfo("pritavan-sent", Component.literal("pritavan-sent"), PackSource.DEFAULT, Optional.empty());
        }
        @Override public void close() {}
    };
}
