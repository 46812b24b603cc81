package dev.pritavan.forge.mixin;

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

/**
 * Starts using the flow wand on a right-click.
 */
@Mixin(Item.class)
public abstract class FlowWandUseMixin {

    /**
     * When the wand's test passes, starts using the item in that hand
     * and consumes the click. {@code require = 0}: a missed injection
     * costs only this feature.
     */
    @Inject(method = "use", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void pritavan$wandUse(Level level, Player player,
                                          InteractionHand hand,
                                          CallbackInfoReturnable<InteractionResult> cir) {
        // mixed into Item, so act on brushes only
        if (!(((Object) this) instanceof BrushItem)) return;
        // Reads the stack from the hand that clicked, which may be the off hand.
        ItemStack itemStack = player.getItemInHand(hand);
        if (!FlowWand.isWand(player, itemStack)) return;
        // Starting the use makes the brush's use-tick hook run each tick for this hand.
        player.startUsingItem(hand);
        // Setting the return value here means vanilla use never runs for this click. The stack is
        // handed back unchanged.
        cir.setReturnValue(InteractionResult.CONSUME);
    }
}
