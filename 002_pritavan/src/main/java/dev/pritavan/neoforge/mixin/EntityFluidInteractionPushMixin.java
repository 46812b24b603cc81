package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.pritavan.neoforge.FluidPushExempt;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityFluidInteraction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Applies the exemption from {@link EntityFlowMixin} where the current is applied to an entity:
 * the {@code isPushedByFluid} check inside {@code EntityFluidInteraction.applyCurrentTo}.
 */
@Mixin(EntityFluidInteraction.class)
public abstract class EntityFluidInteractionPushMixin {

    /**
     * Both applyCurrentTo overloads are wrapped, so the exemption holds whichever one runs. This
     * can only turn a push off.
     */
    @ModifyExpressionValue(
            method = {"applyCurrentTo(Lnet/minecraft/world/entity/Entity;)V",
                    "applyCurrentTo(Lnet/neoforged/neoforge/fluids/FluidType;Lnet/minecraft/world/entity/Entity;D)V"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;isPushedByFluid(Lnet/neoforged/neoforge/fluids/FluidType;)Z"),
            require = 0, expect = 0)
    private boolean pritavan$waterMobsIgnoreFlowAtPushSite(boolean pushed, @Local(argsOnly = true) Entity entity) {
        // The cast works for every Entity because EntityFlowMixin adds FluidPushExempt to
        // Entity.
        return pushed
                && !((FluidPushExempt) entity).pritavan$fluidPushExempt();
    }
}
