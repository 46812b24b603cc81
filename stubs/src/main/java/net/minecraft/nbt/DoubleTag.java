// Stand-in for Minecraft: DoubleTag, an NBT double.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    /**
     * Prints 1.5 without Minecraft's SNBT d suffix.
     */
    @Override public String toString() { return String.valueOf(value); }
}
