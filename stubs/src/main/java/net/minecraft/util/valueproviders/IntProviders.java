// Stand-in for Minecraft: IntProviders, the codec of int providers: a number, or
// {"type": "minecraft:constant", "value": n} / {"type": "minecraft:uniform", "min_inclusive": a, "max_inclusive": b}.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

public final class IntProviders {
    public static final Codec<IntProvider> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, IntProvider p) {
            if (p instanceof ConstantInt c) return DataResult.success(ops.createInt(c.getValue()));
            Map<String, T> m = new LinkedHashMap<>();
            m.put("type", ops.createString("minecraft:uniform"));
            m.put("min_inclusive", ops.createInt(p.getMinValue()));
            m.put("max_inclusive", ops.createInt(p.getMaxValue()));
            return DataResult.success(ops.createMap(m));
        }

        @Override
        public <T> DataResult<IntProvider> parse(DynamicOps<T> ops, T input) {
            DataResult<Number> n = ops.getNumberValue(input);
            if (n.isSuccess()) return DataResult.success(ConstantInt.of(n.getOrThrow().intValue()));
            return ops.getMap(input).flatMap(m -> {
                String type = m.containsKey("type") ? ops.getStringValue(m.get("type")).result().orElse("") : "";
                // Accepts any type that ends in constant or uniform, unlike Minecraft, which looks
                // the type up by id and also knows other providers such as clamped and
                // biased_to_bottom.
                if (type.endsWith("constant")) return ops.getNumberValue(m.get("value")).map(v -> (IntProvider) ConstantInt.of(v.intValue()));
                if (type.endsWith("uniform")) {
                    // Does not check that max_inclusive is at least min_inclusive, unlike
                    // Minecraft's uniform codec, which rejects such a pair; here sample then
                    // always gives the minimum.
                    return ops.getNumberValue(m.get("min_inclusive")).flatMap(a -> ops.getNumberValue(m.get("max_inclusive"))
                            .map(b -> (IntProvider) UniformInt.of(a.intValue(), b.intValue())));
                }
                return DataResult.error(() -> "Unknown int provider type: " + type);
            });
        }
    };

    private IntProviders() {}

    public static Codec<IntProvider> codec(int min, int max) {
        return CODEC.validate(p -> p.getMinValue() < min ? DataResult.error(() -> "Value provider too low: " + min + " [" + p.getMinValue() + "-" + p.getMaxValue() + "]")
                : p.getMaxValue() > max ? DataResult.error(() -> "Value provider too high: " + max + " [" + p.getMinValue() + "-" + p.getMaxValue() + "]")
                : DataResult.success(p));
    }
}
