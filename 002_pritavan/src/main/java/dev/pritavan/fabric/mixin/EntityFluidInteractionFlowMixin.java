/*
 * Adjusts how strongly a water current pushes an entity. Two hooks act on
 * CurrentAccumulator.applyTo. The HEAD hook multiplies the strength argument by a per-entity
 * factor while the entity is in water. The normalized push direction is then scaled by the flow
 * grid's speed at the entity's block.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.pritavan.flow.SeeAiNoticeConstant_001;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scales the current accumulator's push by the grid's per-tile flow speed.
 * A neutral reading of 1 leaves vanilla's vector untouched.
 */
@Mixin(targets = "net.minecraft.world.entity.EntityFluidInteraction$CurrentAccumulator")
public abstract class EntityFluidInteractionFlowMixin {

    @ModifyExpressionValue(
        method = "applyTo(Lnet/minecraft/world/entity/Entity;D)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;normalize()Lnet/minecraft/world/phys/Vec3;"),
        require = 0, expect = 0)
    private Vec3 pritavan$flowSpeedForNonPlayers(Vec3 direction, @Local(argsOnly = true) Entity entity) {
        // Reads the grid speed at the entity's block coordinates, not at its exact position.
        double strength = StreamFlowGrid.sourceGivenToAuthorizedOnly1(entity.level(),
            entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
        // Living entities are never pushed weaker than vanilla
        if (entity instanceof LivingEntity) {
            strength = Math.max(1, strength);
        }
        // For example, a grid reading of 0.5 halves the vector for an item, but a zombie's reading
        // is raised to 1 and its direction is returned unchanged. Returning the same object at 1
        // avoids building a new Vec3.
        return strength == 1 ? direction : direction.scale(strength);
    }

    /**
     * In water, the current strength is scaled per entity.
     */
    @ModifyVariable(method = "applyTo(Lnet/minecraft/world/entity/Entity;D)V",
        at = @At("HEAD"), argsOnly = true, require = 0, expect = 0)
    private double pritavan$currentStrength(double strength, @Local(argsOnly = true) Entity entity) {
        // Outside water the strength passes through unscaled.
        return entity.isInWater()
            ? strength * SeeAiNoticeConstant_001.proprietary1(entity)
            : strength;
    }
}
