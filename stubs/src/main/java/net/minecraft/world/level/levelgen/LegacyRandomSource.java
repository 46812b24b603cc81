// Stand-in for Minecraft: LegacyRandomSource, a RandomSource over a 48-bit linear congruential generator.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private final java.util.Random random;

    /**
     * Lacks Minecraft's check that throws when two threads draw from one instance at once.
     */
    public LegacyRandomSource(long seed) { random = new java.util.Random(seed); }

    @Override public PositionalRandomFactory forkPositional() { return new PositionalRandomFactory(nextLong(), false); }
    @Override public void setSeed(long seed) { random.setSeed(seed); }
    @Override public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        return random.nextInt(bound);
    }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
}
