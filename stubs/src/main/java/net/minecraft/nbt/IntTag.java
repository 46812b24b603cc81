// Stand-in for Minecraft: IntTag, an NBT int.
package net.minecraft.nbt;

/**
 * valueOf never caches here, unlike the game's.
 */
public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public byte getId() { return TAG_INT; }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return String.valueOf(value); }
}
