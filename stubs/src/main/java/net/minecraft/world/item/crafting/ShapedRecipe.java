// Stand-in for Minecraft: net.minecraft.world.item.crafting.ShapedRecipe, a crafting recipe with a pattern (a mixin target only).
package net.minecraft.world.item.crafting;

public class ShapedRecipe {
}
