// Stand-in for Minecraft: XoroshiroRandomSource, a RandomSource over xoroshiro128++.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;
    private double nextGaussian;
    private boolean haveGaussian;

    public XoroshiroRandomSource(long seed) { setSeed(seed); }

    public XoroshiroRandomSource(long lo, long hi) {
        this.lo = lo;
        this.hi = hi;
        if ((lo | hi) == 0L) {
            this.lo = -7046029254386353131L;
            this.hi = 7640891576956012809L;
        }
    }

    static long mix(long z) {
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return z ^ z >>> 31;
    }

    @Override public void setSeed(long seed) {
        long l = seed ^ 7640891576956012809L;
        lo = mix(l);
        hi = mix(l - 7046029254386353131L);
        haveGaussian = false;
    }

    @Override public long nextLong() {
        long a = lo, b = hi;
        long result = Long.rotateLeft(a + b, 17) + a;
        b ^= a;
        lo = Long.rotateLeft(a, 49) ^ b ^ b << 21;
        hi = Long.rotateLeft(b, 28);
        return result;
    }

    @Override public RandomSource fork() { return new XoroshiroRandomSource(nextLong(), nextLong()); }
    @Override public PositionalRandomFactory forkPositional() { return new PositionalRandomFactory(nextLong(), true); }
    @Override public int nextInt() { return (int) nextLong(); }
    @Override public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        return (int) Math.floorMod(nextLong() >>> 1, (long) bound);
    }
    @Override public boolean nextBoolean() { return (nextLong() & 1L) != 0L; }
    @Override public float nextFloat() { return (nextLong() >>> 40) * 5.9604645E-8F; }
    @Override public double nextDouble() { return (nextLong() >>> 11) * 1.110223E-16F; }
    @Override public double nextGaussian() {
        if (haveGaussian) {
            haveGaussian = false;
            return nextGaussian;
        }
        double v1, v2, s;
        do {
            v1 = 2.0 * nextDouble() - 1.0;
            v2 = 2.0 * nextDouble() - 1.0;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1.0 || s == 0.0);
        double m = Math.sqrt(-2.0 * Math.log(s) / s);
        nextGaussian = v2 * m;
        haveGaussian = true;
        return v1 * m;
    }
}
