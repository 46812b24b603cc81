package dev.pritavan;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.ItemStack;

/**
 * The Flow wand: a brush renamed "Flow Wand". The loaders' FlowWand mixins ask it whether a brush in
 * use is the wand; while it is, the brush does not brush and its use lasts as long as it is held.
 */
public final class FlowWand {
    public static final String NAME = "Flow Wand";

    private FlowWand() {}

    /** Whether {@code stack} is the wand: a brush whose given name is {@link #NAME}, in any case. */
    public static boolean isWand(ItemStack stack) {
        if (stack == null || !(stack.getItem() instanceof BrushItem)) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && NAME.equalsIgnoreCase(name.getString().trim());
    }

    /** Whether {@code user} wields the wand: only players do, and only with a wand stack. */
    public static boolean isWand(LivingEntity user, ItemStack stack) {
        return user instanceof Player && isWand(stack);
    }
}
