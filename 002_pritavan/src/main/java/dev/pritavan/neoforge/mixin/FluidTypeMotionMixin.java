/*
 * Adjusts NeoForge's per-entity motion scale for the water fluid type only. CurrentPush.factor
 * supplies a per-entity multiplier, and StreamFlowGrid supplies the speed at the entity's block.
 */
package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.flow.CurrentPush;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = FluidType.class, remap = false)
public abstract class FluidTypeMotionMixin {

    /**
     * Scales the water motion of an entity: players only by the entity multiplier, other entities also by the
     * local stream speed (at least 1.0 for living entities).
     */
    @ModifyReturnValue(method = "motionScale", at = @At("RETURN"), require = 0, expect = 0, remap = false)
    private double pritavan$flowSpeedForNonPlayers(double vanilla, Entity entity) {
        // This is an identity check against the registered water type, so every other fluid type
        // keeps its vanilla scale.
        if ((Object) this != NeoForgeMod.WATER_TYPE.value()) {
            return vanilla;
        }
        final double multiplier = CurrentPush.factor(entity);
        if (entity instanceof Player) {
            // At a factor of 1.0 the vanilla value is returned exactly, with no multiplication.
            return multiplier == 1.0D ? vanilla : vanilla * multiplier;
        }
        final double speed = StreamFlowGrid.speedForPhysics(entity.level(), entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
        // Example: speed 0.5 gives a living entity v * 1.0 * m but a non-living one v * 0.5 * m,
        // and a speed of 0 zeroes the latter's motion.
        final double scale = entity instanceof LivingEntity ? Math.max(1.0D, speed) : speed;
        return vanilla * scale * multiplier;
    }
}
