/*
 * Brackets BlockableEventLoop.managedBlock with landWaitBegins and landWaitEnds calls on
 * StreamPrefetcher, skipping any loop that is a MinecraftServer.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.worldgen.StreamPrefetcher;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports the start and end of every managedBlock wait to
 * {@link StreamPrefetcher}, for all event loops except the server.
 */
@Mixin(BlockableEventLoop.class)
public abstract class ServerLandWaitMixin {

    @Inject(method = "managedBlock", at = @At("HEAD"))
    private void pritavan$landWaitBegins(BooleanSupplier condition, CallbackInfo ci) {
        // The identity check runs on each call, so a server loop never reaches the prefetcher on
        // either side.
        if ((Object) this instanceof MinecraftServer) return;
        StreamPrefetcher.landWaitBegins();
    }

    /**
     * RETURN fires on normal returns only; if managedBlock throws, landWaitEnds is not called for
     * that wait.
     */
    @Inject(method = "managedBlock", at = @At("RETURN"))
    private void pritavan$landWaitEnds(BooleanSupplier condition, CallbackInfo ci) {
        if ((Object) this instanceof MinecraftServer) return;
        StreamPrefetcher.landWaitEnds();
    }
}
