package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Scales the fluid current that is applied to an entity by the stream's speed and strength. */
@Mixin(targets = "net.minecraft.world.entity.EntityFluidInteraction$CurrentAccumulator")
public abstract class EntityFluidInteractionFlowMixin {

    /** Multiplies the push strength by the entity's current factor while it is in water. */
    @ModifyVariable(method = "applyTo(Lnet/minecraft/world/entity/Entity;D)V",
            at = @At("HEAD"), argsOnly = true, require = 0, expect = 0)
    private double pritavan$currentStrength(double scale, @Local(argsOnly = true) Entity self) {
        // Outside water the scale is passed through unchanged.
        return self.isInWater() ? scale * dev.pritavan.flow.CurrentPush.factor(self) : scale;
    }

    /** Scales the normalized flow direction by the local stream speed; living entities get at least 1. */
    @ModifyExpressionValue(method = "applyTo(Lnet/minecraft/world/entity/Entity;D)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;normalize()Lnet/minecraft/world/phys/Vec3;"),
            require = 0, expect = 0)
    private Vec3 pritavan$flowSpeedForNonPlayers(Vec3 unit, @Local(argsOnly = true) Entity self) {
        // The speed is read at the entity's block position.
        double sp = dev.pritavan.flow.StreamFlowGrid.speedForPhysics(
                self.level(), self.getBlockX(), self.getBlockY(), self.getBlockZ());
        // Living entities are never slowed below the normalized push. Other entities can be, e.g.
        // a speed of 0.5 halves an item's push.
        if (self instanceof LivingEntity) sp = Math.max(1.0, sp);
        // At exactly 1.0 the original vector is returned without scaling.
        return sp == 1.0 ? unit : unit.scale(sp);
    }
}
