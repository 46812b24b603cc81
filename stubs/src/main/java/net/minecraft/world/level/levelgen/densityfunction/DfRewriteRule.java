// Stand-in for Minecraft: DfRewriteRule, a rewrite of density function nodes.
package net.minecraft.world.level.levelgen.densityfunction;

@FunctionalInterface
public interface DfRewriteRule {
    /** Leaves nodes as they are: the stand-in's functions hold no references to inline. */
    DfRewriteRule INLINE_REFERENCE = df -> df;

    DensityFunction rewrite(DensityFunction function);
}
