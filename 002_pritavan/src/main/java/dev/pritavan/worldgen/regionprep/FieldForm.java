package dev.pritavan.worldgen.regionprep;

import java.util.ArrayList;
import java.util.List;

/**
 * The world's final-density function as a plain tree ("field form"): built from the live density
 * functions by {@link FieldFormBuilder}, evaluated by {@link FormEval} and turned into a program
 * by {@link ProgramEmitter}. Noises are referenced by index into {@link #noises}.
 */
public final class FieldForm {
    public final Node root;
    public final List<NoiseState> noises;
    public final int minY;
    public final int maxY;
    public final int cellHeight;

    public FieldForm(Node root, List<NoiseState> noises, int minY, int maxY, int cellHeight) {
        this.root = root;
        this.noises = noises;
        this.minY = minY;
        this.maxY = maxY;
        this.cellHeight = cellHeight;
    }

    /** One node of the tree. */
    public sealed interface Node permits Const, YGradient, ZCoord, Bin, Map1, Clamp, RangeChoice, NoiseNode,
            ShiftNoise, ShiftedNoise, WeirdScaled, SplineNode, Blended, Cache2D, FlatCache, Interp,
            IntervalSelect, Extern {
    }

    public enum BinOp { ADD, MUL, MIN, MAX, DIV }

    public enum MapOp { ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, SQUEEZE, RECIPROCAL, SIGNUM, SIN }

    /** Rarity mappers of the weird scaled sampler: type 1 for tunnels, type 2 for caves. */
    public enum RarityKind { TYPE1, TYPE2 }

    public enum ShiftKind { SHIFT_A, SHIFT_B, SHIFT }

    public record Const(double v) implements Node { }

    /** Clamped linear map of world Y from [fromY, toY] onto [fromV, toV]. */
    public record YGradient(int fromY, int toY, double fromV, double toV) implements Node { }

    /** The world Z coordinate. */
    public record ZCoord() implements Node { }

    public record Bin(BinOp op, Node l, Node r) implements Node { }

    public record Map1(MapOp op, Node in) implements Node { }

    public record Clamp(Node in, double min, double max) implements Node { }

    public record RangeChoice(Node input, double minInclusive, double maxExclusive, Node whenInRange,
            Node whenOutOfRange) implements Node { }

    public record NoiseNode(int noiseIndex, double xzScale, double yScale) implements Node { }

    public record ShiftNoise(ShiftKind kind, int noiseIndex) implements Node { }

    public record ShiftedNoise(Node shiftX, Node shiftY, Node shiftZ, double xzScale, double yScale, int noiseIndex)
            implements Node { }

    public record WeirdScaled(Node input, int noiseIndex, RarityKind rarity) implements Node { }

    public record SplineNode(Spline spline) implements Node { }

    /** Old blended noise: indices of its three octave stacks and its scales. */
    public record Blended(int minLimit, int maxLimit, int main, double xzMultiplier, double yMultiplier,
            double xzFactor, double yFactor, double smearScaleMultiplier) implements Node { }

    public record Cache2D(Node argument) implements Node { }

    public record FlatCache(Node argument) implements Node { }

    public record Interp(Node argument) implements Node { }

    /** Picks {@code functions[i]}, i = the number of thresholds at or below the input. */
    public record IntervalSelect(Node input, double[] thresholds, Node[] functions) implements Node { }

    /** A live density function the tree cannot express, evaluated as it is. */
    public record Extern(Sampler sampler, String name) implements Node { }

    /** A density at a block position. */
    @FunctionalInterface
    public interface Sampler {
        double at(int x, int y, int z);
    }

    /** A cubic spline over {@code coordinate}: parallel arrays of points, values and slopes. */
    public record Spline(Node coordinate, float[] locations, SplineValue[] values, float[] derivatives) { }

    public sealed interface SplineValue permits SplineConst, SplineNested { }

    public record SplineConst(double v) implements SplineValue { }

    public record SplineNested(Spline spline) implements SplineValue { }

    /** The noises met while building, in index order, with their ids. */
    public static final class NoiseRegistry {
        public final List<NoiseState> states = new ArrayList<>();
        public final List<String> names = new ArrayList<>();
    }

    /**
     * A normal noise rebuilt from the seed: two octave stacks (the second sampled at a slightly
     * larger input scale) and the value factor. A state that is not {@code normal} is one octave
     * stack sampled as it is.
     */
    public static final class NoiseState {
        public final String name;
        public final boolean normal;
        public final PerlinState first;
        public final PerlinState second;
        public final double valueFactor;

        public NoiseState(String name, boolean normal, PerlinState first, PerlinState second, double valueFactor) {
            this.name = name;
            this.normal = normal;
            this.first = first;
            this.second = second;
            this.valueFactor = valueFactor;
        }
    }

    /**
     * An octave stack: per octave a 256-entry permutation (null for a silent octave), its offsets
     * and amplitude, and the input and value factors of the lowest octave.
     */
    public static final class PerlinState {
        public final double lowestFreqInputFactor;
        public final double lowestFreqValueFactor;
        public final double[] amplitudes;
        public final int[][] perm;
        public final double[] xo;
        public final double[] yo;
        public final double[] zo;

        public PerlinState(double lowestFreqInputFactor, double lowestFreqValueFactor, double[] amplitudes,
                int[][] perm, double[] xo, double[] yo, double[] zo) {
            this.lowestFreqInputFactor = lowestFreqInputFactor;
            this.lowestFreqValueFactor = lowestFreqValueFactor;
            this.amplitudes = amplitudes;
            this.perm = perm;
            this.xo = xo;
            this.yo = yo;
            this.zo = zo;
        }
    }
}
