// Stand-in for Minecraft: ByteArrayTag, an NBT byte array.
package net.minecraft.nbt;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsArray() { return data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
    /**
     * Prints the JDK array form, such as [1, 2], not Minecraft's SNBT form [B;1B,2B].
     */
    @Override public String toString() { return java.util.Arrays.toString(data); }
}
