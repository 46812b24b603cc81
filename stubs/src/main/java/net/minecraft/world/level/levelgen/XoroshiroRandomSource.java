// Stand-in for Minecraft: XoroshiroRandomSource, a RandomSource over xoroshiro128++.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;

    public XoroshiroRandomSource(long seed) { setSeed(seed); }

    static long mix(long z) {
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return z ^ z >>> 31;
    }

    @Override public void setSeed(long seed) {
        long l = seed ^ 7640891576956012809L;
        lo = mix(l);
        hi = mix(l - 7046029254386353131L);
    }

    @Override public long nextLong() {
        long a = lo, b = hi;
        long result = Long.rotateLeft(a + b, 17) + a;
        b ^= a;
        lo = Long.rotateLeft(a, 49) ^ b ^ b << 21;
        hi = Long.rotateLeft(b, 28);
        return result;
    }

    /**
     * Forks from one nextLong; Minecraft's fork draws two for a 128-bit seed.
     */
    @Override public PositionalRandomFactory forkPositional() { return new PositionalRandomFactory(nextLong(), true); }
    @Override public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        // Takes floorMod of a 63-bit draw; Minecraft rejection-samples, so results differ.
        return (int) Math.floorMod(nextLong() >>> 1, (long) bound);
    }
    @Override public boolean nextBoolean() { return (nextLong() & 1L) != 0L; }
    @Override public float nextFloat() { return (nextLong() >>> 40) * 5.9604645E-8F; }
    @Override public double nextDouble() { return (nextLong() >>> 11) * 1.110223E-16F; }
}
