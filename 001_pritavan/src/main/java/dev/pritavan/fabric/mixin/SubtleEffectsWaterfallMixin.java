/*
 * Keeps waterfall effects away from positions where CascadeBridge.holdsTheirsOff returns true. It
 * does this in two ways: spawning is cancelled at the start of trySpawn, and the first fluid
 * lookup in evaluateWaterfall reads as empty. A RuntimeException from the bridge is swallowed, so
 * the effect then behaves as if this class were absent.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.compat.CascadeBridge;

/**
 * Keeps Subtle Effects' waterfall effects off streams.
 */
@org.spongepowered.asm.mixin.Mixin(targets = "einstein.subtle_effects.ticking.tickers.WaterfallTicker", remap = false)
public abstract class SubtleEffectsWaterfallMixin {
    // No waterfall spawns at stream positions; lookup failures are ignored.
    @org.spongepowered.asm.mixin.injection.Inject(method = "trySpawn", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$noWaterfallOnStreams(net.minecraft.world.level.Level level, net.minecraft.world.level.material.FluidState state, net.minecraft.core.BlockPos pos, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Cancelling at HEAD skips the whole spawn. If the bridge throws a RuntimeException, the
        // spawn goes ahead unchanged, but other Throwables still propagate.
        try { if (CascadeBridge.holdsTheirsOff(level, pos)) ci.cancel(); } catch (RuntimeException ignored) {}
    }

    // The first fluid lookup in evaluateWaterfall reads empty at stream positions.
    @com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(method = "evaluateWaterfall",
        at = {
            @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;", ordinal = 0, remap = false),
            @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_8316(Lnet/minecraft/class_2338;)Lnet/minecraft/class_3610;", ordinal = 0, remap = false)
        },
        require = 0, expect = 0, remap = false)
    private static net.minecraft.world.level.material.FluidState pritavan$noWaterfallKeptOnStreams(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                                                                  com.llamalad7.mixinextras.injector.wrapoperation.Operation<net.minecraft.world.level.material.FluidState> original) {
        // Ordinal 0 limits this to the first getFluidState call, so any later lookups in the
        // method still see the real fluid.
        try {
            // Returning the empty fluid's default state makes that position look dry to the
            // evaluation.
            if (CascadeBridge.holdsTheirsOff(level, pos)) return net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState();
        } catch (RuntimeException ignored) {}
        // This path is reached when the bridge returns false or throws.
        return original.call(level, pos);
    }
}
