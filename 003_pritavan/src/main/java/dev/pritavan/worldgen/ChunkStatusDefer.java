package dev.pritavan.worldgen;

import com.mojang.datafixers.util.Either;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.platform.Services;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A worker thread must not block waiting for river plates while C2ME holds the chunk status
 * map's lock over the whole request batch of a status: another worker that owns a needed
 * chunk and waits for its own future meets the lock and closes a cycle. Therefore, with C2ME
 * present, the two gated carving statuses of the overworld pipeline return a future that runs
 * the step once the nearby plates are ready instead of waiting inside it.
 */
public final class ChunkStatusDefer {
    private ChunkStatusDefer() {}

    /**
     * Read once at class load.
     */
    private static final boolean DISABLED = Boolean.getBoolean("pritavan.nochunkdefer");
    /** Cached result of the C2ME presence probe. */
    private static volatile Boolean c2meLoaded;

    private static boolean isC2meLoaded() {
        Boolean cached = c2meLoaded;
        if (cached == null) {
            cached = Services.PLATFORM.isModLoaded("c2me");
            c2meLoaded = cached;
        }
        return cached;
    }
    /** Radius around the chunk centre within which plates must be ready. */
    private static final double PLATE_SEARCH = 48.0;

    /**
     * Returns a future that runs the status step once the nearby plates are ready, or null
     * when the caller should run vanilla's step as usual.
     */
    public static CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> defer(
            ChunkStatus status, Executor executor, ServerLevel level, ChunkGenerator generator,
            StructureTemplateManager templates, ThreadedLevelLightEngine light,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> schedule,
            List<ChunkAccess> chunks) {
        if (DISABLED) return null;
        if (!Services.PLATFORM.fastChunkLoading()) return null;
        if (!isC2meLoaded()) return null;
        if (StreamPrefetcher.isServerStopping()) return null;
        // Only these two statuses are deferred. Every other status gets null and runs vanilla's
        // step.
        if (status != ChunkStatus.f_62320_ && status != ChunkStatus.f_62322_) return null;
        if (!Services.PLATFORM.generateRivers()) return null;
        if (!level.m_46472_().equals(Level.f_46428_)) return null;
        // The middle chunk stands for the whole batch. With 25 chunks this is index 12. chunks
        // must not be empty, or get throws.
        ChunkAccess median = chunks.get(chunks.size() / 2);
        // If the median chunk has already reached this status, there is nothing to wait for.
        if (median.m_6415_().m_62427_(status)) return null;
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) return null;
        ChunkPos pos = median.m_7697_();
        // Adding 8.0 moves to the chunk centre that PLATE_SEARCH is measured from.
        double bx = pos.m_45604_() + 8.0, bz = pos.m_45605_() + 8.0;
        // When the plates are already ready, returning null runs the step directly with no extra
        // hop.
        if (engine.platesReadyNear(bx, bz, PLATE_SEARCH)) return null;
        // thenComposeAsync runs the step on the given executor, not on whichever thread completed
        // the plate future.
        return engine.whenPlatesReadyNear(bx, bz, PLATE_SEARCH)
                .thenComposeAsync(ready -> status.m_280308_(
                        executor, level, generator, templates, light, schedule, chunks), executor);
    }
}
