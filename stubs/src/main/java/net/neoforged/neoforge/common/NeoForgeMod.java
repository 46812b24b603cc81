// Stand-in for NeoForge: NeoForgeMod.WATER_TYPE, the fluid type of vanilla water.
package net.neoforged.neoforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;

public class NeoForgeMod {
    private static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "fluid_type"));

    /**
     * Bound at once here; NeoForge fills this holder during fluid type registration.
     */
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE =
            DeferredHolder.createBound(FLUID_TYPES, Identifier.withDefaultNamespace("water"), new FluidType(0.014));
}
