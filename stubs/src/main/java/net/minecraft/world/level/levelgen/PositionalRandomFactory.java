// Stand-in for Minecraft: PositionalRandomFactory, randoms derived from a seed and a position or name.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class PositionalRandomFactory {
    private final long seed;
    private final boolean xoroshiro;

    public PositionalRandomFactory(long seed, boolean xoroshiro) {
        this.seed = seed;
        this.xoroshiro = xoroshiro;
    }

    private RandomSource of(long s) { return xoroshiro ? new XoroshiroRandomSource(s) : new LegacyRandomSource(s); }

    public RandomSource at(int x, int y, int z) { return of(Mth.getSeed(x, y, z) ^ seed); }
    public RandomSource at(BlockPos pos) { return at(pos.getX(), pos.getY(), pos.getZ()); }
    /**
     * Uses String.hashCode in both modes; Minecraft's xoroshiro factory hashes names with MD5
     * instead.
     */
    public RandomSource fromHashOf(String name) { return of(name.hashCode() ^ seed); }
    public RandomSource fromHashOf(Identifier id) { return fromHashOf(id.toString()); }
}
