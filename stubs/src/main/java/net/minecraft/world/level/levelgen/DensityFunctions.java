// Stand-in for Minecraft: DensityFunctions, the few density functions the stand-in builds.
package net.minecraft.world.level.levelgen;

import java.util.function.ToDoubleFunction;
import net.minecraft.util.KeyDispatchDataCodec;

public final class DensityFunctions {
    private DensityFunctions() {}

    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return of("add", ctx -> a.compute(ctx) + b.compute(ctx), a.minValue() + b.minValue(), a.maxValue() + b.maxValue());
    }

    /** A named function of the context, with its value bounds. */
    public static DensityFunction of(String name, ToDoubleFunction<DensityFunction.FunctionContext> f, double min, double max) {
        return new Computed(name, f, min, max);
    }

    private record Computed(String name, ToDoubleFunction<DensityFunction.FunctionContext> f, double minValue, double maxValue)
            implements DensityFunction.SimpleFunction {
        @Override public double compute(DensityFunction.FunctionContext context) { return f.applyAsDouble(context); }
        /**
         * Returns null, whereas each Minecraft density function returns its codec, so nothing
         * built here can be serialized through codec().
         */
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return null; }
    }

    /** A reference to a registered density function. */
    public record HolderHolder(net.minecraft.core.Holder<DensityFunction> function) implements DensityFunction {
        @Override public double compute(DensityFunction.FunctionContext context) { return function.value().compute(context); }
        @Override public DensityFunction mapAll(DensityFunction.Visitor visitor) { return visitor.apply(new HolderHolder(net.minecraft.core.Holder.direct(function.value().mapAll(visitor)))); }
        @Override public double minValue() { return function.isBound() ? function.value().minValue() : Double.NEGATIVE_INFINITY; }
        @Override public double maxValue() { return function.isBound() ? function.value().maxValue() : Double.POSITIVE_INFINITY; }
        /**
         * Also null here, unlike Minecraft, where a holder reference has its own codec.
         */
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return null; }
    }
}
