// Stand-in for Minecraft: BlendedNoise, the 3D terrain noise of old noise routers (the stand-in's is octave value
// noise scaled like vanilla's: xz/y scale and factor, smear).
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

public class BlendedNoise implements DensityFunction.SimpleFunction {
    private final NormalNoise noise;
    private final double xzScale, yScale, xzFactor, yFactor, smearScaleMultiplier;

    private BlendedNoise(RandomSource random, double xzScale, double yScale, double xzFactor, double yFactor, double smearScaleMultiplier) {
        this.noise = NormalNoise.create(random, -7, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);
        this.xzScale = xzScale;
        this.yScale = yScale;
        this.xzFactor = xzFactor;
        this.yFactor = yFactor;
        this.smearScaleMultiplier = smearScaleMultiplier;
    }

    public static BlendedNoise createUnseeded(double xzScale, double yScale, double xzFactor, double yFactor, double smearScaleMultiplier) {
        return new BlendedNoise(new XoroshiroRandomSource(0L), xzScale, yScale, xzFactor, yFactor, smearScaleMultiplier);
    }

    public BlendedNoise withNewRandom(RandomSource random) {
        return new BlendedNoise(random, xzScale, yScale, xzFactor, yFactor, smearScaleMultiplier);
    }

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        double x = context.blockX() * xzScale * 684.412 / xzFactor;
        double y = context.blockY() * yScale * 684.412 / (yFactor * smearScaleMultiplier);
        double z = context.blockZ() * xzScale * 684.412 / xzFactor;
        return noise.getValue(x / 128.0, y / 128.0, z / 128.0) / 2.0;
    }

    @Override public double minValue() { return -maxValue(); }
    @Override public double maxValue() { return noise.maxValue() / 2.0; }
    /**
     * Returns null in this stub, unlike vanilla, whose BlendedNoise returns its codec so the
     * function can be read from and written to data.
     */
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return null; }
}
