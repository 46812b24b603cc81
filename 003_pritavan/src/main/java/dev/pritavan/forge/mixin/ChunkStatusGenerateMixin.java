package dev.pritavan.forge.mixin;

import com.mojang.datafixers.util.Either;

import dev.pritavan.worldgen.ChunkStatusDefer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * HEAD-cancellable hook on {@code ChunkStatus.generate(...)}: hands every call to
 * {@code ChunkStatusDefer.defer(...)}, and when that returns a future, that future
 * replaces the normal generation step.
 */
@Mixin(ChunkStatus.class)
public abstract class ChunkStatusGenerateMixin {

    /**
     * HEAD, so the step can be replaced before vanilla does any generation work for it.
     */
    @Inject(
        method = "generate",
        at = @At("HEAD"),
        cancellable = true
    )
    private void pritavan$deferUntilStreamRegionsReady(
            Executor executor, ServerLevel level,
            ChunkGenerator generator,
            StructureTemplateManager structureManager,
            ThreadedLevelLightEngine lightEngine,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> loadTask,
            List<ChunkAccess> neighbors,
            CallbackInfoReturnable<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> cir) {

        // The mixin class is not the target type at compile time, so this is cast through Object
        // to pass the real ChunkStatus.
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> deferred =
                ChunkStatusDefer.defer(
                        (ChunkStatus) (Object) this, executor, level, generator,
                        structureManager, lightEngine, loadTask, neighbors);

        // A null from defer lets vanilla generation run unchanged. Setting a value on this
        // cancellable HEAD hook skips the original method, and the deferred future is returned in
        // its place.
        if (deferred != null) cir.setReturnValue(deferred);
    }
}
