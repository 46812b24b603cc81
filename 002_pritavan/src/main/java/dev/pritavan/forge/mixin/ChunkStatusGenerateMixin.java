/*
 * Intercepts ChunkStatus.generate at its head and hands every argument, together with the status
 * itself, to ProprietaryNiceJohn_002.proprietary1. If that returns a future, it becomes the result
 * of the generation step and vanilla generation is skipped for that call. A null return lets
 * vanilla generation run unchanged. This makes it possible to hold back a chunk's step until the
 * stream data it depends on is available, without blocking the caller.
 */
package dev.pritavan.forge.mixin;

import com.mojang.datafixers.util.Either;

import dev.pritavan.worldgen.ProprietaryNiceJohn_002;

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

@Mixin(ChunkStatus.class)
public abstract class ChunkStatusGenerateMixin {
    /**
     * cancellable = true is required for setReturnValue to end generate at its head.
     */
    @Inject(method = "generate", at = @At("HEAD"), cancellable = true)
    private void pritavan$deferUntilStreamRegionsReady(Executor executor, ServerLevel level, ChunkGenerator generator,
                                                       StructureTemplateManager templates, ThreadedLevelLightEngine lightEngine,
                                                       Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> fullChunkConverter,
                                                       List<ChunkAccess> neighbors,
                                                       CallbackInfoReturnable<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> cir) {
        // The ChunkStatus cast of this gives the helper the exact step being run, so it can decide
        // per status whether to defer.
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> deferred = ProprietaryNiceJohn_002.proprietary1(
                (ChunkStatus) (Object) this, executor, level, generator, templates, lightEngine, fullChunkConverter, neighbors);
        // Callers wait on the substituted future just as they would on vanilla's future, so the
        // chunk's status advances only when it completes.
        if (deferred != null) cir.setReturnValue(deferred);
    }
}
