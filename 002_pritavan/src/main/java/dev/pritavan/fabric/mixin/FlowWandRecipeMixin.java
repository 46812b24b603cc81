/*
 * Targets ShapedRecipe but adds no members or injections, so it changes nothing.
 */
package dev.pritavan.fabric.mixin;

import net.minecraft.world.item.crafting.ShapedRecipe;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ShapedRecipe.class)
public abstract class FlowWandRecipeMixin {
}
