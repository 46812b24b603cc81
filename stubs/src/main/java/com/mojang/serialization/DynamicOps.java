// Stand-in for DataFixerUpper: com.mojang.serialization.DynamicOps, how codecs build and read one
// tree format (JSON, NBT). Maps are keyed by strings here.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> items);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    /** Rebuilds the tree {@code input} in another format. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // One default for all formats, trying map, list, string, number and then boolean; in
        // DataFixerUpper convertTo has no default and each ops class writes its own.
        if (input == null || input.equals(empty())) return out.empty();
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> converted.put(k, convertTo(out, v)));
            return out.createMap(converted);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            List<U> items = list.getOrThrow().map(v -> convertTo(out, v)).toList();
            return out.createList(items.stream());
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return out.createNumeric(number.getOrThrow());
        return out.createBoolean(getBooleanValue(input).getOrThrow());
    }
}
