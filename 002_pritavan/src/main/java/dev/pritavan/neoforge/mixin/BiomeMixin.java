/*
 * Adjusts vanilla Biome weather checks. Freezing treats the two stream fluids as water. The rain
 * and snow temperature checks defer to a different biome when a lookup reports one at that
 * position. The helper first asks StreamBiomeBridge whether this biome is live, records that
 * result and the lookup timing through RainCount, and returns the looked-up biome
 * only when it differs from the biome being asked.
 */
package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.worldgen.StreamBiomeBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.RainCount;

@Mixin(Biome.class)
public abstract class BiomeMixin {
    // Stream fluids freeze as if they were water.
    @WrapOperation(
            method = "shouldFreeze(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;Z)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;is(Ljava/lang/Object;)Z"))
    private boolean pritavan$streamFreezesLikeWater(FluidState state, Object water, Operation<Boolean> original) {
        // A null state does not match the vanilla water check in shouldFreeze.
        if (state == null) {
            return false;
        }
        Fluid fluid = state.getType();
        // Answering as water for the stream fluid makes the vanilla check pass, so stream surfaces
        // turn to ice wherever water would.
        if (fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get()) {
            return true;
        }
        // Every other fluid goes through the original is call, so any other wrappers in the
        // chain still run.
        return original.call(state, water);
    }

    // Local biome at pos when it differs from this one, otherwise null; the lookup is timed.
    @Unique
    private static net.minecraft.world.level.biome.Biome pritavan$localLand(Object self, BlockPos pos) {
        // The live result is recorded on every call, including calls that return early just below.
        boolean live = StreamBiomeBridge.isStamp(self);
        RainCount.climate(live);
        if (!live) return null;
        StreamBiomeBridge.LandProbe cat = StreamBiomeBridge.landProbe;
        if (cat == null) return null;
        // The clock is read for t0 only when the RainCount.ON flag is set.
        long t0 = RainCount.ON ? System.nanoTime() : 0L;
        var holder = cat.at(pos.getX(), pos.getY(), pos.getZ());
        RainCount.probe(System.nanoTime() - t0);
        // The comparison is by reference, so a lookup that finds this same biome falls back to the
        // vanilla check.
        if (holder == null || holder.value() == self) return null;
        return holder.value();
    }

    @Inject(method = "warmEnoughToRain(Lnet/minecraft/core/BlockPos;I)Z", at = @At("HEAD"), cancellable = true)
    private void pritavan$adaptiveWarmEnough(BlockPos pos, int seaLevel, CallbackInfoReturnable<Boolean> cir) {
        var local = pritavan$localLand(this, pos);
        // Setting the return value cancels the vanilla check and answers with the local biome's
        // result for the same position.
        if (local != null) cir.setReturnValue(local.warmEnoughToRain(pos, seaLevel));
    }

    @Inject(method = "coldEnoughToSnow(Lnet/minecraft/core/BlockPos;I)Z", at = @At("HEAD"), cancellable = true)
    private void pritavan$adaptiveColdEnough(BlockPos pos, int seaLevel, CallbackInfoReturnable<Boolean> cir) {
        var local = pritavan$localLand(this, pos);
        // Same pattern as the rain check: a differing local biome decides the snow check.
        if (local != null) cir.setReturnValue(local.coldEnoughToSnow(pos, seaLevel));
    }
}
