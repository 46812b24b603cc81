package dev.pritavan.forge.mixin;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.forge.StreamsConfigForge;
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

/**
 * Refuses feature placement ({@code ConfiguredFeature.place}) that would land in a
 * generated river channel or lake.
 */
@Mixin(ConfiguredFeature.class)
public abstract class ConfiguredFeatureMixin {

    @Inject(
        method = "place",
        at = @At("HEAD"),
        cancellable = true
    )
    private void pritavan$avoidStreams(
            WorldGenLevel level, ChunkGenerator generator, RandomSource random,
            BlockPos pos, CallbackInfoReturnable<Boolean> cir) {

        // With river generation off, no placement is ever filtered.
        if (!StreamsConfigForge.generateRivers()) return;
        // Our own features are the mod generating the river; never filter them.
        if (((Object) ((ConfiguredFeature) (Object) this).feature()).getClass().getName()
                .startsWith("dev.pritavan")) return;

        RiverEngine engine = StreamsWorldgen.engine(level);

        // Wide features are judged by column alone, before any height checks. A false result
        // reports the placement as not done.
        if (StreamsWorldgen.wideFeatureBlocked(engine, ((ConfiguredFeature) (Object) this).feature(),
                pos.getX(), pos.getZ())) {
            cir.setReturnValue(false);
            return;
        }

        // High 32 bits: lake surface Y, low 32 bits: channel Y; Integer.MIN_VALUE when absent.
        long probe = engine.vetoProbeAt(pos.getX(), pos.getZ());
        // The high word carries the lake Y; the cast to int further down keeps only the low word
        // for the channel Y.
        int lakeY = (int) (probe >> 32);

        // Inside a lake: refuse anything from the lake floor up to its surface.
        if (lakeY != Integer.MIN_VALUE && pos.getY() <= lakeY) {
            // The worldgen ocean-floor heightmap gives the bed under any water, so spots below the
            // lake floor remain allowed.
            int bedY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, pos.getX(), pos.getZ());
            if (pos.getY() >= bedY) cir.setReturnValue(false);
            // Returns here even when allowed, so lake columns never reach the channel check.
            return;
        }

        // In a channel: refuse anything at or above the bed.
        int chanY = (int) probe;
        if (chanY != Integer.MIN_VALUE) {
            int bedY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, pos.getX(), pos.getZ());
            // The lower of bed and channel Y minus one is the limit; e.g. bed 60 and channel 63
            // give 60, while bed 65 and channel 63 give 62.
            if (pos.getY() >= Math.min(bedY, chanY - 1)) cir.setReturnValue(false);
        }
    }
}
