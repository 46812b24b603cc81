// Stand-in for Minecraft: NormalNoise, octave value noise (smooth, in about [-1, 1]) from a random source.
package net.minecraft.world.level.levelgen.synth;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import net.minecraft.util.RandomSource;

public class NormalNoise {
    private final NoiseParameters parameters;
    private final long[] seeds;
    private final double maxValue;

    private NormalNoise(RandomSource random, NoiseParameters parameters) {
        this.parameters = parameters;
        this.seeds = new long[parameters.amplitudes().size()];
        double max = 0.0;
        for (int i = 0; i < seeds.length; i++) {
            seeds[i] = random.nextLong();
            max += Math.abs(parameters.amplitudes().getDouble(i)) * Math.pow(0.5, i);
        }
        this.maxValue = max;
    }

    public static NormalNoise create(RandomSource random, NoiseParameters parameters) { return new NormalNoise(random, parameters); }

    public static NormalNoise create(RandomSource random, int firstOctave, double... amplitudes) {
        return create(random, new NoiseParameters(firstOctave, new DoubleArrayList(amplitudes)));
    }

    public double maxValue() { return maxValue; }

    /**
     * Each octave here is one value-noise lattice keyed by its own seed, with weight halving and
     * frequency doubling from 2^firstOctave; vanilla NormalNoise instead adds two Perlin octave
     * sums and scales the result, the second sum taken at slightly shifted coordinates, so values
     * and maxValue differ from vanilla for the same parameters.
     */
    public double getValue(double x, double y, double z) {
        double total = 0.0;
        double freq = Math.pow(2.0, parameters.firstOctave());
        double amp = 1.0;
        for (int i = 0; i < seeds.length; i++) {
            double a = parameters.amplitudes().getDouble(i);
            if (a != 0.0) total += a * amp * valueNoise(seeds[i], x * freq, y * freq, z * freq);
            freq *= 2.0;
            amp *= 0.5;
        }
        return total;
    }

    private static double valueNoise(long seed, double x, double y, double z) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
        double c00 = lerp(fx, lattice(seed, x0, y0, z0), lattice(seed, x0 + 1, y0, z0));
        double c10 = lerp(fx, lattice(seed, x0, y0 + 1, z0), lattice(seed, x0 + 1, y0 + 1, z0));
        double c01 = lerp(fx, lattice(seed, x0, y0, z0 + 1), lattice(seed, x0 + 1, y0, z0 + 1));
        double c11 = lerp(fx, lattice(seed, x0, y0 + 1, z0 + 1), lattice(seed, x0 + 1, y0 + 1, z0 + 1));
        return lerp(fz, lerp(fy, c00, c10), lerp(fy, c01, c11));
    }

    private static double smooth(double t) { return t * t * (3.0 - 2.0 * t); }

    private static double lerp(double t, double a, double b) { return a + t * (b - a); }

    private static double lattice(long seed, int x, int y, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
    }

    public record NoiseParameters(int firstOctave, DoubleList amplitudes) {
        public NoiseParameters(int firstOctave, double first, double... rest) { this(firstOctave, of(first, rest)); }

        private static DoubleList of(double first, double... rest) {
            DoubleArrayList list = new DoubleArrayList();
            list.add(first);
            list.addElements(list.size(), rest);
            return list;
        }
    }
}
