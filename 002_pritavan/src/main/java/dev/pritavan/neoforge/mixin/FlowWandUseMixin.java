/*
 * Hooks right-click use on every item but acts only for brush items whose held stack
 * FlowWand.isWand accepts. For those it starts holding the item in use and returns CONSUME, so the
 * rest of Item.use never runs. FlowWandReachMixin then cancels each brushing tick and stretches
 * the use duration.
 */
package dev.pritavan.neoforge.mixin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.FlowWand;

/** Starts using the flow wand on right click; targets {@code Item.use} because {@code BrushItem} inherits it. */
@Mixin(Item.class)
public abstract class FlowWandUseMixin {

    @Inject(method = "use", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandUse(Level level, Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        // The injection sits in Item.use, so it runs for any item that reaches this method;
        // non-brush items return here and keep their vanilla use.
        if (!((Object) this instanceof BrushItem)) {
            return;
        }
        final ItemStack wand = player.getItemInHand(hand);
        if (!FlowWand.isWand(player, wand)) {
            return;
        }
        // Use must be started before the result is set, or no use ticks or held duration follow
        // the click.
        player.startUsingItem(hand);
        cir.setReturnValue(InteractionResult.CONSUME);
    }
}
