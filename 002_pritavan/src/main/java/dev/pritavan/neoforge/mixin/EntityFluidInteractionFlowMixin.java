package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.pritavan.flow.CurrentPush;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scales the fluid current applied to entities using the custom StreamFlowGrid.
 */
@Mixin(
	targets = "net.minecraft.world.entity.EntityFluidInteraction$CurrentAccumulator"
)
public abstract class EntityFluidInteractionFlowMixin {
	
	// Wraps the normalize() call inside applyTo so the flow direction can be scaled before it is applied.
	@ModifyExpressionValue(
		method = "applyTo(Lnet/minecraft/world/entity/Entity;D)V",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/phys/Vec3;normalize()Lnet/minecraft/world/phys/Vec3;"
		),
		require = 0,
		expect = 0
	)
	private Vec3 pritavan$flowSpeedForNonPlayers(Vec3 originalNormalizedVelocity, @Local(argsOnly = true) Entity entity) {
		// The lookup takes whole block coordinates, so the strength only changes when the entity
		// crosses into another block.
		double customStrength = StreamFlowGrid.speedForPhysics(entity.level(), entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
		
		// Living entities are never pushed weaker than the unscaled current.
		if (entity instanceof LivingEntity) {
			customStrength = Math.max(1.0, customStrength);
		}
		
		// Exactly 1.0 returns the vector untouched. Otherwise it is rescaled, so a strength of 1.5
		// turns the unit direction into a vector of length 1.5.
		if (customStrength != 1.0) {
			return originalNormalizedVelocity.scale(customStrength);
		}
		return originalNormalizedVelocity;
	}
	
	// Scales the strength argument at HEAD while the entity is in water.
	@ModifyVariable(
		method = "applyTo(Lnet/minecraft/world/entity/Entity;D)V",
		at = @At("HEAD"),
		argsOnly = true,
		require = 0,
		expect = 0
	)
	private double pritavan$currentStrength(double originalScale, @Local(argsOnly = true) Entity entity) {
		// Only water is scaled here; other fluids keep the game's strength. This runs at HEAD,
		// separately from the vector scaling above, so both can change the same push.
		if (entity.isInWater()) {
			double dev = CurrentPush.factor(entity);
			return originalScale * dev;
		}
		return originalScale;
	}
}
