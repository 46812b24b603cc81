// Stand-in for NeoForge: DeferredHolder, a reference to an entry a DeferredRegister registers later.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /** Stand-in: a holder already bound, for the loader's own entries (NeoForgeMod). */
    public static <R, T extends R> DeferredHolder<R, T> createBound(ResourceKey<? extends Registry<R>> registryKey, Identifier id, T value) {
        DeferredHolder<R, T> holder = create(registryKey, id);
        holder.bind(value);
        return holder;
    }

    /** The registered value; throws while registration has not run yet. */
    @Override
    public T get() {
        return Objects.requireNonNull(value, () -> "Trying to access unbound value: " + key);
    }

    public T value() { return get(); }

    public Identifier getId() { return key.identifier(); }

    void bind(T value) { this.value = value; }
}
