package dev.pritavan.forge.mixin;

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
 * Use handling for the flow wand, which is a brush item.
 */
@Mixin(BrushItem.class)
public abstract class FlowWandReachMixin {

    /**
     * Skips vanilla brushing while the wand is being used.
     */
    @Inject(method = "onUseTick", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void pritavan$wandTick(Level level, LivingEntity user,
                                           ItemStack itemStack,
                                           int remainingUseDuration,
                                           CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla brush tick, so nothing is brushed while the
        // test passes.
        if (FlowWand.isWand(user, itemStack)) {
            ci.cancel();
        }
    }

    /**
     * The wand's use lasts as long as it is held.
     */
    @Inject(method = "getUseDuration", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void pritavan$wandDuration(ItemStack itemStack, LivingEntity holder,
            CallbackInfoReturnable<Integer> cir) {
        if (FlowWand.isWand(itemStack)) {
            // 72000 ticks is one hour at 20 ticks per second. In practice the use lasts until the
            // item is released.
            cir.setReturnValue(72000);
        }
    }

}
