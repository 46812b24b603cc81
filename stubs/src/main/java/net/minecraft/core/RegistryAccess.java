// Stand-in for Minecraft: RegistryAccess, the set of registries (built-in and data-pack) a world sees.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    default Stream<Registry<?>> listRegistries() { return registries().map(RegistryEntry::value); }

    /**
     * This only gathers the registries into a new access, while the game also freezes each
     * registry, so here they stay open to register calls.
     */
    default Frozen freeze() {
        return new ImmutableRegistryAccess(registries());
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        static <T> RegistryEntry<T> of(Registry<T> registry) { return new RegistryEntry<>(registry.key(), registry); }
    }

    interface Frozen extends RegistryAccess {
        @Override default Frozen freeze() { return this; }
    }

    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(Stream<? extends RegistryEntry<?>> entries) {
            entries.forEach(e -> registries.put(e.key(), e.value()));
        }

        public ImmutableRegistryAccess(java.util.List<? extends Registry<?>> list) {
            list.forEach(r -> registries.put(r.key(), r));
        }

        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override public Stream<RegistryEntry<?>> registries() {
            return registries.values().stream().map(RegistryEntry::of);
        }
    }
}
