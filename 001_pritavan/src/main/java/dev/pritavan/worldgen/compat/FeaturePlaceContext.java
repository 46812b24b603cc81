package dev.pritavan.worldgen.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Context passed to a feature when it is placed.
 *
 * @param level placement level
 * @param chunkGenerator current chunk generator
 * @param random placement random
 * @param origin feature origin
 * @param config feature configuration
 * @param <C> feature configuration type
 */
public record FeaturePlaceContext<C>(
    WorldGenLevel level,
    ChunkGenerator chunkGenerator,
    RandomSource random,
    BlockPos origin,
    C config
) {
}
