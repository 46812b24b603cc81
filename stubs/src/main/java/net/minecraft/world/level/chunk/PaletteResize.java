// Stand-in for Minecraft: PaletteResize, called when a palette runs out of ids (it grows the container).
package net.minecraft.world.level.chunk;

@FunctionalInterface
public interface PaletteResize<T> {
    int onResize(int bits, T lastAddedValue);
}
