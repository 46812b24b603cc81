// Stand-in for Minecraft: LinearPalette (named by mixins only; the stand-in's containers keep no palette).
package net.minecraft.world.level.chunk;

public class LinearPalette<T> {
}
