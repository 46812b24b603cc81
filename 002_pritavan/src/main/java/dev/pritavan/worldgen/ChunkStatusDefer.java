package dev.pritavan.worldgen;

import com.mojang.datafixers.util.Either;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.platform.Services;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_3193;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_3485;

/**
 * When fast chunk loading is on and C2ME is loaded, delays two chunk
 * generation steps for a chunk in the overworld until the river engine's
 * plates are ready near it. Returns null when no deferral applies.
 */
public final class ChunkStatusDefer {
    // When true, deferral is switched off. Set via -Dstreamsreflowing.nochunkdefer=true.
    private static final boolean DISABLED = Boolean.getBoolean("pritavan.nochunkdefer");

    /**
     * Null until first checked. Racing threads may both query the platform, but they store the
     * same answer.
     */
    private static volatile Boolean c2meLoaded;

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

    public static CompletableFuture<Either<class_2791, class_3193.class_3724>> defer(class_2806 status, Executor executor, class_3218 world, class_2794 chunkGenerator, class_3485 structureManager, class_3227 lightingProvider, Function<class_2791, CompletableFuture<Either<class_2791,class_3193.class_3724>>> fullChunkConverter, List<class_2791> chunks) {
        if (DISABLED) {
            return null;
        }
        if (Services.PLATFORM.fastChunkLoading() && isC2meLoaded()) {
            if (StreamPrefetcher.isServerStopping()) return null;

            if (status != class_2806.field_12801 && status != class_2806.field_12795) {
                return null;
            }
        } else {
            return null;
        }
        if (!Services.PLATFORM.generateRivers()) return null;

        if (!world.method_27983().equals(class_1937.field_25179)) return null;

        // The middle of the list is taken as the chunk being generated; 9 chunks gives index 4. An
        // empty list throws here.
        class_2791 centerChunk = chunks.get(chunks.size() / 2);

        // A chunk already at or past this status needs no wait.
        if (centerChunk.method_12009().method_12165(status)) return null;


        RiverEngine engine = StreamsWorldgen.engine(world);
        if (engine == null) return null;

        class_1923 chunkPos = centerChunk.method_12004();

        // Adding 8 to the chunk's start coordinate gives its middle; a start of 32 gives 40.0.
        double cx = chunkPos.method_8326() + 8.0;
        double cz = chunkPos.method_8328() + 8.0;

        // When the plates are ready, null lets the caller run the step at once without an extra
        // async hop.
        if (engine.platesReadyNear(cx, cz, PLATE_SEARCH_RADIUS)) return null;

        // The step runs on the given executor, not on whichever thread readied the plates.
        return engine.whenPlatesReadyNear(cx, cz, PLATE_SEARCH_RADIUS)
                .thenComposeAsync(ignored -> status.method_12154(executor, world, chunkGenerator, structureManager, lightingProvider, fullChunkConverter, chunks), executor);
    }
}
