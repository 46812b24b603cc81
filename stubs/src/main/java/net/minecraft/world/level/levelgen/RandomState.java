// Stand-in for Minecraft: RandomState, the seeded noises of a world. The stand-in's terrain height function and
// climate live here; density functions compile against it.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Registry;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    /** Continentalness below this is ocean; the height function and the biome parameters share it. */
    public static final double OCEAN_EDGE = -0.19;
    /** Ridge values within this distance of zero carve a river valley. */
    public static final double RIVER_WIDTH = 0.08;
    private static final double LAND_BIAS = 0.3;

    private final NoiseGeneratorSettings settings;
    private final PositionalRandomFactory random;
    private final NormalNoise continents, erosion, ridges, temperature, vegetation, detail;

    private RandomState(long seed, NoiseGeneratorSettings settings) {
        this.settings = settings;
        this.random = new XoroshiroRandomSource(seed).forkPositional();
        continents = noise("continentalness", -10, 1.0, 1.0, 1.0);
        erosion = noise("erosion", -9, 1.0, 1.0);
        ridges = noise("ridge", -8, 1.0, 1.0);
        temperature = noise("temperature", -10, 1.0, 1.0);
        vegetation = noise("vegetation", -9, 1.0, 1.0);
        detail = noise("detail", -6, 1.0, 1.0);
    }

    public static RandomState create(Registry<NormalNoise.NoiseParameters> noises, long seed, NoiseGeneratorSettings settings) {
        return new RandomState(seed, settings);
    }

    /** The stand-in's own entry: the random state of a world seed with the stand-in's overworld router. */
    public static RandomState create(long seed) { return new RandomState(seed, null); }

    private NormalNoise noise(String name, int firstOctave, double... amplitudes) {
        return NormalNoise.create(random.fromHashOf("minecraft:" + name), firstOctave, amplitudes);
    }

    private static double norm(NormalNoise noise, double x, double z) {
        return Mth.clamp(noise.getValue(x, 0.0, z) / (noise.maxValue() * 0.45), -1.0, 1.0);
    }

    /** Continentalness, biased toward land. */
    public double continentalness(int x, int z) { return Mth.clamp(norm(continents, x, z) + LAND_BIAS, -1.0, 1.0); }
    public double erosion(int x, int z) { return norm(erosion, x, z); }
    public double ridges(int x, int z) { return norm(ridges, x, z); }
    public double temperature(int x, int z) { return norm(temperature, x, z); }
    public double vegetation(int x, int z) { return norm(vegetation, x, z); }

    private record Cached(long key, int height) {}

    private final Cached[] heights = new Cached[8192];

    /** The stand-in's height function: y of the top solid block of the column at (x, z). */
    public int surfaceHeight(int x, int z) {
        long key = (long) x << 32 | (z & 0xFFFFFFFFL);
        int slot = (int) ((x * 31L + z) & (heights.length - 1));
        Cached c = heights[slot];
        if (c != null && c.key == key) return c.height;
        int h = computeSurfaceHeight(x, z);
        heights[slot] = new Cached(key, h);
        return h;
    }

    private int computeSurfaceHeight(int x, int z) {
        double c = continentalness(x, z);
        double base;
        if (c < OCEAN_EDGE) {
            base = Math.max(24.0, 63.0 + (c - OCEAN_EDGE) * 55.0);
        } else {
            double hills = (1.0 - (erosion(x, z) + 1.0) / 2.0) * 28.0 * norm(detail, x, z);
            base = 64.0 + (c - OCEAN_EDGE) * 55.0 + Math.max(hills, -(c - OCEAN_EDGE) * 40.0);
            double r = Math.abs(ridges(x, z));
            if (r < RIVER_WIDTH) {
                double bed = 57.0;
                if (base > bed) base = Mth.lerp(Mth.smoothstep(r / RIVER_WIDTH), bed, base);
            }
        }
        return Mth.floor(base);
    }

    public NoiseRouter router() { return settings != null ? settings.noiseRouter() : NoiseRouter.overworld(); }

    /** The climate sampler of this state, without caches. */
    public Climate.Sampler sampler() { return createClimateSampler(SamplerContext.EMPTY_UNCACHED); }

    public DensitySampler getSampler(DensityFunction function) { return function.compile(this); }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        NoiseRouter r = router();
        return new Climate.Sampler(bound(r.temperature(), context), bound(r.vegetation(), context), bound(r.continents(), context),
                bound(r.erosion(), context), bound(r.depth(), context), bound(r.ridges(), context));
    }

    private DensitySampler.Bound bound(DensityFunction f, SamplerContext context) { return new DensitySampler.Bound(getSampler(f), context); }
}
