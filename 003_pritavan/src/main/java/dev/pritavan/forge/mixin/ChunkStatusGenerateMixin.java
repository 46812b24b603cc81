package dev.pritavan.forge.mixin;

import dev.pritavan.worldgen.ChunkStepDefer;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * HEAD-cancellable hook on {@code ChunkStep.apply(...)}: hands every call to
 * {@code ChunkStepDefer.defer(...)}, and when that returns a future, that future
 * replaces the normal generation step.
 */
@Mixin(ChunkStep.class)
public abstract class ChunkStatusGenerateMixin {

    /**
     * HEAD, so the step can be replaced before vanilla does any generation work for it.
     */
    @Inject(
        method = "apply",
        at = @At("HEAD"),
        cancellable = true
    )
    private void pritavan$deferUntilStreamRegionsReady(
            WorldGenContext context, StaticCache2D<GenerationChunkHolder> steps, ChunkAccess chunk,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {

        // The mixin class is not the target type at compile time, so this is cast through Object
        // to pass the real ChunkStep.
        CompletableFuture<ChunkAccess> deferred =
                ChunkStepDefer.defer((ChunkStep) (Object) this, context, steps, chunk);

        // A null from defer lets vanilla generation run unchanged. Setting a value on this
        // cancellable HEAD hook skips the original method, and the deferred future is returned in
        // its place.
        if (deferred != null) cir.setReturnValue(deferred);
    }
}
