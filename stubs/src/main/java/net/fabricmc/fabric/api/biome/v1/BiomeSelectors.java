// Stand-in for Fabric API: net.fabricmc.fabric.api.biome.v1.BiomeSelectors, common biome predicates.
package net.fabricmc.fabric.api.biome.v1;

import java.util.function.Predicate;

public final class BiomeSelectors {
    private BiomeSelectors() {
    }

    /** Biomes the overworld can generate. */
    public static Predicate<BiomeSelectionContext> foundInOverworld() {
        return BiomeSelectionContext::inOverworld;
    }
}
