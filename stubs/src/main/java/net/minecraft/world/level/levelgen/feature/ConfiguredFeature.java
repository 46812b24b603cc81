// Stand-in for Minecraft: ConfiguredFeature, a feature with its configuration ({"type": feature id, "config": {...}}).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ConfiguredFeature<?, ?> input) { return encode(ops, input); }

        @Override
        public <T> DataResult<ConfiguredFeature<?, ?>> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T type = map.get("type");
                if (type == null) return DataResult.error(() -> "Missing feature type in " + input);
                return ops.getStringValue(type).flatMap(Identifier::read).flatMap(id -> {
                    Feature<?> feature = BuiltInRegistries.FEATURE.getValue(id);
                    if (feature == null) return DataResult.error(() -> "Unknown feature type: " + id);
                    // A missing config falls back to an empty map, whereas Minecraft's codec fails
                    // because it requires the config field.
                    T config = map.containsKey("config") ? map.get("config") : ops.createMap(Map.of());
                    return configure(feature, ops, config);
                });
            });
        }
    };

    private static <C extends FeatureConfiguration, T> DataResult<ConfiguredFeature<?, ?>> configure(Feature<C> feature, DynamicOps<T> ops, T config) {
        return feature.codec().parse(ops, config).map(c -> new ConfiguredFeature<>(feature, c));
    }

    private static <C extends FeatureConfiguration, T> DataResult<T> encode(DynamicOps<T> ops, ConfiguredFeature<C, ?> input) {
        return input.feature().codec().encodeStart(ops, input.config()).map(config -> {
            Map<String, T> map = new LinkedHashMap<>();
            map.put("type", ops.createString(String.valueOf(BuiltInRegistries.FEATURE.getKey(input.feature()))));
            map.put("config", config);
            return ops.createMap(map);
        });
    }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return level.ensureCanWrite(origin)
                && feature.place(new FeaturePlaceContext<>(Optional.of(this), level, generator, random, origin, config));
    }

    @Override public String toString() { return "Configured: " + feature + ": " + config; }
}
