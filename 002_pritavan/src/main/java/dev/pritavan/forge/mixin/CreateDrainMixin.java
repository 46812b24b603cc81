package dev.pritavan.forge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import dev.pritavan.forge.fluid.StreamFluids;

/**
 * Takes effect only when the named class is present. remap = false keeps its member names as
 * written.
 */
@Mixin(targets = "com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour", remap = false)
public abstract class CreateDrainMixin {
    @ModifyReturnValue(method = "getDrainableFluid", at = @At("RETURN"), require = 0, expect = 0, remap = false)
    private FluidStack pritavan$drainAsWater(FluidStack original) {
        // Null or empty stacks pass through. The two stream fluids become a Fluids.WATER stack
        // of the same amount, and other fluids are returned unchanged.
        if (original == null || original.isEmpty()) return original;
        Fluid fluid = original.getFluid();
        if (fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get()) {
            return new FluidStack(Fluids.WATER, original.getAmount());
        }
        return original;
    }
}
