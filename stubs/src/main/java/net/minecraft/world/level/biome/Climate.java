// Stand-in for Minecraft: Climate, quantized climate parameters, target points and the climate sampler.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public final class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    private Climate() {}

    public static long quantizeCoord(float coord) { return (long) (coord * QUANTIZATION_FACTOR); }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
    }

    public record Parameter(long min, long max) {
        public static Parameter point(float v) { return span(v, v); }
        public static Parameter span(float min, float max) { return new Parameter(quantizeCoord(min), quantizeCoord(max)); }

        public long distance(long v) {
            long above = v - max, below = min - v;
            return above > 0 ? above : Math.max(below, 0);
        }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion,
                                 Parameter depth, Parameter weirdness, long offset) {
        long fitness(TargetPoint p) {
            return sq(temperature.distance(p.temperature())) + sq(humidity.distance(p.humidity()))
                    + sq(continentalness.distance(p.continentalness())) + sq(erosion.distance(p.erosion()))
                    + sq(depth.distance(p.depth())) + sq(weirdness.distance(p.weirdness())) + sq(offset);
        }

        private static long sq(long v) { return v * v; }
    }

    public static ParameterPoint parameters(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion,
                                            Parameter depth, Parameter weirdness, float offset) {
        return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, quantizeCoord(offset));
    }

    public static class ParameterList<T> {
        private final List<Pair<ParameterPoint, T>> values;

        public ParameterList(List<Pair<ParameterPoint, T>> values) { this.values = List.copyOf(values); }

        public List<Pair<ParameterPoint, T>> values() { return values; }

        /**
         * Scans every entry and keeps the first one with the lowest fitness, so an empty list
         * gives null here; Minecraft searches an R-tree instead, and its ParameterList throws when
         * built from no values.
         */
        public T findValue(TargetPoint target) {
            T best = null;
            long bestFit = Long.MAX_VALUE;
            for (Pair<ParameterPoint, T> p : values) {
                long fit = p.getFirst().fitness(target);
                if (fit < bestFit) {
                    bestFit = fit;
                    best = p.getSecond();
                }
            }
            return best;
        }
    }

    /** The six climate samplers; sample(...) reads them at a quart position. */
    public record Sampler(DensitySampler.Bound temperature, DensitySampler.Bound humidity, DensitySampler.Bound continentalness,
                          DensitySampler.Bound erosion, DensitySampler.Bound depth, DensitySampler.Bound weirdness) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            int x = quartX << 2, y = quartY << 2, z = quartZ << 2;
            return new TargetPoint(quantizeCoord((float) temperature.sampleValue(x, y, z)), quantizeCoord((float) humidity.sampleValue(x, y, z)),
                    quantizeCoord((float) continentalness.sampleValue(x, y, z)), quantizeCoord((float) erosion.sampleValue(x, y, z)),
                    quantizeCoord((float) depth.sampleValue(x, y, z)), quantizeCoord((float) weirdness.sampleValue(x, y, z)));
        }
    }
}
