// Stand-in for Minecraft: ConstantFunction, a density function of one value.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record ConstantFunction(double value) implements DensityFunction {
    @Override public DensitySampler compile(RandomState randomState) { return new Sampler(value); }

    public record Sampler(double value) implements DensitySampler {
        @Override public double sampleValue(SamplerContext context, int x, int y, int z) { return value; }
    }
}
