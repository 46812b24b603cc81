package dev.pritavan.neoforge.mixin;

import dev.pritavan.neoforge.fluid.StreamFlowingFluid;

import net.minecraft.core.Holder;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Makes {@link FluidStack}'s {@code FluidStack(Holder, amount, components)} constructor substitute
 * stream fluids with the vanilla water holder, so every stack built from a stream fluid holds water.
 */
@Mixin(value = FluidStack.class, remap = false)
public abstract class WaterStackMixin {

    /**
     * The first load of the holder argument is replaced, so the constructor stores the substituted
     * holder. With require and expect at 0, a missing target leaves stacks unchanged instead of
     * failing.
     */
    @ModifyVariable(method = "<init>(Lnet/minecraft/core/Holder;ILnet/minecraft/core/component/PatchedDataComponentMap;)V",
            at = @At(value = "LOAD", ordinal = 0), argsOnly = true,
            require = 0, expect = 0, remap = false)
    private Holder<Fluid> pritavan$asWater(Holder<Fluid> fluid) {
        // A null holder passes through untouched, and so does any non-stream fluid.
        return (fluid != null && pritavan$isStream(fluid.value()))
                ? Fluids.WATER.builtInRegistryHolder()
                : fluid;
    }

    @Unique
    private static boolean pritavan$isStream(Fluid fluid) {
        // Both the still and the flowing stream variants count as stream fluid.
        return fluid instanceof StreamFlowingFluid.Source
                || fluid instanceof StreamFlowingFluid.Flowing;
    }
}
