// Stand-in for Minecraft: NoiseChunk, the samplers and aquifer of one volume being generated.
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public class NoiseChunk implements AutoCloseable {
    private final RandomState randomState;
    private final Aquifer aquifer;
    private final Map<DensityFunction, DensitySampler.Bound> samplers = new HashMap<>() {
        @Override public DensitySampler.Bound get(Object key) {
            return computeIfAbsent((DensityFunction) key, f -> new DensitySampler.Bound(randomState.getSampler(f), SamplerContext.EMPTY_UNCACHED));
        }
    };

    /** {@code beardifier}: structure terrain adaptation, none in the stand-in (may be null). */
    public NoiseChunk(RandomState randomState, Object beardifier, NoiseGeneratorSettings settings, Aquifer.FluidPicker picker,
                      Blender blender, DensityVolume volume) {
        this.randomState = randomState;
        this.aquifer = Aquifer.createDisabled(picker);
    }

    public Aquifer aquifer() { return aquifer; }
    /** Samplers of this chunk, made on first use per function. */
    public Map<DensityFunction, DensitySampler.Bound> cachingSamplers() { return samplers; }

    @Override public void close() { samplers.clear(); }
}
