package dev.pritavan.neoforge.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.FlowWand;

/**
 * Lets a brush that {@link FlowWand#isWand} accepts act as the flow wand instead of brushing.
 */
@Mixin(BrushItem.class)
public abstract class FlowWandReachMixin {

    /** Skips the brushing tick while the wand is in use. */
    @Inject(method = "onUseTick", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandTick(Level level, LivingEntity entity, ItemStack wand, int remainingUseDuration, CallbackInfo ci) {
        // Cancelling at HEAD skips all brushing for that tick. Brushes that are not accepted fall
        // through unchanged.
        if (FlowWand.isWand(entity, wand)) {
            ci.cancel();
        }
    }

    /** The wand can be held in use for a long time. */
    @Inject(method = "getUseDuration", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandDuration(ItemStack wand, LivingEntity holder, CallbackInfoReturnable<Integer> cir) {
        if (FlowWand.isWand(holder, wand)) {
            // 72000 ticks is one hour at 20 ticks per second, the same long duration vanilla gives
            // held items such as bows.
            cir.setReturnValue(72000);
        }
    }
}
