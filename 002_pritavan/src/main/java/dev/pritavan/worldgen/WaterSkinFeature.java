/*
 * When river generation is enabled, this worldgen feature finds the chunk holding the placement
 * origin and passes its minimum block corner, plus the platform's all-water-banks setting, to
 * RiverCarverFeature.skinAllWater.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.platform.Services;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Worldgen pass that skins all water in the chunk containing the placement origin, when river generation is enabled.
 */
public class WaterSkinFeature extends Feature<NoneFeatureConfiguration> {
    public WaterSkinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Returning false here reports that nothing was placed.
        if (!Services.PLATFORM.generateRivers()) return false;
        // The arithmetic shift floors toward negative infinity, so x=37 gives chunk 2 (min x 32)
        // and x=-1 gives chunk -1 (min x -16).
        ChunkPos chunk = new ChunkPos(context.origin().getX() >> 4, context.origin().getZ() >> 4);
        RiverCarverFeature.skinAllWater(context.level(), chunk.getMinBlockX(), chunk.getMinBlockZ(), Services.PLATFORM.allWaterBanks());
        return true;
    }
}
