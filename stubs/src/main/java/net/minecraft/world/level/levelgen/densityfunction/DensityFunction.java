// Stand-in for Minecraft: DensityFunction (26.x), a seed-independent description of a field over block
// positions; a RandomState compiles it into a DensitySampler.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.function.Function;
import net.minecraft.world.level.levelgen.RandomState;

public interface DensityFunction {
    /** The stand-in's compilation of this function against a world's seeded noises. */
    DensitySampler compile(RandomState randomState);

    /** Rewrites the children of this node with the rule; the stand-in's functions are leaves. */
    default DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    /** A named leaf function of the world's random state. */
    static DensityFunction of(String name, Function<RandomState, DensitySampler> compiler) {
        return new DensityFunction() {
            @Override public DensitySampler compile(RandomState randomState) { return compiler.apply(randomState); }
            @Override public String toString() { return "DensityFunction[" + name + "]"; }
        };
    }
}
