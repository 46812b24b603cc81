/*
 * Makes vanilla water treat both stream fluids as the same fluid: the check short-circuits to true
 * for them, and every other fluid falls through to the vanilla comparison.
 */
package dev.pritavan.forge.mixin;

import dev.pritavan.forge.fluid.StreamFluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code WaterFluid.isSame} also accept the stream source and flowing fluids.
 */
@Mixin(WaterFluid.class)
public class WaterFluidMixin {

    @Inject(method = "isSame", at = @At("HEAD"), cancellable = true)
    private void pritavan$sameAsStream(Fluid fluid, CallbackInfoReturnable<Boolean> cir) {
        // Compares by identity against the registered instances, fetched fresh on each call.
        if (fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get()) {
            cir.setReturnValue(true);
        }
    }
}
