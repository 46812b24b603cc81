// Stand-in for Minecraft: RandomSource, the game's seedable random interface.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    /**
     * Seeds from the clock, unlike Minecraft, which takes a unique seed from RandomSupport.
     */
    static RandomSource create() { return new LegacyRandomSource(System.nanoTime() ^ 0x5DEECE66DL); }

    static RandomSource create(long seed) { return new LegacyRandomSource(seed); }

    PositionalRandomFactory forkPositional();

    void setSeed(long seed);

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();
}
