package dev.pritavan.worldgen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;

/**
 * Per-instance cache for `WorldGenLevel.getUncachedNoiseBiome(qx, qy, qz)` results.
 *
 * The biome at quart (qx, qy, qz) is identical for all blocks inside that quart, so each
 * quart is looked up only once per memo instance. Not thread-safe.
 */
public final class QuartBiomeMemo {
    private final Map<Long, Holder<Biome>> cache = new HashMap<>();

    public Holder<Biome> get(WorldGenLevel level, int x, int y, int z) {
        // Arithmetic shift floors, so blocks -4..-1 share quart -1 and blocks 0..3 share quart 0.
        int qx = x >> 2;
        int qy = y >> 2;
        int qz = z >> 2;
        // Pack into a single long: 24 bits each for qx/qz, qy in the bits from 48 up.
        long key = ((long) qy << 48) ^ (((long) (qx & 0xFFFFFF)) << 24) ^ (long) (qz & 0xFFFFFF);
        Holder<Biome> existing = cache.get(key);
        // A null from the lookup is stored but reads back as a miss, so it is fetched again on
        // each call.
        if (existing == null) {
            existing = level.getUncachedNoiseBiome(qx, qy, qz);
            cache.put(key, existing);
        }
        return existing;
    }
}
