package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.config.StreamsSettings;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.FeaturePlacer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips placing features from outside this mod where they would overlap planned streams or lakes,
 * when river generation is enabled.
 */
@Mixin(FeaturePlacer.class)
public abstract class ConfiguredFeatureMixin {

    /**
     * Wraps Feature.place within FeaturePlacer.place. A veto returns false without calling the
     * feature.
     */
    @WrapOperation(
        method = "place(Lnet/minecraft/world/level/levelgen/placement/PlacedFeature;"
               + "Lnet/minecraft/util/RandomSource;"
               + "Lnet/minecraft/core/BlockPos;Z)Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/feature/Feature;"
                   + "place("
                   + "Lnet/minecraft/world/level/WorldGenLevel;"
                   + "Lnet/minecraft/world/level/chunk/ChunkGenerator;"
                   + "Lnet/minecraft/util/RandomSource;"
                   + "Lnet/minecraft/core/BlockPos;"
                   + ")Z"
        )
    )
    private boolean pritavan$avoidStreams(
            Feature<?> feature,
            WorldGenLevel level, ChunkGenerator generator,
            RandomSource random, BlockPos pos,
            Operation<Boolean> original
    ) {
        if (pritavan$vetoed(feature, level, pos)) return false;
        return original.call(feature, level, generator, random, pos);
    }

    /**
     * Whether this placement is blocked: a wide feature over a planned river, or a position at or
     * above the bed inside a lake or channel reported by the engine's veto probe.
     */
    private static boolean pritavan$vetoed(Feature<?> feature,
                                                   WorldGenLevel level, BlockPos pos) {
        if (!StreamsSettings.generateRivers()) return false;
        // The mod's own features are never vetoed.
        if (feature.getClass().getName().startsWith("dev.pritavan")) return false;
        RiverEngine engine = StreamsWorldgen.engine(level);
        // Wide features are checked before the veto probe is read.
        if (StreamsWorldgen.wideFeatureBlocked(engine, feature, pos.getX(), pos.getZ())) return true;
        // The probe packs the lake surface Y in the high half and the channel Y in the low half;
        // Integer.MIN_VALUE means none.
        long probe = engine.vetoProbeAt(pos.getX(), pos.getZ());
        // The arithmetic shift keeps the sign of the high half.
        int lakeY = (int) (probe >> 32);
        // A lake vetoes from the ocean-floor heightmap up to lakeY inclusive. Above lakeY, the
        // channel check below still applies.
        if (lakeY != Integer.MIN_VALUE && pos.getY() <= lakeY) {
            int bedY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, pos.getX(), pos.getZ());
            return pos.getY() >= bedY;
        }
        // The cast keeps only the low 32 bits.
        int chanY = (int) probe;
        if (chanY != Integer.MIN_VALUE) {
            int bedY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, pos.getX(), pos.getZ());
            // Vetoed from min(bed, chanY - 1) upward with no upper limit. For example, bed 62 and
            // chanY 60 veto Y 59 and above.
            return pos.getY() >= Math.min(bedY, chanY - 1);
        }
        return false;
    }
}
