/*
 * Makes stream fluid and stream blocks count as water in the targeted effect classes by wrapping
 * their equality checks. Each wrapper asks one of two static predicates first and returns true on
 * a match. Only when the predicate fails does it run the original check with the same arguments.
 * Setting require and expect to 0 lets a target that lacks a given method or call site load
 * without the injection failing.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.fabric.fluid.StreamFlowingFluid;
import dev.pritavan.fabric.fluid.StreamLiquidBlock;

/**
 * Lets Subtle Effects treat the stream fluid and stream blocks as water in
 * its splash, snow, geyser and chest checks. Both the named and the
 * intermediary forms of each call are targeted.
 */
@org.spongepowered.asm.mixin.Mixin(targets = {
    "einstein.subtle_effects.particle.emitter.SplashEmitter",
    "einstein.subtle_effects.particle.SnowParticle",
    "einstein.subtle_effects.ticking.tickers.geyser.GeyserTicker",
    "einstein.subtle_effects.ticking.tickers.ChestBlockEntityTicker"
}, remap = false)
public abstract class SubtleEffectsWaterMixin {
    // Fluid checks inside tick (method_3070 in intermediary).
    @WrapOperation(method = {"tick", "method_3070"},
        at = {
            @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;is(Lnet/minecraft/world/level/material/Fluid;)Z", remap = false),
            @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/class_3610;method_39360(Lnet/minecraft/class_3611;)Z", remap = false)
        },
        require = 0, expect = 0, remap = false)
    private boolean pritavan$streamIsWaterInTick(net.minecraft.world.level.material.FluidState fluidState, net.minecraft.world.level.material.Fluid fluid,
                                                         com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) {
        // Short-circuits: for a stream source state compared against Fluids.WATER this returns
        // true without calling the original. The same state compared against any other fluid makes
        // the predicate false, so the original result decides.
        return pritavan$isStreamSource(fluidState, fluid) || original.call(fluidState, fluid);
    }

    // Fluid check deciding whether a geyser can pass through.
    @WrapOperation(method = "canGeyserPassThrough",
        at = {
            @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;is(Lnet/minecraft/world/level/material/Fluid;)Z", remap = false),
            @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/class_3610;method_39360(Lnet/minecraft/class_3611;)Z", remap = false)
        },
        require = 0, expect = 0, remap = false)
    private static boolean pritavan$streamIsWaterForGeysers(net.minecraft.world.level.material.FluidState fluidState, net.minecraft.world.level.material.Fluid fluid,
                                                                    com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) {
        // The handler is static because the wrapped method is static, and Mixin requires a handler
        // to match its target. The logic is the same as the tick wrapper.
        return pritavan$isStreamSource(fluidState, fluid) || original.call(fluidState, fluid);
    }

    // Water block check in isUnderwater.
    @WrapOperation(method = "isUnderwater",
        at = {
            @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/world/level/block/Block;)Z", remap = false),
            @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/class_2680;method_27852(Lnet/minecraft/class_2248;)Z", remap = false)
        },
        require = 0, expect = 0, remap = false)
    private static boolean pritavan$streamIsWaterOverChests(net.minecraft.world.level.block.state.BlockState blockState, net.minecraft.world.level.block.Block block,
                                                                    com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) {
        // A stream block state tested against Blocks.WATER reads as water here. Any other pairing
        // is left to the original check.
        return pritavan$isStreamBlock(blockState, block) || original.call(blockState, block);
    }

    // The fluid parameter is typed Object because it is only compared by reference. Only the
    // Source subtype of StreamFlowingFluid counts, so any other stream fluid type goes on to the
    // original check.
    private static boolean pritavan$isStreamSource(net.minecraft.world.level.material.FluidState fluidState, Object fluid) {
        // The cheap reference test against WATER runs first, so checks against other fluids never
        // reach the null test or the type test.
        return fluid == net.minecraft.world.level.material.Fluids.WATER
            && fluidState != null
            && fluidState.getType() instanceof StreamFlowingFluid.Source;
    }

    // Mirrors the fluid predicate for blocks, matching on any block state whose block is a
    // StreamLiquidBlock.
    private static boolean pritavan$isStreamBlock(net.minecraft.world.level.block.state.BlockState blockState, Object block) {
        // A null block state yields false here, which hands the decision to the original check.
        return block == net.minecraft.world.level.block.Blocks.WATER
            && blockState != null
            && blockState.getBlock() instanceof StreamLiquidBlock;
    }
}
