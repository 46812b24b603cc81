/*
 * A static HEAD injection into updateCascade of either Particular class named in the targets; with
 * require and expect at 0, a missing method or class leaves nothing applied.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.compat.CascadeBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Particular's cascade update at positions where {@link CascadeBridge} holds it off stream water.
 */
@Mixin(targets = {"com.chailotl.particular.Main", "com.leclowndu93150.particular.CommonClass"}, remap = false)
public abstract class ParticularCascadeMixin {

    @Inject(method = "updateCascade", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$noCascadeOnStreams(Level level, BlockPos pos, FluidState state, CallbackInfo ci) {
        // A RuntimeException from the bridge is swallowed, so the cascade runs as if it were not
        // held off.
        try {
            if (CascadeBridge.holdsTheirsOff(level, pos)) {
                // Cancelling at HEAD skips the whole method body, but only for this one position.
                ci.cancel();
            }
        } catch (RuntimeException ignored) {
            // never let the compat break cascading
        }
    }
}
