/*
 * When the platform's river setting is on, passes the chunk containing the placement origin, with
 * the platform's all-water-banks setting, to RiverCarverFeature.skinAllWater.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.platform.Services;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Skins all water in the chunk via {@link RiverCarverFeature#skinAllWater} when river generation
 * is enabled.
 */
public class WaterSkinFeature extends Feature<NoneFeatureConfiguration> {

    public WaterSkinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Returning false reports that nothing was placed, so the chunk is left untouched.
        if (!Services.PLATFORM.generateRivers()) return false;
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        RiverCarverFeature.skinAllWater(context.m_159774_(), chunk.m_45604_(), chunk.m_45605_(),
                Services.PLATFORM.allWaterBanks());
        // Reports placement whenever rivers are enabled, because no result comes back from
        // skinAllWater.
        return true;
    }
}
