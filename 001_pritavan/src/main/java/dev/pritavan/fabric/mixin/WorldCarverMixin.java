/*
 * Intercepts the applyCarvingMask call inside generateCarvers and swaps in a filter that asks the
 * vanilla filter first and then a per-chunk corridor memo. The active RiverEngine is asked about a
 * column only on first use, and its answer is reused for every y in that column. When river
 * generation is off or no engine is active, the original filter is passed through unchanged.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.config.StreamsSettings;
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

/**
 * Keeps carvers out of river corridors: the carving mask filter passed to {@code applyCarvingMask} additionally
 * rejects every column the active {@link RiverEngine} reports as corridor.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class WorldCarverMixin {

    @WrapOperation(method = "generateCarvers", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseBasedChunkGenerator;applyCarvingMask(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/chunk/CarvingMask;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/levelgen/material/rule/MaterialRule;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/levelgen/NoiseChunk;Ljava/util/function/Function;Lnet/minecraft/world/level/chunk/CarvingMask$Filter;)V"))
    private void pritavan$skipRiverCorridor(NoiseBasedChunkGenerator self, ChunkAccess chunk, CarvingMask mask,
                                                    RandomState randomState, MaterialRule materialRule,
                                                    WorldGenerationContext context, NoiseChunk noiseChunk,
                                                    Function<BlockPos, Holder<Biome>> biomeGetter,
                                                    CarvingMask.Filter filter, Operation<Void> original) {
        // A null source means no gating, and the vanilla filter, possibly null, goes through as it
        // came.
        RiverEngine source = StreamsSettings.generateRivers() ? StreamsWorldgen.active() : null;
        CarvingMask.Filter gated = filter;
        if (source != null) {
            ChunkPos cp = chunk.getPos();
            // Lazy per-column memo: 0 = not asked yet, 1 = outside a corridor, 2 = inside one.
            byte[] corridor = new byte[256];
            gated = (x, y, z) -> {
                // A column the vanilla filter rejects is never looked up in the engine.
                if (filter != null && !filter.test(x, y, z)) return false;
                // x and z are chunk-local 0 to 15, so z<<4|x maps each column to 0 to 255; for
                // example x=3, z=2 gives 35.
                int i = z << 4 | x;
                byte c = corridor[i];
                if (c == 0) {
                    // Local coordinates become world block coordinates: in chunk x 2, local x 3
                    // gives block x 35.
                    c = source.inCorridor(cp.getBlockX(x), cp.getBlockZ(z)) ? (byte) 2 : (byte) 1;
                    corridor[i] = c;
                }
                // Only columns known to lie outside a corridor may be carved.
                return c == 1;
            };
        }
        original.call(self, chunk, mask, randomState, materialRule, context, noiseChunk, biomeGetter, gated);
    }
}
