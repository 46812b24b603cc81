// Stand-in for Minecraft: LinearPalette, a small list of values; a value beyond its capacity asks for a resize.
package net.minecraft.world.level.chunk;

public class LinearPalette<T> {
    private final Object[] values;
    private final int bits;
    private final PaletteResize<T> resizeHandler;
    private int size;

    public LinearPalette(int bits, PaletteResize<T> resizeHandler) {
        this.values = new Object[1 << bits];
        this.bits = bits;
        this.resizeHandler = resizeHandler;
    }

    public int idFor(T value) {
        for (int i = 0; i < size; i++) if (values[i] == value) return i;
        if (size < values.length) {
            values[size] = value;
            return size++;
        }
        return resizeHandler.onResize(bits + 1, value);
    }
}
