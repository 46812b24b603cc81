package dev.pritavan.core.math;

/** Deterministic hashing for seeds, keys and lattice noise. */
public final class Hashing {
    private Hashing() {}

    /** 64-bit finaliser (SplitMix64): every input bit reaches every output bit, the high ones too. */
    public static long mix(long x) {
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }

    /** Uniform value in [0, 1) for a lattice point, a seed and a salt. */
    public static double unit(long seed, int cx, int cz, int salt) {
        long h = mix(seed ^ mix(((long) cx << 32) ^ (cz & 0xffffffffL) ^ ((long) salt * 0x9e3779b97f4a7c15L)));
        return (h >>> 11) * 0x1.0p-53;
    }
}
