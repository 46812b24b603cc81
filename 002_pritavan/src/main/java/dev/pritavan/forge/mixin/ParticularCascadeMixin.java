/*
 * Turns off Particular's cascade effect where CascadeBridge claims the position. Only true answers
 * are checked again, and any RuntimeException keeps the original result.
 */
package dev.pritavan.forge.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.compat.CascadeBridge;

/**
 * Keeps Particular's cascade effect off stream locations.
 */
@Mixin(targets = "com.leclowndu93150.particular.CommonClass", remap = false)
public abstract class ParticularCascadeMixin {

    /**
     * The target is named as a string, and require and expect are 0, so nothing is injected when
     * the class cannot be found.
     */
    @Inject(method = "isCascadeLocation", at = @At("RETURN"), cancellable = true,
            require = 0, expect = 0, remap = false)
    private static void pritavan$noCascadeOnStreams(Level level, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // False answers need no check, so the bridge is consulted only when Particular says yes.
        if (!cir.getReturnValueZ()) return;
        try {
            // If the bridge throws, the original true answer stands.
            if (CascadeBridge.ours(level, pos)) cir.setReturnValue(false);
        } catch (RuntimeException ignored) {}
    }
}
