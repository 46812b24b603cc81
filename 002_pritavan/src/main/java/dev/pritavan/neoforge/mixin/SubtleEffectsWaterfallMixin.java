package dev.pritavan.neoforge.mixin;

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

import dev.pritavan.compat.CascadeBridge;

/**
 * Keeps Subtle Effects' waterfall effect off stream positions, in two places of
 * {@code WaterfallTicker}: {@code trySpawn} is cancelled there, and the first
 * {@code getFluidState} lookup in {@code evaluateWaterfall} answers empty fluid for them.
 */
@Mixin(targets = "einstein.subtle_effects.ticking.tickers.WaterfallTicker", remap = false)
public abstract class SubtleEffectsWaterfallMixin {

    /**
     * Cancelling at HEAD skips the whole spawn on a stream position.
     */
    @Inject(method = "trySpawn", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$noWaterfallOnStreams(final Level level, final FluidState fluidState,
                                                       final BlockPos pos, final CallbackInfo ci) {
        try {
            // If the lookup throws a RuntimeException, the spawn goes ahead as normal.
            if (CascadeBridge.ours(level, pos)) ci.cancel();
        } catch (final RuntimeException ignored) {
            // let the spawn go ahead
        }
    }

    // On a stream position the first fluid lookup answers empty fluid instead of the real state.
    @WrapOperation(
        method = "evaluateWaterfall", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;", ordinal = 0, remap = false),
        require = 0, expect = 0, remap = false
    )
    private static FluidState pritavan$noWaterfallKeptOnStreams(final Level level, final BlockPos pos,
                                                                 final Operation<FluidState> original) {
        // ordinal = 0 limits this to the first getFluidState call; later lookups in
        // evaluateWaterfall see the real state.
        try {
            if (CascadeBridge.ours(level, pos)) {
                // The default state of Fluids.EMPTY stands in for whatever fluid is really there.
                return Fluids.EMPTY.defaultFluidState();
            }
        } catch (final RuntimeException ignored) {
            // fall through to the authentic lookup
        }
        // Reached for positions that are not streams, and after an exception in the stream check.
        return original.call(level, pos);
    }
}
