/*
 * Decides per chunk generation request whether to run the step now or postpone it. A null return
 * tells the caller to proceed normally. Otherwise the returned future waits for plate readiness
 * around the middle chunk, then runs the status's own generate on the given executor. The C2ME
 * lookup is cached in a volatile field shared by all threads.
 */
package dev.pritavan.worldgen;

import com.mojang.datafixers.util.Either;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.platform.Services;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * When fast chunk loading is on and C2ME is loaded, delays two chunk
 * generation steps for a chunk in the overworld until the river engine's
 * plates are ready near it. Returns null when no deferral applies.
 */
public final class ChunkStatusDefer {
    // When true, deferral is switched off. Set via -Dstreamsreflowing.nochunkdefer=true.
    private static final boolean DISABLED = Boolean.getBoolean("pritavan.nochunkdefer");

    /**
     * Null until the first check; threads racing on it may each query the platform and store the
     * same answer.
     */
    private static volatile Boolean c2meLoaded;

    /**
     * Radius in blocks around the chunk centre, used for both the readiness check and the wait.
     */
    private static final double PLATE_SEARCH_RADIUS = 48.0;

    private ChunkStatusDefer() {}

    private static boolean isC2meLoaded() {
        Boolean loaded = c2meLoaded;
        if (loaded == null) {
            loaded = Services.PLATFORM.isModLoaded("c2me");
            c2meLoaded = loaded;
        }
        return loaded;
    }

    public static CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> defer(ChunkStatus status, Executor executor, ServerLevel world, ChunkGenerator chunkGenerator, StructureTemplateManager structureManager, ThreadedLevelLightEngine lightingProvider, Function<ChunkAccess, CompletableFuture<Either<ChunkAccess,ChunkHolder.ChunkLoadingFailure>>> fullChunkConverter, List<ChunkAccess> chunks) {
        if (DISABLED) {
            return null;
        }
        if (Services.PLATFORM.fastChunkLoading() && isC2meLoaded()) {
            // During shutdown no new waits on plate readiness are started.
            if (StreamPrefetcher.isServerStopping()) return null;

            if (status != ChunkStatus.CARVERS && status != ChunkStatus.FEATURES) {
                return null;
            }
        } else {
            return null;
        }
        if (!Services.PLATFORM.generateRivers()) return null;

        if (!world.dimension().equals(Level.OVERWORLD)) return null;

        // Uses the middle entry as the chunk whose status and position decide the deferral; with 9
        // chunks that is index 9 / 2 = 4.
        ChunkAccess centerChunk = chunks.get(chunks.size() / 2);

        // Already at or past this status, so there is nothing to delay.
        if (centerChunk.getPersistedStatus().isOrAfter(status)) return null;


        RiverEngine engine = StreamsWorldgen.engine(world);
        if (engine == null) return null;

        ChunkPos chunkPos = centerChunk.getPos();

        // Centre of the 16-block chunk: chunk x = 2 has min block x 32, so cx = 40.0.
        double cx = chunkPos.getMinBlockX() + 8.0;
        double cz = chunkPos.getMinBlockZ() + 8.0;

        // Plates already ready, so null lets generation proceed without an extra future.
        if (engine.platesReadyNear(cx, cz, PLATE_SEARCH_RADIUS)) return null;

        // The wait's result is ignored; generate then runs as an async continuation on the same
        // executor, and its result becomes this future's result.
        return engine.whenPlatesReadyNear(cx, cz, PLATE_SEARCH_RADIUS)
                .thenComposeAsync(ignored -> status.generate(executor, world, chunkGenerator, structureManager, lightingProvider, fullChunkConverter, chunks), executor);
    }
}
