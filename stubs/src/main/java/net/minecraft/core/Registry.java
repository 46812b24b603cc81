// Stand-in for Minecraft: Registry, elements keyed by Identifier/ResourceKey, with holders and tags.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * The game's Registry is also an IdMap with numeric ids, while this interface offers names and
 * keys only.
 */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<HolderSet.Named<T>> get(TagKey<T> tag);

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Stream<Holder.Reference<T>> listElements();

    void bindTag(TagKey<T> tag, java.util.List<Holder<T>> holders);

    int size();

    default T getValue(ResourceKey<T> key) { return get(key).map(Holder.Reference::value).orElse(null); }
    default T getValue(Identifier id) { return get(id).map(Holder.Reference::value).orElse(null); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(getValue(key)); }
    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    default boolean containsKey(Identifier id) { return get(id).isPresent(); }
    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }
    default T getValueOrThrow(ResourceKey<T> key) { return getOrThrow(key).value(); }
    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return get(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of());
    }
    default Stream<T> stream() { return listElements().map(Holder.Reference::value); }

    /**
     * This parses the name, so a namespace written in it is kept, where the game's version always
     * puts the name in the minecraft namespace.
     */
    static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        return register(registry, Identifier.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }
}
