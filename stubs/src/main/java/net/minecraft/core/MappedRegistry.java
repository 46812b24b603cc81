// Stand-in for Minecraft: MappedRegistry, the one Registry implementation (insertion-ordered maps).
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Unlike the game's registry, this one never freezes and keeps no numeric ids, and registering a
 * known key again rebinds its holder instead of throwing.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> elementKey, T value) {
        Holder.Reference<T> ref = byId.get(elementKey.identifier());
        if (ref == null) {
            ref = new Holder.Reference<>(elementKey, value);
            byId.put(elementKey.identifier(), ref);
        } else {
            byValue.remove(ref.value());
            ref.bindValue(value);
        }
        byValue.put(value, ref);
        return ref;
    }

    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> elementKey) {
        return elementKey == null ? Optional.empty() : get(elementKey.identifier());
    }
    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    /** The holder of a value, made unbound-keyed when the value is not registered (yet). */
    public synchronized Holder.Reference<T> intrusiveHolder(T value) {
        // This always makes a holder, where the game throws unless the registry was set up for
        // intrusive holders.
        return byValue.computeIfAbsent(value, v -> new Holder.Reference<>(null, v));
    }

    @Override public Set<Identifier> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.values().stream().map(r -> Map.entry(r.key(), r.value()))
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byId.values()).stream(); }

    /**
     * Merges the new holders into the tag's existing ones, where the game replaces every tag's
     * contents in one pass.
     */
    @Override public synchronized void bindTag(TagKey<T> tag, List<Holder<T>> holders) {
        HolderSet.Named<T> set = tags.computeIfAbsent(tag, HolderSet.Named::new);
        java.util.List<Holder<T>> all = new java.util.ArrayList<>(set.contents());
        for (Holder<T> h : holders) {
            if (!all.contains(h)) all.add(h);
            if (h instanceof Holder.Reference<T> ref) ref.bindTag(tag);
        }
        set.bind(all);
    }

    @Override public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }
    @Override public String toString() { return "Registry[" + key.identifier() + " (" + byId.size() + ")]"; }
}
