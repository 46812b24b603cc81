/*
 * Calls SourceGivenToAuthorizedOnly_001.proprietary1() at the head of every client runTick, before
 * that frame's own work. require = 0 keeps the mod loading if runTick is not found.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.client.SourceGivenToAuthorizedOnly_001;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class FrameHeartbeatMixin {
    @Inject(method = "runTick", at = @At("HEAD"), require = 0)
    private void pritavan$frameHeartbeat(boolean renderLevel, CallbackInfo ci) {
        SourceGivenToAuthorizedOnly_001.proprietary1();
    }
}
