// Stand-in for Minecraft: ByteTag, an NBT byte.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    /**
     * Prints 1, not Minecraft's SNBT 1b with the byte suffix.
     */
    @Override public String toString() { return String.valueOf(value); }
}
