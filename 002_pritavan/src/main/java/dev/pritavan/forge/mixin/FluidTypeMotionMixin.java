/*
 * Scales how hard Forge's water type pushes an entity. Players are scaled only by the factor from
 * SeeAiNoticeConstant_001; every other entity is also multiplied by the stream speed read at its
 * block, with living entities held to at least the vanilla push.
 */
package dev.pritavan.forge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.pritavan.flow.SeeAiNoticeConstant_001;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = FluidType.class, remap = false)
public abstract class FluidTypeMotionMixin {

    /**
     * Speed scale for water's push. Players get only their own factor;
     * everything else is also scaled by the local stream speed.
     */
    @ModifyReturnValue(method = "motionScale", at = @At("RETURN"), require = 0, expect = 0, remap = false)
    private double pritavan$flowSpeedForNonPlayers(double original, Entity entity) {
        // Other Forge fluid types return their own scale unchanged.
        if ((Object) this != ForgeMod.WATER_TYPE.get()) return original;

        double moodScale = SeeAiNoticeConstant_001.proprietary1(entity);

        if (entity instanceof Player) {
            // Skipping the multiply at 1.0 gives the same value.
            return moodScale == 1.0 ? original : original * moodScale;
        }

        Level level = entity.level();
        double vanillaFlow = StreamFlowGrid.sourceGivenToAuthorizedOnly1(
                level, entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());

        // Example: a local speed of 0.5 becomes 1.0 for a mob, but stays 0.5 for an item.
        if (entity instanceof LivingEntity) {
            // living entities are never scaled below the vanilla push
            vanillaFlow = Math.max(1.0, vanillaFlow);
        }

        // Example: original 0.014, speed 2.0 and factor 1.0 give 0.028.
        return original * vanillaFlow * moodScale;
    }

}
