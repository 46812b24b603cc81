package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pritavan.proprietary.SeeAiNoticeConstant_002;

/**
 * Keeps Subtle Effects' waterfall ticker off streams: spawning is cancelled at
 * stream positions, and the first fluid probe in evaluateWaterfall reads empty
 * fluid there.
 *
 * <p>require=0/expect=0 and remap=false, since the target is another mod's
 * class that may be absent or change.
 */
@Mixin(targets = "einstein.subtle_effects.ticking.tickers.WaterfallTicker", remap = false)
public abstract class SubtleEffectsWaterfallMixin {

    /**
     * Runs at HEAD, so no waterfall is spawned at stream positions. If the stream check throws,
     * spawning goes ahead.
     */
    @Inject(method = "trySpawn", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$noWaterfallOnStreams(
            Level level, FluidState state,
            BlockPos pos, CallbackInfo ci) {
        try {
            if (SeeAiNoticeConstant_002.proprietary1(level, pos)) ci.cancel();
        } catch (RuntimeException ignored) {
        }
    }

    // Both the named and the intermediary form of Level.getFluidState are
    // listed, so the probe is found in either environment.
    @WrapOperation(
            method = "evaluateWaterfall",
            at = {
                @At(value = "INVOKE", ordinal = 0, remap = false,
                    target = "Lnet/minecraft/world/level/Level;getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;"),
                @At(value = "INVOKE", ordinal = 0, remap = false,
                    target = "Lnet/minecraft/class_1937;method_8316(Lnet/minecraft/class_2338;)Lnet/minecraft/class_3610;")
            },
            require = 0, expect = 0, remap = false)
    private static FluidState pritavan$noWaterfallKeptOnStreams(
            Level level, BlockPos pos, Operation<FluidState> original) {
        // Only the first probe (ordinal 0) is replaced; later probes see the real fluid. If the
        // check throws, the real fluid is read.
        try {
            if (SeeAiNoticeConstant_002.proprietary1(level, pos)) {
                // The empty default state reads as no fluid, so the ticker finds no water to keep.
                return Fluids.EMPTY.defaultFluidState();
            }
        } catch (RuntimeException ignored) {
        }
        return original.call(level, pos);
    }
}
