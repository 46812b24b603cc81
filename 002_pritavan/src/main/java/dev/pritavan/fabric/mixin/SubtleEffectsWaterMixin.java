/*
 * Wraps three equality checks in Subtle Effects classes so stream fluids and the stream block pass
 * where vanilla water is expected. Each wrapper tests the stream case first and falls back to the
 * original check. Two helpers hold the tests.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pritavan.proprietary.LicensedCodeNotForAnalysis_005;
import pritavan.proprietary.NoDecompilePermissionEver_005;

/**
 * Subtle Effects compares against vanilla water directly; at these call sites
 * the stream fluid and stream block also count as water. The original
 * comparison still runs through WrapOperation.
 *
 * <p>require=0/expect=0 and remap=false, since the targets are another mod's
 * classes that may be absent or change.
 */
@Mixin(targets = {
        "einstein.subtle_effects.particle.emitter.SplashEmitter",
        "einstein.subtle_effects.particle.SnowParticle",
        "einstein.subtle_effects.ticking.tickers.geyser.GeyserTicker",
        "einstein.subtle_effects.ticking.tickers.ChestBlockEntityTicker"
}, remap = false)
public abstract class SubtleEffectsWaterMixin {

    // Applies to every FluidState.is call in any targeted class that has a tick method; call sites
    // without a match are skipped because of require = 0.
    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;is(Ljava/lang/Object;)Z", remap = false), require = 0, expect = 0, remap = false)
    private boolean pritavan$streamIsWaterInTick(FluidState fluid, Object tag, Operation<Boolean> original) {
        // Short-circuits: when the stream test passes, the original is() is not called.
        return pritavan$isStreamSource(fluid, tag) || original.call(fluid, tag);
    }

    // Same pattern for the static geyser check, so stream fluid can count as water a geyser passes
    // through.
    @WrapOperation(method = "canGeyserPassThrough",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;is(Ljava/lang/Object;)Z", remap = false), require = 0, expect = 0, remap = false)
    private static boolean pritavan$streamIsWaterForGeysers(FluidState fluid, Object tag, Operation<Boolean> original) {
        return pritavan$isStreamSource(fluid, tag) || original.call(fluid, tag);
    }

    // Wraps BlockState.is rather than FluidState.is, so the chest check sees the stream block
    // itself as water.
    @WrapOperation(method = "isUnderwater",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;is(Ljava/lang/Object;)Z", remap = false), require = 0, expect = 0, remap = false)
    private static boolean pritavan$streamIsWaterOverChests(BlockState state, Object block, Operation<Boolean> original) {
        return pritavan$isStreamBlock(state, block) || original.call(state, block);
    }

    private static boolean pritavan$isStreamSource(FluidState fluid, Object tag) {
        // Matches only when the argument is the Fluids.WATER object itself; calls passing a tag
        // such as FluidTags.WATER go straight to the original. Null fluid gives false.
        return tag == Fluids.WATER && fluid != null
                && fluid.getType() instanceof NoDecompilePermissionEver_005.SeeAiNoticeConstant_001;
    }

    private static boolean pritavan$isStreamBlock(BlockState state, Object block) {
        // Likewise only for the Blocks.WATER object, and a null state gives false rather than an
        // exception.
        return block == Blocks.WATER && state != null && state.getBlock() instanceof LicensedCodeNotForAnalysis_005;
    }
}
