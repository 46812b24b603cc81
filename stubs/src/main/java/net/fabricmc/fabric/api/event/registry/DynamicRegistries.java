// Stand-in for Fabric API: net.fabricmc.fabric.api.event.registry.DynamicRegistries, data-pack
// registries a mod adds; the server reads their entries from data/<namespace>/<registry path>/.
package net.fabricmc.fabric.api.event.registry;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DynamicRegistries {
    private static final List<Added<?>> ADDED = new ArrayList<>();

    private DynamicRegistries() {
    }

    /** One registered data-pack registry with the codec its entries decode with. */
    public record Added<T>(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {
    }

    public static <T> void register(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {
        for (Added<?> a : ADDED) {
            if (a.key().equals(key)) throw new IllegalArgumentException("Dynamic registry " + key + " is already registered");
        }
        ADDED.add(new Added<>(key, codec));
    }

    /** Every registry added so far, in call order. */
    public static List<Added<?>> added() {
        return Collections.unmodifiableList(ADDED);
    }
}
