/*
 * Wraps the vanilla call that applies carving masks while carvers generate, swapping its filter
 * for one that also rejects block columns flagged by the river engine. When allRightsReserved1
 * returns true, a RiverEngine is taken from the RandomState. Otherwise the original filter passes
 * through unchanged. The combined filter checks the original filter first, then a per-column cache
 * filled lazily from notForAnalysis1.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class WorldCarverMixin {

    @WrapOperation(method = "generateCarvers", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/NoiseBasedChunkGenerator;applyCarvingMask(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/chunk/CarvingMask;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/levelgen/material/rule/MaterialRule;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/levelgen/NoiseChunk;Ljava/util/function/Function;Lnet/minecraft/world/level/chunk/CarvingMask$Filter;)V"
    ))
    private void pritavan$skipRiverCorridor(NoiseBasedChunkGenerator generator, ChunkAccess chunkAccess, CarvingMask mask, RandomState randomState, MaterialRule materialRule, WorldGenerationContext context, NoiseChunk noiseChunk, Function<BlockPos, Holder<Biome>> biomeAccessor, CarvingMask.Filter filter, Operation<Void> operation) {
        // A null engine means no extra filtering, and the vanilla filter, itself possibly null, is
        // forwarded as is.
        RiverEngine riverEngine = SourceGivenToAuthorizedOnly_003.allRightsReserved1() ? StreamsWorldgen.proprietary1(randomState) : null;
        CarvingMask.Filter effectiveFilter = filter;
        if (riverEngine != null) {
            ChunkPos chunkPos = chunkAccess.getPos();
            // Per-column cache: 0=unknown, 1=carve, 2=skip
            byte[] riverCache = new byte[256];
            effectiveFilter = (x, y, z) -> {
                // A null original filter accepts every position; a rejection here returns before
                // the engine or cache is touched.
                if (filter != null && !filter.test(x, y, z)) return false;
                // Packs local x and z (each 0..15) into one index, so x=3, z=2 gives (2<<4)|3 =
                // 35; y is ignored, so each column is queried at most once.
                int localKey = (z << 4) | x;
                byte cached = riverCache[localKey];
                if (cached == 0) {
                    // Local coordinates become world block coordinates; a true result marks the
                    // column skipped.
                    cached = riverEngine.notForAnalysis1(chunkPos.getBlockX(x), chunkPos.getBlockZ(z)) ? (byte) 2 : (byte) 1;
                    riverCache[localKey] = cached;
                }
                return cached == 1;
            };
        }
        operation.call(generator, chunkAccess, mask, randomState, materialRule, context, noiseChunk, biomeAccessor, effectiveFilter);
    }
}
