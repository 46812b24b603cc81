// Stand-in for Forge: RegistryObject, a reference to an entry a DeferredRegister registers later.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class RegistryObject<T> implements Supplier<T> {
    private final Identifier name;
    private T value;

    RegistryObject(Identifier name) { this.name = name; }

    /** Stand-in: a reference already bound, for the loader's own entries (ForgeMod). */
    public static <T> RegistryObject<T> createBound(Identifier name, T value) {
        RegistryObject<T> ref = new RegistryObject<>(name);
        ref.bind(value);
        return ref;
    }

    /** The registered value; throws while registration has not run yet. */
    @Override
    public T get() {
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    public boolean isPresent() { return value != null; }

    public Identifier getId() { return name; }

    void bind(T value) { this.value = value; }
}
