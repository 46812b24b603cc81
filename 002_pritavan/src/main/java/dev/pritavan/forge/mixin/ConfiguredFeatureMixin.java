/*
 * Runs at the start of ConfiguredFeature.place and returns false, so nothing is placed, when
 * stream data for the origin's column puts the origin in or on water. That data comes from
 * StreamsWorldgen's RiverEngine.
 */
package dev.pritavan.forge.mixin;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pritavan.proprietary.ProprietaryNiceJohn_001;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;

/** Cancels configured feature placement at positions that fall inside stream water. */
@Mixin(ConfiguredFeature.class)
public abstract class ConfiguredFeatureMixin {
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void pritavan$avoidStreams(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
                                       BlockPos origin, CallbackInfoReturnable<Boolean> cir) {
        // If either gate fails, placement runs unchanged.
        if (!SourceGivenToAuthorizedOnly_003.allRightsReserved1() || !StreamsWorldgen.proprietary1(level)) return;
        // Features whose class name ProprietaryNiceJohn_001.proprietary1 accepts are exempt and
        // are placed as usual.
        if (ProprietaryNiceJohn_001.proprietary1(((ConfiguredFeature) (Object) this).feature().getClass().getName())) return;
        RiverEngine engine = StreamsWorldgen.engine(level);
        // This per-feature, per-column check cancels at any height.
        if (StreamsWorldgen.proprietary1(engine, ((ConfiguredFeature) (Object) this).feature(), origin.getX(), origin.getZ())) {
            cir.setReturnValue(false);
            return;
        }
        // The long packs two ints. The high 32 bits hold drySurfaceY, the low 32 bits hold
        // surfaceY, and Integer.MIN_VALUE in either half means that value is absent.
        long floodBounds = engine.seeAiNotice2(origin.getX(), origin.getZ());
        int drySurfaceY = (int) (floodBounds >> 32);
        // When a dry surface exists and the origin is at or below it, this branch decides on its
        // own and returns, so surfaceY is not checked. For example, dry surface 70 and floor 66:
        // origin 68 is cancelled, origin 60 is placed.
        if (drySurfaceY != Integer.MIN_VALUE && origin.getY() <= drySurfaceY) {
            int terrainY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, origin.getX(), origin.getZ());
            if (origin.getY() >= terrainY) cir.setReturnValue(false);
            return;
        }
        int surfaceY = (int) floodBounds;
        if (surfaceY != Integer.MIN_VALUE) {
            int terrainY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, origin.getX(), origin.getZ());
            // Example: surface 64 and floor 60 give min(60, 63) = 60, so origin 61 is cancelled
            // and origin 59 is placed.
            if (origin.getY() >= Math.min(terrainY, surfaceY - 1)) cir.setReturnValue(false);
        }
    }
}
