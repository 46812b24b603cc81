/*
 * Makes every isSame comparison involving StreamFluids.SOURCE or StreamFluids.FLOWING answer false
 * inside listed Flowing Fluids utility and simulation methods. All other comparisons go to the
 * original call. Four wrappers cover each pairing of static or instance caller with a Fluid or
 * FlowingFluid call owner, and each lists the Mojang and intermediary descriptors. All four hand
 * off to one shared helper. With require and expect at zero, any absent method or call site is
 * simply skipped.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.fabric.fluid.StreamFluids;

import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes Flowing Fluids' isSame checks answer false whenever one side is a stream fluid, so its
 * simulation keeps stream fluids apart from other water. Targets are given both in Mojang and in
 * intermediary names.
 */
@Mixin(value = FlowingFluid.class, targets = {"traben.flowing_fluids.FFFluidUtils"}, priority = 2000)
public abstract class FlowingFluidsPartnerMixin {

    // A static handler, for the static methods in FFFluidUtils, catching calls compiled against
    // Fluid.isSame.
    @WrapOperation(method = {"removeAmountFromFluidAtPosWithRemainder", "addAmountToFluidAtPosWithRemainder",
            "canFitIntoFluid", "placeConnectedFluidAmountAndPlaceActionAndNotify",
            "placeConnectedFluidAmountAndPlaceActionCanIgnoreStart", "collectConnectedFluidAmountAndRemoveAction",
            "displaceFluids", "playFlowSound"},
            at = {
            @At(value = "INVOKE", remap = false,
                    target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z"),
            @At(value = "INVOKE", remap = false, target = "Lnet/minecraft/class_3611;method_15780(Lnet/minecraft/class_3611;)Z")},
            require = 0, expect = 0, remap = false)
    private static boolean pritavan$notFFsWaterInUtils(Fluid self, Fluid other, Operation<Boolean> original) {
        return pritavan$partner(self, other, original);
    }

    // The same methods again, for calls whose bytecode owner is FlowingFluid. A differently owned
    // call needs its own descriptor to match.
    @WrapOperation(method = {"removeAmountFromFluidAtPosWithRemainder", "addAmountToFluidAtPosWithRemainder",
            "canFitIntoFluid", "placeConnectedFluidAmountAndPlaceActionAndNotify",
            "placeConnectedFluidAmountAndPlaceActionCanIgnoreStart", "collectConnectedFluidAmountAndRemoveAction",
            "displaceFluids", "playFlowSound"},
            at = {
            @At(value = "INVOKE", remap = false,
                    target = "Lnet/minecraft/world/level/material/FlowingFluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z"),
            @At(value = "INVOKE", remap = false, target = "Lnet/minecraft/class_3609;method_15780(Lnet/minecraft/class_3611;)Z")},
            require = 0, expect = 0, remap = false)
    private static boolean pritavan$notFFsWaterInUtilsFlowing(FlowingFluid self, Fluid other,
            Operation<Boolean> original) {
        return pritavan$partner(self, other, original);
    }

    // An instance handler for the methods listed here, catching calls compiled against
    // Fluid.isSame.
    @WrapOperation(method = {"randomTick", "method_15792", "flowing_fluids$checkAndFlowDown",
            "flowing_fluids$canSpreadToOptionallySameOrEmpty"},
            at = {
            @At(value = "INVOKE", remap = false,
                    target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z"),
            @At(value = "INVOKE", remap = false, target = "Lnet/minecraft/class_3611;method_15780(Lnet/minecraft/class_3611;)Z")},
            require = 0, expect = 0, remap = false)
    private boolean pritavan$notFFsWaterInSim(Fluid self, Fluid other, Operation<Boolean> original) {
        return pritavan$partner(self, other, original);
    }

    // Instance counterpart for calls whose owner is FlowingFluid.
    @WrapOperation(method = {"randomTick", "method_15792", "flowing_fluids$checkAndFlowDown",
            "flowing_fluids$canSpreadToOptionallySameOrEmpty"},
            at = {
            @At(value = "INVOKE", remap = false,
                    target = "Lnet/minecraft/world/level/material/FlowingFluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z"),
            @At(value = "INVOKE", remap = false, target = "Lnet/minecraft/class_3609;method_15780(Lnet/minecraft/class_3611;)Z")},
            require = 0, expect = 0, remap = false)
    private boolean pritavan$notFFsWaterInSimFlowing(FlowingFluid self, Fluid other,
            Operation<Boolean> original) {
        return pritavan$partner(self, other, original);
    }

    private static boolean pritavan$partner(Fluid self, Fluid other, Operation<Boolean> original) {
        // Identity checks on either side. For example, isSame(water, StreamFluids.FLOWING) returns
        // false without calling through, while water against flowing water reaches the original.
        if (self == StreamFluids.SOURCE || self == StreamFluids.FLOWING
                || other == StreamFluids.SOURCE || other == StreamFluids.FLOWING) return false;
        // Calling through with unchanged arguments keeps any other wrappers on the same call in
        // the chain.
        return original.call(self, other);
    }
}
