/*
 * Hooks the base Item.use so that a brush held as the flow wand starts being used at once. It
 * returns CONSUME, which skips the rest of the use method.
 */
package dev.pritavan.fabric.mixin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.FlowWand;

/**
 * Lets a {@link BrushItem} used as the flow wand start being used from the
 * hand and consume the use.
 */
@Mixin(Item.class)
public abstract class FlowWandUseMixin {

    @Inject(method = "use", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandUse(Level level, Player player, InteractionHand hand,
                                          CallbackInfoReturnable<InteractionResult> cir) {
        // The hook lives in Item's shared method, so every item other than a brush returns early
        // here with vanilla behaviour.
        if (!((Object) this instanceof BrushItem)) {
            return;
        }
        // Tests the stack in the hand actually used, so a wand held in either hand qualifies.
        if (!FlowWand.isWand(player,
                player.getItemInHand(hand))) {
            return;
        }
        player.startUsingItem(hand);
        // startUsingItem runs before the return value is set, so the brush's use-tick and duration
        // hooks see an item already in use.
        cir.setReturnValue(InteractionResult.CONSUME);
    }
}
