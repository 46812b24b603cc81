// Stand-in for DataFixerUpper: com.mojang.serialization.codecs.UnboundedMapCodec, a map with any
// keys; each key is written as the string its key codec makes.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lacks the keyCodec() and elementCodec() accessors that DataFixerUpper's UnboundedMapCodec has.
 */
public final class UnboundedMapCodec<K, V> implements Codec<Map<K, V>> {
    private final Codec<K> keyCodec;
    private final Codec<V> elementCodec;

    public UnboundedMapCodec(Codec<K> keyCodec, Codec<V> elementCodec) {
        this.keyCodec = keyCodec;
        this.elementCodec = elementCodec;
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
        Map<String, T> out = new LinkedHashMap<>();
        for (Map.Entry<K, V> e : input.entrySet()) {
            DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
            DataResult<T> value = elementCodec.encodeStart(ops, e.getValue());
            if (key.isError()) return DataResult.error(() -> key.error().get().message());
            if (value.isError()) return value;
            out.put(key.getOrThrow(), value.getOrThrow());
        }
        return DataResult.success(ops.createMap(out));
    }

    @Override
    public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> {
            Map<K, V> out = new LinkedHashMap<>();
            List<String> errors = new ArrayList<>();
            map.forEach((k, v) -> {
                DataResult<K> key = keyCodec.parse(ops, ops.createString(k));
                DataResult<V> value = elementCodec.parse(ops, v);
                key.resultOrPartial(errors::add);
                value.resultOrPartial(errors::add);
                if (key.isSuccess() && value.isSuccess()) out.put(key.getOrThrow(), value.getOrThrow());
            });
            if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
            return DataResult.success(Collections.unmodifiableMap(out));
        });
    }

    @Override
    public String toString() {
        return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
    }
}
