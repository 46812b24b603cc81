// Stand-in for Minecraft: BlockStateProvider, a block state chosen per position; the stand-in has the simple
// provider ({"type": "minecraft:simple_state_provider", "state": {...}}).
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockStateProvider {
    public static final Codec<BlockStateProvider> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockStateProvider p) {
            if (!(p instanceof SimpleStateProvider s)) return DataResult.error(() -> "Not encodable: " + p);
            return BlockState.CODEC.encodeStart(ops, s.state()).map(state -> {
                Map<String, T> m = new LinkedHashMap<>();
                m.put("type", ops.createString("minecraft:simple_state_provider"));
                m.put("state", state);
                return ops.createMap(m);
            });
        }

        @Override
        public <T> DataResult<BlockStateProvider> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(m -> {
                String type = m.containsKey("type") ? ops.getStringValue(m.get("type")).result().orElse("") : "";
                // Only the simple provider is read, and any type ending in simple_state_provider
                // passes; Minecraft's codec dispatches over every registered provider type.
                if (!type.endsWith("simple_state_provider")) return DataResult.error(() -> "Unknown block state provider type: " + type);
                return BlockState.CODEC.parse(ops, m.get("state")).map(BlockStateProvider::simple);
            });
        }
    };
    public static final Codec<BlockStateProvider> CODEC = DIRECT_CODEC;

    public static BlockStateProvider simple(BlockState state) { return new SimpleStateProvider(state); }

    public abstract BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos);
}
