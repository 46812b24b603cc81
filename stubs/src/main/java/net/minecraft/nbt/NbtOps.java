// Stand-in for Minecraft: NbtOps, the DynamicOps of NBT trees.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    /**
     * Keeps the boxed type, while the game's NbtOps turns any number into a DoubleTag.
     */
    @Override public Tag createNumeric(Number value) {
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(value.doubleValue());
    }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }
    @Override public Tag createList(Stream<Tag> items) { return new ListTag(items.collect(Collectors.toCollection(java.util.ArrayList::new))); }
    @Override public Tag createMap(Map<String, Tag> entries) { return new CompoundTag(new LinkedHashMap<>(entries)); }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input == null ? DataResult.error(() -> "Not a number: null")
                : input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input == null ? DataResult.error(() -> "Not a string: null")
                : input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof ByteArrayTag a) return DataResult.success(toTags(a.getAsArray().length, i -> ByteTag.valueOf(a.getAsArray()[i])));
        if (input instanceof IntArrayTag a) return DataResult.success(toTags(a.size(), i -> IntTag.valueOf(a.getAsArray()[i])));
        if (input instanceof LongArrayTag a) return DataResult.success(toTags(a.size(), i -> LongTag.valueOf(a.getAsArray()[i])));
        return DataResult.error(() -> "Not a list: " + input);
    }

    private static Stream<Tag> toTags(int n, java.util.function.IntFunction<Tag> f) { return java.util.stream.IntStream.range(0, n).mapToObj(f); }

    @Override public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag c ? DataResult.success(c.entries()) : DataResult.error(() -> "Not a map: " + input);
    }

    @Override public String toString() { return "NBT"; }
}
