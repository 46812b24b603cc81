package dev.pritavan.worldgen.compat;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;

/**
 * Thin wrappers over worldgen calls: noise-biome resolution, climate sampling, the noise router
 * and density sampling.
 */
public final class WorldgenCompat {
    private WorldgenCompat() {}

    /** {@code BiomeResolver.getNoiseBiome}. */
    public static Holder<Biome> noiseBiome(BiomeSource source, int x, int y, int z, Climate.Sampler climate) {
        // Builds a new resolver on every call.
        return source.createResolver(climate).getNoiseBiome(x, y, z);
    }

    /** {@code RandomState.createClimateSampler}. */
    public static Climate.Sampler climate(RandomState randomState) {
        return randomState.createClimateSampler(SamplerContext.EMPTY_UNCACHED);
    }

    /** {@code ((NoiseBasedChunkGenerator) gen).generatorSettings().value().noiseRouter()}, or null when the generator has no noise router. */
    public static NoiseRouter router(ChunkGenerator generator) {
        return generator instanceof NoiseBasedChunkGenerator ngen
                ? ngen.generatorSettings().value().noiseRouter()
                : null;
    }

    /** {@code {xzSize, ySize}} of the unwrapped {@code final_density} interpolated node; {@code {4, 8}} when undiscoverable. */
    public static int[] cellSize(ChunkGenerator generator) {
        NoiseRouter router = router(generator);
        // Returned unchanged when there is no router, no interpolated node is reached, or the walk
        // throws.
        int[] sizes = {4, 8};
        if (router == null) return sizes;
        // One-element arrays let the lambda write results and call itself through rewrite[0].
        boolean[] found = {false};
        Set<DensityFunction> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        DfRewriteRule[] rewrite = new DfRewriteRule[1];
        rewrite[0] = df -> {
            // The identity set visits each shared node once. found ends the walk after the first
            // interpolated node in depth-first order.
            if (found[0] || !seen.add(df)) return df;
            // The type test is made on the INLINE_REFERENCE rewrite of the node, not on the node
            // itself.
            DensityFunction unwrapped = DfRewriteRule.INLINE_REFERENCE.rewrite(df);
            if (unwrapped instanceof InterpolatedFunction i) {
                // Keeps both sizes at least 1, even if the node reports 0.
                sizes[0] = Math.max(1, i.cellSizeXz());
                sizes[1] = Math.max(1, i.cellSizeY());
                found[0] = true;
                return df;
            }
            unwrapped.rewriteChildren(rewrite[0]);
            return df;
        };
        try {
            // Only the walk matters; the rewritten result is discarded.
            rewrite[0].rewrite(router.finalDensity());
        } catch (Throwable ignored) {
        }
        return sizes;
    }

    /** A density field sampled at block positions. */
    public interface PointField {
        double at(int x, int y, int z);
    }

    /** Compile {@code df} into a point field under the given seeded {@code RandomState}. */
    public static PointField points(RandomState randomState, DensityFunction df) {
        // The sampler is built once here, so keep and reuse the returned field rather than calling
        // points per sample.
        DensitySampler sampler = randomState.getSampler(df);
        return (x, y, z) -> sampler.sampleValue(SamplerContext.EMPTY_UNCACHED, x, y, z);
    }
}
