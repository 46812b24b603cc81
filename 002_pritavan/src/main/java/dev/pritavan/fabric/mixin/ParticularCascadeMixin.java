package dev.pritavan.fabric.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pritavan.proprietary.SeeAiNoticeConstant_002;

/**
 * Keeps Particular from treating stream positions as cascade locations.
 *
 * <p>Targeted by name with require=0/expect=0, so nothing happens when
 * Particular is absent; remap=false because the target is another mod's class.
 */
@Mixin(targets = "com.leclowndu93150.particular.CommonClass", remap = false)
public abstract class ParticularCascadeMixin {

    /**
     * Runs at RETURN, so only a true answer is rechecked. A false answer passes through unchanged.
     */
    @Inject(method = "isCascadeLocation", at = @At("RETURN"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$noCascadeOnStreams(
            Level level, BlockPos pos,
            CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ()) return;
        // If the stream check throws, Particular's own answer is kept.
        try {
            if (SeeAiNoticeConstant_002.proprietary1(level, pos)) {
                cir.setReturnValue(false);
            }
        } catch (RuntimeException ignored) {
        }
    }
}
