// Stand-in for Minecraft: PlacedFeature, a configured feature with the placement modifiers that position it.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    /** {"feature": configured feature id or inline object, "placement": [modifiers]}. */
    public static final Codec<PlacedFeature> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PlacedFeature input) {
            // Minecraft encodes the modifier list; the stub fails for any placed feature that has
            // modifiers.
            if (!input.placement().isEmpty()) return DataResult.error(() -> "Placement modifiers are not encoded by the stand-in");
            DataResult<T> feature = input.feature().unwrapKey()
                    .map(k -> DataResult.success(ops.createString(k.identifier().toString())))
                    .orElseGet(() -> ConfiguredFeature.DIRECT_CODEC.encodeStart(ops, input.feature().value()));
            return feature.map(f -> ops.createMap(Map.of("feature", f, "placement", ops.createList(java.util.stream.Stream.empty()))));
        }

        @Override
        public <T> DataResult<PlacedFeature> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T f = map.get("feature");
                if (f == null) return DataResult.error(() -> "Missing feature in " + input);
                DataResult<Holder<ConfiguredFeature<?, ?>>> feature = ops.getStringValue(f).isSuccess()
                        ? ops.getStringValue(f).flatMap(Identifier::read).flatMap(id -> reference(ops, id))
                        : ConfiguredFeature.DIRECT_CODEC.parse(ops, f).map(Holder::direct);
                T p = map.get("placement");
                // A missing placement key gives an empty list here, while Minecraft's codec
                // requires the field.
                DataResult<List<PlacementModifier>> placement = p == null ? DataResult.success(List.of()) : PlacementModifier.CODEC.listOf().parse(ops, p);
                return feature.flatMap(h -> placement.map(list -> new PlacedFeature(h, list)));
            });
        }
    };

    private static <T> DataResult<Holder<ConfiguredFeature<?, ?>>> reference(DynamicOps<T> ops, Identifier id) {
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "No registries to resolve " + id);
        return registryOps.<ConfiguredFeature<?, ?>>lookup(Registries.CONFIGURED_FEATURE)
                .flatMap(r -> r.get(id))
                .<DataResult<Holder<ConfiguredFeature<?, ?>>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown configured feature: " + id));
    }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return new FeaturePlacer(level, generator).place(this, random, origin, false);
    }

    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return new FeaturePlacer(level, generator).place(this, random, origin, true);
    }

    @Override public String toString() { return "Placed " + feature; }
}
