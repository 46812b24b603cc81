// Stand-in for Minecraft: FloatTag, an NBT float.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public byte getId() { return TAG_FLOAT; }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    /**
     * Prints 1.5 without Minecraft's SNBT f suffix.
     */
    @Override public String toString() { return String.valueOf(value); }
}
