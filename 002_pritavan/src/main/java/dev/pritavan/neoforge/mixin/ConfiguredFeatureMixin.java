package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.neoforge.StreamsConfigNeo;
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
 * Keeps decoration out of streams. The {@code Feature.place} call made by {@link FeaturePlacer}
 * is wrapped, and placement is skipped when the feature's origin is vetoed.
 */
@Mixin(FeaturePlacer.class)
public abstract class ConfiguredFeatureMixin {

    @WrapOperation(
            method = "place(Lnet/minecraft/world/level/levelgen/placement/PlacedFeature;"
                            + "Lnet/minecraft/util/RandomSource;"
                            + "Lnet/minecraft/core/BlockPos;"
                            + "Z)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/feature/Feature;place("
                            + "Lnet/minecraft/world/level/WorldGenLevel;"
                            + "Lnet/minecraft/world/level/chunk/ChunkGenerator;"
                            + "Lnet/minecraft/util/RandomSource;"
                            + "Lnet/minecraft/core/BlockPos;"
                            + ")Z"
            )
    )
    private boolean pritavan$avoidStreams(Feature<?> feature,
            WorldGenLevel level,
            ChunkGenerator chunkGenerator,
            RandomSource random,
            BlockPos origin,
            Operation<Boolean> original) {
        // Returning false reports the feature as not placed; the original is not called.
        if (pritavan$vetoed(feature, level, origin)) {
            return false;
        }
        return original.call(feature, level, chunkGenerator, random, origin);
    }

    /** Whether placing {@code feature} at {@code origin} should be skipped. */
    private static boolean pritavan$vetoed(Feature<?> feature,
            WorldGenLevel level,
            BlockPos origin) {
        // With river generation off, every feature is left untouched.
        if (!StreamsConfigNeo.generateRivers()) {
            return false;
        }
        // Exempted feature classes are never vetoed.
        if (feature.getClass().getName().startsWith("dev.pritavan")) {
            return false;
        }

        RiverEngine streams = StreamsWorldgen.engine(level);
        // A match from this check vetoes at once, whatever the height.
        if (StreamsWorldgen.wideFeatureBlocked(
                streams, feature, origin.getX(), origin.getZ())) {
            return true;
        }

        // Upper bound in the high 32 bits, lower bound in the low 32 bits; MIN_VALUE means none.
        long column = streams.vetoProbeAt(origin.getX(), origin.getZ());

        // The shift keeps the high half and the cast keeps the low half. Example: upper 70 and
        // lower 60 decode back to 70 and 60.
        int upper = (int) (column >> 32);
        // An origin above the upper bound falls through to the lower-bound check.
        if (upper != Integer.MIN_VALUE && origin.getY() <= upper) {
            // At or below the upper bound: veto at or above the ocean-floor surface.
            int surfaceY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG,
                    origin.getX(), origin.getZ());
            // Example: upper 70 and a floor surface of 62 veto y 65 but allow y 50.
            return origin.getY() >= surfaceY;
        }

        int lower = (int) column;
        if (lower != Integer.MIN_VALUE) {
            // Veto from the lower of the ocean-floor surface and one below the lower bound.
            int surfaceY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG,
                    origin.getX(), origin.getZ());
            // Example: lower 60 and surface 64 veto from y 59, because min(64, 59) is 59.
            return origin.getY() >= Math.min(surfaceY, lower - 1);
        }

        return false;
    }

}
