package dev.pritavan.forge.mixin;

import dev.pritavan.forge.fluid.StreamFlowingFluid;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Swaps the stream fluids for vanilla water whenever a {@link FluidStack} is built from a
 * raw {@link Fluid}, so stacks taken from river water are plain water stacks.
 */
@Mixin(value = FluidStack.class, remap = false)
public abstract class WaterStackMixin {

    /**
     * Targets the {@code (Fluid, int)} constructor. {@code require = 0} / {@code expect = 0}
     * keep the injection optional: if it doesn't apply, loading still goes on.
     */
    @ModifyVariable(method = "<init>(Lnet/minecraft/world/level/material/Fluid;I)V",
            argsOnly = true,
            at = @At(value = "LOAD", ordinal = 0),
            require = 0, expect = 0, remap = false)
    private Fluid pritavan$asWater(Fluid original) {
        // Both the source and the flowing stream variant become the same water fluid, so a stack
        // built from either one equals a stack built from vanilla water.
        if (original instanceof StreamFlowingFluid.Source || original instanceof StreamFlowingFluid.Flowing) {
            return Fluids.WATER;
        }
        // Every other fluid passes through unchanged.
        return original;
    }
}
