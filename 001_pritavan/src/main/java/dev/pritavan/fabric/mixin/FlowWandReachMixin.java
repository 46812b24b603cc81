package dev.pritavan.fabric.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.BrushItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.FlowWand;

/** While the Flow wand is in use, the item's own use tick is skipped and the use lasts long. */
@Mixin(BrushItem.class)
public abstract class FlowWandReachMixin {

    /**
     * Cancelling at HEAD skips BrushItem's whole onUseTick body whenever FlowWand.isWand is true for
     * this user and stack. Otherwise the vanilla body runs.
     */
    @Inject(method = "onUseTick", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandTick(Level level, LivingEntity user, ItemStack stack,
                                            int remainingUseTicks, CallbackInfo ci) {
        if (FlowWand.isWand(user, stack)) ci.cancel();
    }

    // can hold it as long as you need to
    @Inject(method = "getUseDuration", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandDuration(ItemStack stack, LivingEntity user,
                                                CallbackInfoReturnable<Integer> cir) {
        // 72000 ticks at 20 ticks per second is 3600 seconds, an hour of continuous use.
        if (FlowWand.isWand(user, stack)) cir.setReturnValue(72000);
    }
}
