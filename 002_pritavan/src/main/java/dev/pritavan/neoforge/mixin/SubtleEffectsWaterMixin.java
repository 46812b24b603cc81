package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import dev.pritavan.neoforge.fluid.StreamLiquidBlock;
import dev.pritavan.neoforge.fluid.StreamFlowingFluid;

/**
 * Subtle Effects checks for water with {@code FluidState.is(...)} and {@code BlockState.is(...)}
 * in its splash emitter, snow particle, geyser ticker and chest ticker. These wraps make a check
 * against {@code Fluids.WATER} also accept our stream fluid, and a check against
 * {@code Blocks.WATER} also accept our stream block; every other check is passed through.
 *
 * <p>{@code require = 0, expect = 0}: without Subtle Effects the targets are absent and nothing is
 * applied.
 */
@Mixin(targets = {
    "einstein.subtle_effects.particle.emitter.SplashEmitter",
    "einstein.subtle_effects.particle.SnowParticle",
    "einstein.subtle_effects.ticking.tickers.geyser.GeyserTicker",
    "einstein.subtle_effects.ticking.tickers.ChestBlockEntityTicker"
}, remap = false)
public abstract class SubtleEffectsWaterMixin {

    // Wraps every FluidState.is call inside tick in each target class; a target without such a
    // call gets nothing.
    @WrapOperation(
        method = "tick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;is(Ljava/lang/Object;)Z", remap = false),
        require = 0, expect = 0, remap = false
    )
    private boolean pritavan$streamIsWaterInTick(final FluidState fluidState, final Object tag,
                                                         final Operation<Boolean> original) {
        // On a stream match the original check is not called; otherwise its answer decides, so
        // checks against anything but water are unchanged.
        return pritavan$isStreamSource(fluidState, tag) || original.call(fluidState, tag);
    }

    // The target method is static, so the handler must be static too.
    @WrapOperation(
        method = "canGeyserPassThrough",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;is(Ljava/lang/Object;)Z", remap = false),
        require = 0, expect = 0, remap = false
    )
    private static boolean pritavan$streamIsWaterForGeysers(final FluidState fluidState, final Object tag,
                                                             final Operation<Boolean> original) {
        return pritavan$isStreamSource(fluidState, tag) || original.call(fluidState, tag);
    }

    // Covers the block check inside isUnderwater, where the chest ticker tests for water.
    @WrapOperation(
        method = "isUnderwater",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;is(Ljava/lang/Object;)Z", remap = false),
        require = 0, expect = 0, remap = false
    )
    private static boolean pritavan$streamIsWaterOverChests(final BlockState blockState, final Object block,
                                                             final Operation<Boolean> original) {
        return pritavan$isStreamBlock(blockState, block) || original.call(blockState, block);
    }

    // Matches only when the argument is the very object Fluids.WATER, so tag checks pass through
    // untouched; a null fluid state never matches.
    private static boolean pritavan$isStreamSource(final FluidState fluidState, final Object tag) {
        return tag == Fluids.WATER
            && fluidState != null && fluidState.getType() instanceof StreamFlowingFluid.Source;
    }

    // Matches only when the argument is the very object Blocks.WATER; a null block state never
    // matches.
    private static boolean pritavan$isStreamBlock(final BlockState blockState, final Object tag) {
        return tag == Blocks.WATER
            && blockState != null && (Object) blockState.getBlock() instanceof StreamLiquidBlock;
    }
}
