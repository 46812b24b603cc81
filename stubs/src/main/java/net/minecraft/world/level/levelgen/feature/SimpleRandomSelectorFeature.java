// Stand-in for Minecraft: SimpleRandomSelectorFeature (its vanilla configurations are not modelled; places nothing).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class SimpleRandomSelectorFeature extends Feature<NoneFeatureConfiguration> {
    public SimpleRandomSelectorFeature() { super(NoneFeatureConfiguration.CODEC); }

    @Override public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) { return false; }
}
