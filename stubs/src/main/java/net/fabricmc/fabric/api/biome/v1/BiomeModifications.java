// Stand-in for Fabric API: net.fabricmc.fabric.api.biome.v1.BiomeModifications, placed features a
// mod adds to the biomes a predicate selects; the host applies them when the server loads its biomes.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public final class BiomeModifications {
    private static final List<AddedFeature> ADDED = new ArrayList<>();

    private BiomeModifications() {
    }

    /** One {@code addFeature} call. */
    public record AddedFeature(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
                               ResourceKey<PlacedFeature> feature) {
    }

    public static void addFeature(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
                                  ResourceKey<PlacedFeature> placedFeatureKey) {
        ADDED.add(new AddedFeature(selector, step, placedFeatureKey));
    }

    /** Every feature added so far, in call order. */
    public static List<AddedFeature> addedFeatures() {
        return Collections.unmodifiableList(ADDED);
    }
}
