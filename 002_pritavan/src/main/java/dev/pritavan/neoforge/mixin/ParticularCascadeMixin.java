package dev.pritavan.neoforge.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.compat.CascadeBridge;

/**
 * Keeps Particular's cascade effect off stream positions: at the RETURN of
 * {@code CommonClass.isCascadeLocation}, a {@code true} answer is turned into {@code false} when
 * the position is a stream position.
 *
 * <p>{@code require = 0, expect = 0}: without Particular, or if the method is absent, nothing is
 * patched.
 */
@Mixin(targets = "com.leclowndu93150.particular.CommonClass", remap = false)
public abstract class ParticularCascadeMixin {

    /**
     * The RETURN hook lets Particular's own test run first; the target method is static, so the
     * handler is too.
     */
    @Inject(method = "isCascadeLocation", at = @At("RETURN"), cancellable = true,
            require = 0, expect = 0, remap = false)
    private static void pritavan$noCascadeOnStreams(final Level level, final BlockPos pos,
                                                     final CallbackInfoReturnable<Boolean> cir) {
        // Only a true answer can change, so the stream lookup is skipped whenever the answer is
        // already false.
        if (!cir.getReturnValueZ()) return;
        try {
            // If the lookup throws a RuntimeException, the original true answer stands.
            if (CascadeBridge.ours(level, pos)) cir.setReturnValue(false);
        } catch (final RuntimeException ignored) {
            // keep Particular's original answer
        }
    }
}
