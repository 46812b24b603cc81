/*
 * Keeps the stream fluids apart from everything else in the Flowing Fluids simulation. It applies
 * to FlowingFluid and to a utility class named by string. Four wrappers each send an isSame call
 * to partner. partner answers false whenever either side is one of the two fluids held in
 * SourceGivenToAuthorizedOnly_005, and otherwise calls the wrapped check. Each @At lists both the
 * named and the intermediary descriptor with remapping off, so whichever naming the runtime uses
 * will match. Priority 2000 is above Mixin's default of 1000.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pritavan.proprietary.SourceGivenToAuthorizedOnly_005;

/**
 * Wraps Flowing Fluids' isSame checks, in both named and intermediary forms,
 * so that our stream fluids never count as the same fluid as anything there.
 */
@Mixin(value = FlowingFluid.class, targets = "traben.flowing_fluids.FFFluidUtils", priority = 2000)
public abstract class FlowingFluidsPartnerMixin {

    /**
     * The handler is static, as Mixin requires for static target methods; these names are the
     * utility class's fluid-amount and placement routines. Calls whose receiver is typed as Fluid
     * are matched here.
     */
    @WrapOperation(method = {
            "removeAmountFromFluidAtPosWithRemainder",
            "addAmountToFluidAtPosWithRemainder",
            "canFitIntoFluid",
            "placeConnectedFluidAmountAndPlaceActionAndNotify",
            "placeConnectedFluidAmountAndPlaceActionCanIgnoreStart",
            "collectConnectedFluidAmountAndRemoveAction",
            "displaceFluids",
            "playFlowSound"
        },
        at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z", remap = false),
            @At(value = "INVOKE", target = "Lnet/minecraft/class_3611;method_15780(Lnet/minecraft/class_3611;)Z", remap = false)
        }, remap = false, require = 0, expect = 0)
    private static boolean pritavan$notFFsWaterInUtils(Fluid self, Fluid other,
                                                               Operation<Boolean> original) {
        // Delegates so that all four wrappers share one identity rule.
        return pritavan$partner(self, other, original);
    }

    /**
     * The same methods again, but matching calls whose receiver is typed as FlowingFluid
     * (class_3609). That is a different invoke descriptor, so the Fluid-typed wrapper above would
     * not catch these calls.
     */
    @WrapOperation(method = {
            "removeAmountFromFluidAtPosWithRemainder",
            "addAmountToFluidAtPosWithRemainder",
            "canFitIntoFluid",
            "placeConnectedFluidAmountAndPlaceActionAndNotify",
            "placeConnectedFluidAmountAndPlaceActionCanIgnoreStart",
            "collectConnectedFluidAmountAndRemoveAction",
            "displaceFluids",
            "playFlowSound"
        },
        at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FlowingFluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z", remap = false),
            @At(value = "INVOKE", target = "Lnet/minecraft/class_3609;method_15780(Lnet/minecraft/class_3611;)Z", remap = false)
        }, remap = false, require = 0, expect = 0)
    private static boolean pritavan$notFFsWaterInUtilsFlowing(FlowingFluid self,
                                                                      Fluid other,
                                                                      Operation<Boolean> original) {
        return pritavan$partner(self, other, original);
    }

    /**
     * Instance handler for instance methods, covering randomTick, its intermediary name
     * method_15792, and two methods the partner mod adds to FlowingFluid.
     */
    @WrapOperation(method = {
            "randomTick",
            "method_15792",
            "flowing_fluids$checkAndFlowDown",
            "flowing_fluids$canSpreadToOptionallySameOrEmpty"
        },
        at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z", remap = false),
            @At(value = "INVOKE", target = "Lnet/minecraft/class_3611;method_15780(Lnet/minecraft/class_3611;)Z", remap = false)
        }, remap = false, require = 0, expect = 0)
    private boolean pritavan$notFFsWaterInSim(Fluid self, Fluid other,
                                                      Operation<Boolean> original) {
        return pritavan$partner(self, other, original);
    }

    /**
     * The FlowingFluid-receiver counterpart of the wrapper above, for the same four methods.
     */
    @WrapOperation(method = {
            "randomTick",
            "method_15792",
            "flowing_fluids$checkAndFlowDown",
            "flowing_fluids$canSpreadToOptionallySameOrEmpty"
        },
        at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FlowingFluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z", remap = false),
            @At(value = "INVOKE", target = "Lnet/minecraft/class_3609;method_15780(Lnet/minecraft/class_3611;)Z", remap = false)
        }, remap = false, require = 0, expect = 0)
    private boolean pritavan$notFFsWaterInSimFlowing(FlowingFluid self, Fluid other,
                                                             Operation<Boolean> original) {
        return pritavan$partner(self, other, original);
    }

    private static boolean pritavan$partner(Fluid self, Fluid other,
                                                    Operation<Boolean> original) {
        // Compares by identity on both sides. For example, water against proprietary1 returns
        // false without running the original isSame, and so does proprietary1 against water.
        if (self == SourceGivenToAuthorizedOnly_005.proprietary1
                || self == SourceGivenToAuthorizedOnly_005.seeAiNotice1
                || other == SourceGivenToAuthorizedOnly_005.proprietary1
                || other == SourceGivenToAuthorizedOnly_005.seeAiNotice1) {
            return false;
        }
        // Neither side is a stream fluid, so the partner mod's own result is kept.
        return original.call(self, other);
    }
}
