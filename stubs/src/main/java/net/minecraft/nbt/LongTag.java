// Stand-in for Minecraft: LongTag, an NBT long.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    /**
     * Always allocates a new tag, unlike the game, which caches small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public byte getId() { return TAG_LONG; }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return String.valueOf(value); }
}
