/*
 * Targets FlowingFluid and, by name, the FFFluidUtils class of the Flowing Fluids mod, wrapping
 * each isSame call in the listed methods. Two call shapes are covered, Fluid.isSame and
 * FlowingFluid.isSame, because a call's descriptor follows the receiver's static type. All four
 * handlers route through pritavan$partner. With require = 0 a method that is absent is skipped
 * without error, and remap = false keeps the names as written. Priority 2000 sets where these
 * wraps apply relative to other mixins.
 */
package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import dev.pritavan.neoforge.fluid.StreamFluids;

/**
 * Compatibility with Flowing Fluids: its utilities and simulation never treat the stream fluids as the same
 * fluid as any other.
 */
@Mixin(value = FlowingFluid.class,
        targets = "traben.flowing_fluids.FFFluidUtils", priority = 2000)
public abstract class FlowingFluidsPartnerMixin {

    /**
     * Static because it injects into the utility methods, and Mixin requires the handler's
     * static-ness to match its target.
     */
    @WrapOperation(method = {
            "removeAmountFromFluidAtPosWithRemainder",
            "addAmountToFluidAtPosWithRemainder",
            "canFitIntoFluid",
            "placeConnectedFluidAmountAndPlaceActionAndNotify",
            "placeConnectedFluidAmountAndPlaceActionCanIgnoreStart",
            "collectConnectedFluidAmountAndRemoveAction",
            "displaceFluids",
            "playFlowSound"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z",
                    remap = false),
            require = 0, expect = 0, remap = false)
    private static boolean pritavan$notFFsWaterInUtils(Fluid fluid, Fluid other, Operation<Boolean> operation) {
        return pritavan$partner(fluid, other, operation);
    }

    /**
     * The same utility methods, but at calls whose receiver is typed FlowingFluid; these have a
     * different descriptor, so the wrap above does not catch them.
     */
    @WrapOperation(method = {
            "removeAmountFromFluidAtPosWithRemainder",
            "addAmountToFluidAtPosWithRemainder",
            "canFitIntoFluid",
            "placeConnectedFluidAmountAndPlaceActionAndNotify",
            "placeConnectedFluidAmountAndPlaceActionCanIgnoreStart",
            "collectConnectedFluidAmountAndRemoveAction",
            "displaceFluids",
            "playFlowSound"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FlowingFluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z",
                    remap = false),
            require = 0, expect = 0, remap = false)
    private static boolean pritavan$notFFsWaterInUtilsFlowing(FlowingFluid fluid, Fluid other, Operation<Boolean> operation) {
        return pritavan$partner(fluid, other, operation);
    }

    /**
     * The simulation methods are instance methods, so this handler and the one below are not
     * static.
     */
    @WrapOperation(method = {
            "randomTick",
            "flowing_fluids$checkAndFlowDown",
            "flowing_fluids$canSpreadToOptionallySameOrEmpty"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z",
                    remap = false),
            require = 0, expect = 0, remap = false)
    private boolean pritavan$notFFsWaterInSim(Fluid fluid, Fluid other, Operation<Boolean> operation) {
        return pritavan$partner(fluid, other, operation);
    }

    @WrapOperation(method = {
            "randomTick",
            "flowing_fluids$checkAndFlowDown",
            "flowing_fluids$canSpreadToOptionallySameOrEmpty"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FlowingFluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z",
                    remap = false),
            require = 0, expect = 0, remap = false)
    private boolean pritavan$notFFsWaterInSimFlowing(FlowingFluid fluid, Fluid other, Operation<Boolean> operation) {
        return pritavan$partner(fluid, other, operation);
    }

    private static boolean pritavan$partner(Fluid fluid, Fluid other, Operation<Boolean> operation) {
        // Comparison is by identity against both registered stream fluids, on either side. Even a
        // stream fluid compared with itself returns false here, and so does a stream source
        // against vanilla water.
        if (fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get()
                || other == StreamFluids.SOURCE.get() || other == StreamFluids.FLOWING.get()) {
            return false;
        }
        // Only pairs with no stream fluid reach the wrapped call, which may be the original or
        // another wrapper.
        return operation.call(fluid, other);
    }
}
