package dev.pritavan.fabric.mixin;

import net.minecraft.world.item.crafting.ShapedRecipe;

import org.spongepowered.asm.mixin.Mixin;

/**
 * This class declares no members, so applying it changes nothing in ShapedRecipe.
 */
@Mixin(ShapedRecipe.class)
public abstract class FlowWandRecipeMixin {
}
