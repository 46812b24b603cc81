// Stand-in for Minecraft: ResourceKey, a registry id plus an element id (interned, so == works).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registry, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + id, k -> new ResourceKey<>(registry, id));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return intern(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return intern(ROOT, id);
    }

    public Identifier identifier() { return identifier; }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
