// Stand-in for Minecraft: WorldgenRandom, the seeded random of decoration and features.
package net.minecraft.world.level.levelgen;

public class WorldgenRandom extends LegacyRandomSource {
    /**
     * Unlike Minecraft's, which wraps a given RandomSource, this is always legacy.
     */
    public WorldgenRandom(long seed) { super(seed); }

    public long setDecorationSeed(long levelSeed, int minBlockX, int minBlockZ) {
        setSeed(levelSeed);
        long a = nextLong() | 1L, b = nextLong() | 1L;
        long seed = minBlockX * a + minBlockZ * b ^ levelSeed;
        setSeed(seed);
        return seed;
    }

    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed + index + 10000L * step);
    }
}
