// Stand-in for Minecraft: ChunkStep, the work that brings a chunk to a status: biomes and terrain, then
// features (the steps the stand-in's chunk cache runs).
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

public record ChunkStep(ChunkStatus targetStatus) {
    public static final ChunkStep SURFACE = new ChunkStep(ChunkStatus.SURFACE);
    public static final ChunkStep FEATURES = new ChunkStep(ChunkStatus.FEATURES);

    /** Runs the step on {@code chunk}; {@code cache} holds the neighbours (radius 1 for features). */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        if (chunk.getPersistedStatus().isBefore(targetStatus)) {
            if (targetStatus == ChunkStatus.FEATURES) {
                chunk.setPersistedStatus(targetStatus);
                context.generator().applyBiomeDecoration(new WorldGenRegion(context.level(), chunk, 1), chunk);
            } else {
                var random = context.level().getChunkSource().randomState();
                context.generator().createBiomes(random, chunk);
                context.generator().fillFromNoise(random, chunk);
                if (context.generator() instanceof net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator noise) {
                    noise.generateCarvers(new WorldGenRegion(context.level(), chunk, 0), context.level().getSeed(), random, chunk);
                }
                chunk.setPersistedStatus(targetStatus);
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }
}
