// Stand-in for Minecraft: RegistryDataLoader, fills the data-pack registries: from the data/<ns>/<registry
// folder>/*.json files of a resource manager, or from entries sent over the network.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class RegistryDataLoader {
    /** The worldgen registries a world loads from data, in loading order (configured before placed features). */
    public static final List<RegistryData<?>> WORLD_REGISTRIES = List.of(
            new RegistryData<>(Registries.NOISE, unsupported("worldgen/noise")),
            new RegistryData<>(Registries.DENSITY_FUNCTION, unsupported("worldgen/density_function")),
            new RegistryData<>(Registries.CONFIGURED_FEATURE, ConfiguredFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.BIOME, Biome.DIRECT_CODEC),
            new RegistryData<>(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE, unsupported("worldgen/structure")));

    private RegistryDataLoader() {}

    /** A codec for elements the stand-in cannot read from data (its vanilla ones are built in code). */
    private static <T> Codec<T> unsupported(String what) {
        // Parsing and encoding always fail with an error result here, unlike the game, which reads
        // noise, density function and structure elements from data packs with codecs of their own.
        return new Codec<>() {
            @Override public <O> DataResult<O> encodeStart(DynamicOps<O> ops, T input) { return DataResult.error(() -> "No codec for " + what + " in the stand-in"); }
            @Override public <O> DataResult<T> parse(DynamicOps<O> ops, O input) { return DataResult.error(() -> "No codec for " + what + " in the stand-in"); }
        };
    }

    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }

    public record NetworkedRegistryData(List<RegistrySynchronization.PackedRegistryEntry> elements,
                                        TagNetworkSerialization.NetworkPayload tags) {
    }

    /** Reads every JSON element of the given registries from the resource manager into the matching context registries. */
    public static CompletableFuture<RegistryAccess.Frozen> load(ResourceManager resources, List<Registry<?>> context,
                                                                List<RegistryData<?>> registries, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(context);
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
            List<String> errors = new ArrayList<>();
            for (RegistryData<?> data : registries) {
                String folder = Registries.elementsDirPath(data.key());
                for (Map.Entry<Identifier, Resource> e : resources.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
                    Identifier file = e.getKey();
                    Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                            file.getPath().substring(folder.length() + 1, file.getPath().length() - ".json".length()));
                    try (Reader reader = e.getValue().openAsReader()) {
                        register(access, data, id, ops, JsonParser.parseReader(reader), errors);
                    } catch (Exception ex) {
                        errors.add(file + ": " + ex);
                    }
                }
            }
            if (!errors.isEmpty()) throw new IllegalStateException("Failed to load registries:\n  " + String.join("\n  ", errors));
            return access.freeze();
        }, executor);
    }

    /** Loads registries sent over the network: sent data is decoded, entries without data are taken from the context. */
    public static CompletableFuture<RegistryAccess.Frozen> load(Map<ResourceKey<? extends Registry<?>>, NetworkedRegistryData> sent,
                                                                ResourceProvider resources, List<Registry<?>> context,
                                                                List<RegistryData<?>> registries, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            RegistryAccess contextAccess = new RegistryAccess.ImmutableRegistryAccess(context);
            List<Registry<?>> loaded = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (RegistryData<?> data : registries) {
                NetworkedRegistryData entries = sent.get(data.key());
                if (entries == null) continue;
                loaded.add(decode(data, entries, contextAccess, errors));
            }
            if (!errors.isEmpty()) throw new IllegalStateException("Failed to load registries:\n  " + String.join("\n  ", errors));
            return new RegistryAccess.ImmutableRegistryAccess(loaded);
        }, executor);
    }

    private static <T> Registry<T> decode(RegistryData<T> data, NetworkedRegistryData entries, RegistryAccess context, List<String> errors) {
        MappedRegistry<T> registry = new MappedRegistry<>(data.key());
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, context);
        Optional<Registry<T>> local = context.lookup(data.key());
        for (RegistrySynchronization.PackedRegistryEntry entry : entries.elements()) {
            ResourceKey<T> key = ResourceKey.create(data.key(), entry.id());
            if (entry.data().isPresent()) {
                DataResult<T> r = data.elementCodec().parse(ops, entry.data().get());
                r.result().ifPresentOrElse(v -> registry.register(key, v), () -> errors.add(entry.id() + ": " + r.error().get().message()));
            } else {
                Optional<T> known = local.flatMap(l -> l.getOptional(key));
                known.ifPresentOrElse(v -> registry.register(key, v), () -> errors.add(entry.id() + ": not known locally"));
            }
        }
        return registry;
    }

    private static <T> void register(RegistryAccess access, RegistryData<T> data, Identifier id, RegistryOps<JsonElement> ops,
                                     JsonElement json, List<String> errors) {
        Registry<T> target = access.lookupOrThrow(data.key());
        DataResult<T> r = data.elementCodec().parse(ops, json);
        r.result().ifPresentOrElse(v -> target.register(ResourceKey.create(data.key(), id), v),
                () -> errors.add(id + " (" + data.key().identifier() + "): " + r.error().get().message()));
    }
}
