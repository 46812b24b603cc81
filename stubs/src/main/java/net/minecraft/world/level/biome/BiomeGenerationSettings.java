// Stand-in for Minecraft: BiomeGenerationSettings, a biome's placed features per generation step.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    private final List<List<Holder<PlacedFeature>>> steps = new ArrayList<>();

    public BiomeGenerationSettings() {
        for (int i = 0; i < GenerationStep.Decoration.values().length; i++) steps.add(new ArrayList<>());
    }

    /** One holder set per generation step, in GenerationStep.Decoration order. */
    public synchronized List<HolderSet<PlacedFeature>> features() {
        List<HolderSet<PlacedFeature>> out = new ArrayList<>();
        for (List<Holder<PlacedFeature>> step : steps) out.add(HolderSet.direct(step));
        return out;
    }

    public synchronized boolean hasFeature(PlacedFeature feature) {
        return steps.stream().flatMap(List::stream).anyMatch(h -> h.value() == feature);
    }

    /** Adds a placed feature at the end of a step (what biome modifications do). */
    public synchronized void addFeature(GenerationStep.Decoration step, Holder<PlacedFeature> feature) {
        List<Holder<PlacedFeature>> list = steps.get(step.ordinal());
        if (!list.contains(feature)) list.add(feature);
    }
}
