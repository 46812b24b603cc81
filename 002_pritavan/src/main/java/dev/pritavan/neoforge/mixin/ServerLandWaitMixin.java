/*
 * Brackets every blocking wait in BlockableEventLoop.managedBlock with StreamPrefetcher notices:
 * the HEAD hook reports the wait beginning, and the RETURN hook reports it ending once the wait
 * returns.
 */
package dev.pritavan.neoforge.mixin;

import dev.pritavan.worldgen.StreamPrefetcher;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the start and the end of {@code BlockableEventLoop.managedBlock} for every event loop
 * except the {@code MinecraftServer} itself.
 */
@Mixin(BlockableEventLoop.class)
public abstract class ServerLandWaitMixin {

    @Inject(method = "managedBlock", at = @At("HEAD"))
    private void pritavan$landWaitBegins(final BooleanSupplier isDone, final CallbackInfo ci) {
        // The instanceof test runs against the live loop object, so the server's own loop stays
        // silent while every other event loop reports.
        if (!((Object) this instanceof MinecraftServer)) StreamPrefetcher.landWaitBegins();
    }

    @Inject(method = "managedBlock", at = @At("RETURN"))
    private void pritavan$landWaitEnds(final BooleanSupplier isDone, final CallbackInfo ci) {
        // This uses the same filter as the begin hook, so each reported begin pairs with an end
        // from the same loop.
        if (!((Object) this instanceof MinecraftServer)) StreamPrefetcher.landWaitEnds();
    }
}
