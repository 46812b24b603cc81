// Stand-in for Minecraft: SamplerContext, the evaluation context of a density sampler (caches, blending).
package net.minecraft.world.level.levelgen.densityfunction;

public final class SamplerContext {
    public static final SamplerContext EMPTY_UNCACHED = new SamplerContext();

    private SamplerContext() {}
}
