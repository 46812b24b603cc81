package dev.pritavan.fabric.mixin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.BrushItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.FlowWand;

/** Right-clicking with the Flow wand in hand starts using it. */
@Mixin(Item.class)
public abstract class FlowWandUseMixin {

    /**
     * The hook is in Item's own use body. It never runs for BrushItem if that class
     * overrides use without calling super.
     */
    @Inject(method = "use", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandUse(Level level, Player player, InteractionHand hand,
                                           CallbackInfoReturnable<InteractionResult> cir) {
        // Every item reaching Item.use passes through here. Anything that is not BrushItem
        // returns early, leaving vanilla untouched.
        if (!((Object) this instanceof BrushItem)) return;
        ItemStack stack = player.getItemInHand(hand);
        if (!FlowWand.isWand(player, stack)) return;
        // The use starts before the return value is set. setReturnValue then cancels the rest of
        // vanilla use and hands back the same stack.
        player.startUsingItem(hand);
        cir.setReturnValue(InteractionResult.CONSUME);
    }
}
