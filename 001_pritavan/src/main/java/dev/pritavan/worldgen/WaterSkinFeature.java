/*
 * When the platform enables river generation, re-skins all water for the whole chunk that holds
 * the feature origin, passing the platform's all-water-banks setting. It reports success whenever
 * it ran, whether or not it changed anything.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.compat.CompatFeature;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;
import dev.pritavan.worldgen.compat.NoneFeatureConfiguration;

import net.minecraft.world.level.ChunkPos;

public class WaterSkinFeature extends CompatFeature<NoneFeatureConfiguration> {

    public WaterSkinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!Services.PLATFORM.generateRivers()) return false;
        // The origin may lie anywhere in the chunk; the chunk's minimum block corner is what the
        // skinning call receives.
        ChunkPos chunk = new ChunkPos(context.origin().getX() >> 4, context.origin().getZ() >> 4);
        RiverCarverFeature.skinAllWater(context.level(), chunk.getMinBlockX(), chunk.getMinBlockZ(),
                Services.PLATFORM.allWaterBanks());
        return true;
    }
}
