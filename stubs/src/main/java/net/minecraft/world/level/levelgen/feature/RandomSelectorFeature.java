// Stand-in for Minecraft: RandomSelectorFeature (its vanilla configurations are not modelled; places nothing).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class RandomSelectorFeature extends Feature<NoneFeatureConfiguration> {
    public RandomSelectorFeature() { super(NoneFeatureConfiguration.CODEC); }

    @Override public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) { return false; }
}
