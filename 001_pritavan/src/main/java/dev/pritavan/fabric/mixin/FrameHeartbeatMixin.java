/*
 * Calls FrameDiag.frame at the start of every Minecraft.runTick, before that tick's own work.
 */
package dev.pritavan.fabric.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports every client main-loop tick to FrameDiag. */
@Mixin(Minecraft.class)
public class FrameHeartbeatMixin {

    /**
     * With require at zero, a runTick that cannot be matched skips the hook instead of failing.
     */
    @Inject(method = "runTick", at = @At("HEAD"), require = 0)
    private void pritavan$frameHeartbeat(boolean renderLevel, CallbackInfo ci) {
        dev.pritavan.client.FrameDiag.frame();
    }
}
