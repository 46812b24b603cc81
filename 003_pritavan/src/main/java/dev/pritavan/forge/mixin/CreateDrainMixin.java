/*
 * Rewrites the fluid that Create's draining behaviour reports as drainable: a stack of the stream
 * source or flowing fluid comes back as vanilla water of the same amount, and any other stack is
 * returned untouched.
 */
package dev.pritavan.forge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.forge.fluid.StreamFluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes Create's {@code FluidDrainingBehaviour} report the stream fluid as vanilla water.
 */
@Mixin(targets = "com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour", remap = false)
public abstract class CreateDrainMixin {

    /**
     * With require and expect set to zero, a missing target method is not an error, so this hook
     * stays optional.
     */
    @ModifyReturnValue(
        method = "getDrainableFluid",
        at = @At("RETURN"),
        require = 0,
        expect = 0,
        remap = false
    )
    private FluidStack pritavan$drainAsWater(FluidStack original) {
        if (original == null || original.isEmpty()) return original;
        Fluid fluid = original.getFluid();
        if (fluid != StreamFluids.SOURCE.get() && fluid != StreamFluids.FLOWING.get()) {
            return original;
        }

        // Only the fluid and the amount carry over, so 1000 of stream fluid becomes 1000 of water.
        return new FluidStack(Fluids.WATER, original.getAmount());
    }
}
