package dev.pritavan.fabric.mixin;

import dev.pritavan.fabric.PritaVanFabric;
import dev.pritavan.fabric.fluid.StreamFluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code WaterFluid.isSame(fluid)} answer {@code true} for this mod's stream fluids, so water checks treat
 * stream water as water.
 * <p>
 * {@link PritaVanFabric#streamFluidRegistered()} gates every query until the fluids exist.
 */
@Mixin(WaterFluid.class)
public class WaterFluidMixin {
    @Inject(method = "isSame", at = @At("HEAD"), cancellable = true)
    private void pritavan$sameAsStream(Fluid fluid, CallbackInfoReturnable<Boolean> cir) {
        // Until registration, every fluid falls through to vanilla isSame.
        if (!PritaVanFabric.streamFluidRegistered()) return;
        // Only the stream fluids are forced true. Every other fluid keeps the vanilla answer,
        // including false.
        if (fluid == StreamFluids.SOURCE || fluid == StreamFluids.FLOWING) {
            cir.setReturnValue(true);
        }
    }
}
