// Stand-in for Minecraft: TagKey, the id of a tag within a registry.
package net.minecraft.tags;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        // Builds a new record on each call, unlike Minecraft, which interns keys so that equal
        // keys are one object; compare them with equals here.
        return new TagKey<>(registry, location);
    }

    /** A tag of {@code registry} written as its id, without the '#'. */
    public static <T> com.mojang.serialization.Codec<TagKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), TagKey::location);
    }

    public static <T> Codec<TagKey<T>> hashedCodec(ResourceKey<? extends Registry<T>> registry) {
        return Codec.STRING.comapFlatMap(s -> s.startsWith("#") ? Identifier.read(s.substring(1)).map(id -> create(registry, id))
                : DataResult.error(() -> "Not a tag id: " + s), t -> "#" + t.location());
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry == other; }

    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
