package dev.pritavan.forge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales Forge's water motion for non-player entities by the stream grid's speed at their
 * position.
 */
@Mixin(value = FluidType.class, remap = false)
public abstract class FluidTypeMotionMixin {

    /**
     * require 0 keeps loading going if motionScale is absent; remap is off for Forge's own names.
     */
    @ModifyReturnValue(method = "motionScale", at = @At("RETURN"), require = 0, expect = 0, remap = false)
    private double pritavan$flowSpeedForNonPlayers(double original, Entity entity) {
        // Players always keep Forge's motion, and fluids other than water are left alone.
        if (entity instanceof Player) return original;
        if ((Object) this != ForgeMod.WATER_TYPE.get()) return original;
        double sp = StreamFlowGrid.speedForPhysics(entity.level(), entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
        // Living entities are never slowed below the normal rate.
        if (entity instanceof LivingEntity) sp = Math.max(1.0, sp);
        // A speed of exactly 1.0 returns the value untouched. E.g. 0.014 at speed 2.0 becomes
        // 0.028, while a living entity at grid speed 0.5 keeps 0.014.
        return sp == 1.0 ? original : original * sp;
    }
}
