// Stand-in for Forge: DeferredRegister, entries registered when the mod bus fires RegisterEvent.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Unlike Forge, which throws on a duplicate name, this stub accepts the same name twice. Each
 * RegistryObject is bound only when its supplier runs, inside the matching RegisterEvent that
 * reaches addEntries.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        RegistryObject<I> ref = new RegistryObject<>(Identifier.fromNamespaceAndPath(modid, name));
        entries.put(ref, supplier);
        return ref;
    }

    /** Attaches this register to the mod bus: its entries register when their registry's event fires. */
    public void register(IEventBus bus) {
        bus.addListener((RegisterEvent event) -> addEntries(event));
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            RegistryObject<T> ref = (RegistryObject<T>) e.getKey();
            event.register(registryKey, ref.getId(), () -> {
                T value = e.getValue().get();
                ref.bind(value);
                return value;
            });
        }
    }
}
