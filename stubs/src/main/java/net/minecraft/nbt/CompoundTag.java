// Stand-in for Minecraft: CompoundTag, an NBT map with the newest getters (Optional and ...Or forms).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /** Reads and writes a compound in any format, by converting through NbtOps. */
    public static final com.mojang.serialization.Codec<CompoundTag> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, CompoundTag input) {
            // Converts the compound itself without copying it first, where Minecraft's codec
            // encodes a copy.
            return com.mojang.serialization.DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<CompoundTag> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound ? com.mojang.serialization.DataResult.success(compound)
                    : com.mojang.serialization.DataResult.error(() -> "Not a compound tag: " + tag);
        }
    };

    /**
     * Backs the map with a LinkedHashMap, so keySet and toString keep insertion order, where
     * Minecraft's HashMap keeps none.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }

    public Set<String> keySet() { return tags.keySet(); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag value) { return tags.put(key, value); }

    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    private Optional<Number> number(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asNumber(); }

    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }
    public Optional<String> getString(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asString(); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
    public Optional<byte[]> getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag a ? Optional.of(a.getAsArray()) : Optional.empty(); }
    public Optional<long[]> getLongArray(String key) { return tags.get(key) instanceof LongArrayTag a ? Optional.of(a.getAsArray()) : Optional.empty(); }

    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
    public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }
    public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    Map<String, Tag> entries() { return tags; }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Prints the Map form, such as {a=1}, not Minecraft's SNBT form {a:1}.
     */
    @Override public String toString() { return tags.toString(); }
}
