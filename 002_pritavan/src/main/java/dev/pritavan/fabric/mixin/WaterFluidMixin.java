/*
 * Makes WaterFluid.isSame answer true for both stream fluids while PritaVanFabric.proprietary1
 * holds, and otherwise leaves vanilla's answer.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.fabric.PritaVanFabric;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pritavan.proprietary.SourceGivenToAuthorizedOnly_005;

/**
 * Vanilla water's {@code isSame} also answers true for the stream fluid and
 * its flowing twin, while {@link PritaVanFabric#proprietary1} holds.
 */
@Mixin(WaterFluid.class)
public class WaterFluidMixin {

    /**
     * HEAD with cancellable lets the answer be set before vanilla's own comparison runs.
     */
    @Inject(method = "isSame", at = @At("HEAD"), cancellable = true)
    private void pritavan$sameAsStream(Fluid fluid, CallbackInfoReturnable<Boolean> cir) {
        if (!PritaVanFabric.proprietary1()) return;
        if (fluid == SourceGivenToAuthorizedOnly_005.proprietary1
                || fluid == SourceGivenToAuthorizedOnly_005.seeAiNotice1) {
            // Only ever forces true; for any other fluid, or when proprietary1() is false,
            // vanilla's isSame decides.
            cir.setReturnValue(true);
        }
    }
}
