package dev.pritavan.fabric.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.compat.ParticularCompat;

/**
 * Cancels Particular's cascade update at stream positions and hands the
 * position to {@link ParticularCompat} instead.
 *
 * <p>Targeted by name with require=0/expect=0, so nothing happens when the mod
 * is absent.
 */
@Mixin(targets = "com.chailotl.particular.Main", remap = false)
public abstract class ParticularChaiCascadeMixin {

    /**
     * Runs at HEAD, so Particular's update never runs at stream positions. ParticularCompat
     * is called before the cancel. If either step throws, the original update runs as normal.
     */
    @Inject(method = "updateCascade", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$noCascadeOnStreams(
            Level level, BlockPos pos, FluidState newFluid, CallbackInfo ci) {
        try {
            if (CascadeBridge.ours(level, pos)) {
                ParticularCompat.heldOff(pos);
                ci.cancel();
            }
        } catch (RuntimeException ignored) {
        }
    }
}
