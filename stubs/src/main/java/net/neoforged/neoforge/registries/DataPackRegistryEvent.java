// Stand-in for NeoForge: DataPackRegistryEvent.NewRegistry, where mods declare registries loaded from data packs.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class DataPackRegistryEvent extends Event implements IModBusEvent {
    /** One declared data-pack registry: its key and the codec its JSON files decode with. */
    public record DataPackRegistryData<T>(ResourceKey<Registry<T>> key, Codec<T> codec) {}

    public static final class NewRegistry extends DataPackRegistryEvent {
        private final List<DataPackRegistryData<?>> registries = new ArrayList<>();

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> registryKey, Codec<T> codec) {
            registries.add(new DataPackRegistryData<>(registryKey, codec));
        }

        /** Loader side: what the listeners declared, in order. */
        public List<DataPackRegistryData<?>> getRegistries() { return registries; }
    }
}
