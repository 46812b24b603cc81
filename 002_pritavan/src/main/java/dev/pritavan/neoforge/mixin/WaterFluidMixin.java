/*
 * Makes vanilla water's isSame answer true for either stream fluid before its own comparison runs.
 */
package dev.pritavan.neoforge.mixin;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.neoforge.fluid.StreamFluids;

/**
 * Vanilla water's {@code isSame} also answers {@code true} for both of our stream fluids.
 */
@Mixin(WaterFluid.class)
public class WaterFluidMixin {

    @Inject(method = "isSame", at = @At("HEAD"), cancellable = true)
    private void pritavan$sameAsStream(final Fluid other, final CallbackInfoReturnable<Boolean> cir) {
        // Both sides are compared by identity with the registered instances; any other fluid falls
        // through to vanilla's check.
        if (other == StreamFluids.SOURCE.get()
            || other == StreamFluids.FLOWING.get()) {
            // Cancelling with true skips vanilla's comparison for these fluids.
            cir.setReturnValue(true);
        }
    }
}
