package dev.pritavan.fabric.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pritavan.proprietary.SeeAiNoticeConstant_002;

/**
 * Suppresses Effective's waterfall cloud generators on positions claimed by
 * our streams. The target class may live under either package, and the
 * injection is optional so a missing target does nothing.
 */
@Mixin(targets = {
    "org.ladysnake.effective.world.WaterfallCloudGenerators",
    "org.ladysnake.effective.core.world.WaterfallCloudGenerators"
}, remap = false)
public abstract class EffectiveCascadeMixin {

    /**
     * Cancel adding a generator where the stream check matches the position.
     */
    @Inject(method = "addGenerator", at = @At("HEAD"), cancellable = true,
        require = 0, expect = 0, remap = false)
    private static void pritavan$noGeneratorOnStreams(FluidState fluidState, BlockPos pos,
                                                              CallbackInfo ci) {
        // Any runtime exception from the stream check is swallowed, so a failing check leaves the
        // generator in place instead of propagating out of addGenerator.
        try {
            ClientLevel level = Minecraft.getInstance().level;
            // The client level is null before a world is loaded, and the check is skipped when it
            // or pos is null.
            if (pos != null && level != null
                    && SeeAiNoticeConstant_002.proprietary1(level,
                    pos)) {
                // Cancelling at HEAD means no generator is ever added for this position.
                ci.cancel();
            }
        } catch (RuntimeException ignored) {
            // Failing to suppress a generator is ignored.
        }
    }
}
