// Stand-in for DataFixerUpper: com.mojang.serialization.codecs.PrimitiveCodec, the codec of one
// plain value (boolean, number, string).
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Codecs are made here by the static of and numeric methods, whereas in DataFixerUpper each
 * primitive codec implements read and write.
 */
public interface PrimitiveCodec<A> extends Codec<A> {
    static <A> PrimitiveCodec<A> of(String name, BiFunction<DynamicOps<Object>, Object, DataResult<A>> read,
                                    BiFunction<DynamicOps<Object>, A, Object> write) {
        return new PrimitiveCodec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return read.apply((DynamicOps<Object>) ops, input);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    static <A extends Number> PrimitiveCodec<A> numeric(String name, Function<Number, A> convert) {
        return of(name, (ops, t) -> ops.getNumberValue(t).map(convert), (ops, v) -> ops.createNumeric(v));
    }
}
