package dev.pritavan.fabric.mixin;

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
 * When a brush is used as the flow wand, its use tick is cancelled and its
 * use duration is fixed. Registered as {@code require = 0} so a missing hook
 * does not prevent the mod from loading.
 */
@Mixin(BrushItem.class)
public abstract class FlowWandReachMixin {

    /**
     * Cancelling at HEAD skips the brush's own use-tick behaviour while the wand stays in use.
     */
    @Inject(method = "onUseTick", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandTick(Level level, LivingEntity user, ItemStack stack,
                                           int remainingUseDuration, CallbackInfo ci) {
        if (FlowWand.isWand(user, stack)) {
            ci.cancel();
        }
    }

    /**
     * Only the return value changes when the wand check matches; other brushes keep vanilla's
     * duration.
     */
    @Inject(method = "getUseDuration", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandDuration(ItemStack stack, LivingEntity user,
                                               CallbackInfoReturnable<Integer> cir) {
        if (FlowWand.isWand(user, stack)) {
            // 72000 ticks is one hour at 20 ticks per second, so use in practice lasts until
            // released.
            cir.setReturnValue(72000);
        }
    }
}
