// Stand-in for Minecraft: MultiNoiseBiomeSource, the biome nearest the sampled climate point.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    protected MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters) { this.parameters = parameters; }

    public static MultiNoiseBiomeSource createFromList(Climate.ParameterList<Holder<Biome>> parameters) {
        return new MultiNoiseBiomeSource(parameters);
    }

    /**
     * Builds a new mutable set on each call, while Minecraft's BiomeSource computes an immutable
     * set once and caches it.
     */
    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> all = new LinkedHashSet<>();
        for (Pair<Climate.ParameterPoint, Holder<Biome>> p : parameters.values()) all.add(p.getSecond());
        return all;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(quartX, quartY, quartZ));
    }

    public Holder<Biome> getNoiseBiome(Climate.TargetPoint target) { return parameters.findValue(target); }
}
