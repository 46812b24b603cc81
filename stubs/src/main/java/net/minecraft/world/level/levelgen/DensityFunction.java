// Stand-in for Minecraft: DensityFunction, a scalar function of a block position.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Declares no fillArray, so values are computed one position at a time; Minecraft's interface also
 * fills whole arrays through a context provider.
 */
public interface DensityFunction {
    /** The codec of functions inside holders; the stand-in's functions are built in code and not encoded. */
    Codec<DensityFunction> HOLDER_HELPER_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DensityFunction input) {
            return DataResult.error(() -> "Density functions are not encoded by the stand-in: " + input);
        }
        @Override public <T> DataResult<DensityFunction> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Density functions are not decoded by the stand-in");
        }
    };

    double compute(FunctionContext context);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    interface SimpleFunction extends DensityFunction {
        @Override default DensityFunction mapAll(Visitor visitor) { return visitor.apply(this); }
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noise) { return noise; }
    }

    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {
        public NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData) { this(noiseData, null); }

        public double getValue(double x, double y, double z) { return noise == null ? 0.0 : noise.getValue(x, y, z); }

        public double maxValue() { return noise == null ? 2.0 : noise.maxValue(); }
    }
}
