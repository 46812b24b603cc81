/*
 * Cancels Effective's addGenerator on the client before it runs, whenever
 * CascadeBridge.holdsTheirsOff says the position is held off in the current client level.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.compat.CascadeBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops Effective from registering waterfall cloud generators where {@link CascadeBridge} holds
 * them off. Effective is optional, so nothing is required to match.
 */
@Mixin(targets = {
        "org.ladysnake.effective.world.WaterfallCloudGenerators",
        "org.ladysnake.effective.core.world.WaterfallCloudGenerators"
}, remap = false)
public abstract class EffectiveCascadeMixin {

    // The handler is static because addGenerator is static, and cancellable lets ci.cancel skip
    // the whole registration.
    @Inject(method = "addGenerator", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$noGeneratorOnStreams(FluidState state, BlockPos pos, CallbackInfo ci) {
        try {
            // The level is taken from the client instance, because addGenerator receives no level.
            ClientLevel level = Minecraft.getInstance().level;
            // A null position or no loaded level leaves the registration alone.
            if (pos != null && level != null && CascadeBridge.holdsTheirsOff(level, pos)) ci.cancel();
        } catch (RuntimeException ignored) {
        }
    }
}
