// Stand-in for Minecraft: ShortTag, an NBT short.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    /**
     * Always allocates a new tag, unlike the game, which caches small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return String.valueOf(value); }
}
