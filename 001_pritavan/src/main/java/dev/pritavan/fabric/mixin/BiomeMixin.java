package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.RainCount;
import dev.pritavan.fabric.PritaVanFabric;
import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.worldgen.StreamBiomeBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets stream fluid freeze like water, and for stamp biomes answers the rain and snow checks with
 * the land biome probed at the position.
 */
@Mixin(Biome.class)
public abstract class BiomeMixin {

    /**
     * Wraps the FluidState.is check inside shouldFreeze, so stream source and flowing blocks
     * freeze wherever water would.
     */
    @WrapOperation(method = "shouldFreeze(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;Z)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;is(Ljava/lang/Object;)Z"))
    private boolean pritavan$streamFreezesLikeWater(FluidState state, Object fluid,
                                                            Operation<Boolean> original) {
        // A null state is answered false without calling vanilla.
        if (state == null) return false;
        // Until the stream fluids are registered, defer to vanilla.
        if (!PritaVanFabric.streamFluidRegistered()) return original.call(state, fluid);
        Fluid type = state.getType();
        return type == StreamFluids.SOURCE || type == StreamFluids.FLOWING
                || original.call(state, fluid);
    }

    /** The land biome at the position when this biome is a stamp and the probe finds another biome, else null. */
    @Unique
    private static Biome pritavan$localLand(Object self, BlockPos pos) {
        // RainCount.climate is called for every query, stamp or not, before any early return.
        boolean stamp = StreamBiomeBridge.isStamp(self);
        // Counts the climate query, and below the probe time, for RainCount.
        RainCount.climate(stamp);
        if (!stamp) return null;
        StreamBiomeBridge.LandProbe probe = StreamBiomeBridge.landProbe;
        if (probe == null) return null;
        // The clock is only read when RainCount.ON, but RainCount.probe is called either way.
        long t0 = RainCount.ON ? System.nanoTime() : 0L;
        Holder<Biome> land = probe.at(pos.getX(), pos.getY(), pos.getZ());
        RainCount.probe(System.nanoTime() - t0);
        // Returning null when the probe yields this biome keeps the delegated call below from
        // re-entering the same biome without end.
        return (land == null || land.value() == (Object) self) ? null : land.value();
    }

    @Inject(method = "warmEnoughToRain(Lnet/minecraft/core/BlockPos;I)Z", at = @At("HEAD"), cancellable = true)
    private void pritavan$adaptiveWarmEnough(BlockPos pos, int seaLevel,
                                                     CallbackInfoReturnable<Boolean> cir) {
        Biome land = pritavan$localLand(this, pos);
        // A null land leaves the vanilla body to run.
        if (land != null) cir.setReturnValue(land.warmEnoughToRain(pos, seaLevel));
    }

    @Inject(method = "coldEnoughToSnow(Lnet/minecraft/core/BlockPos;I)Z", at = @At("HEAD"), cancellable = true)
    private void pritavan$adaptiveColdEnough(BlockPos pos, int seaLevel,
                                                     CallbackInfoReturnable<Boolean> cir) {
        Biome land = pritavan$localLand(this, pos);
        if (land != null) cir.setReturnValue(land.coldEnoughToSnow(pos, seaLevel));
    }

}
