// Stand-in for Minecraft: PlacementModifier, turns one position into zero or more positions. Its codec reads
// minecraft:count, in_square, heightmap, biome, rarity_filter and height_range (uniform).
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class PlacementModifier {
    public static final Codec<PlacementModifier> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PlacementModifier input) {
            // Always an error here; Minecraft's dispatch codec encodes each registered modifier
            // type.
            return DataResult.error(() -> "Placement modifiers are not encoded by the stand-in");
        }

        @Override
        public <T> DataResult<PlacementModifier> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                String type = map.containsKey("type") ? ops.getStringValue(map.get("type")).result().orElse("") : "";
                return switch (type.startsWith("minecraft:") ? type.substring(10) : type) {
                    case "count" -> IntProviders.CODEC.parse(ops, map.get("count")).map(c -> CountPlacement.of(c));
                    case "in_square" -> DataResult.success(InSquarePlacement.spread());
                    case "biome" -> DataResult.success(BiomeFilter.biome());
                    // An unknown heightmap name makes valueOf throw, where Minecraft's codec
                    // returns an error result.
                    case "heightmap" -> ops.getStringValue(map.get("heightmap")).map(h -> HeightmapPlacement.onHeightmap(Heightmap.Types.valueOf(h)));
                    case "rarity_filter" -> ops.getNumberValue(map.get("chance")).map(n -> RarityFilter.onAverageOnceEvery(n.intValue()));
                    case "height_range" -> heightRange(ops, map);
                    default -> DataResult.error(() -> "Unknown placement modifier type: " + type);
                };
            });
        }
    };

    private static <T> DataResult<PlacementModifier> heightRange(DynamicOps<T> ops, Map<String, T> map) {
        return ops.getMap(map.get("height")).flatMap(h -> absolute(ops, h.get("min_inclusive"))
                .flatMap(min -> absolute(ops, h.get("max_inclusive")).map(max -> HeightRangePlacement.uniform(min, max))));
    }

    /**
     * Only absolute anchors parse; Minecraft also reads above_bottom and below_top.
     */
    private static <T> DataResult<Integer> absolute(DynamicOps<T> ops, T anchor) {
        return ops.getMap(anchor).flatMap(a -> a.containsKey("absolute") ? ops.getNumberValue(a.get("absolute")).map(Number::intValue)
                : DataResult.error(() -> "Only absolute vertical anchors are read by the stand-in"));
    }

    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);
}
