// Stand-in for Minecraft: the codec of BlockState ({"Name": id, "Properties": {name: value}}).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

final class BlockStateCodec implements Codec<BlockState> {
    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
        Map<String, T> map = new LinkedHashMap<>();
        map.put("Name", ops.createString(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()))));
        if (!state.getValues().isEmpty()) {
            Map<String, T> props = new LinkedHashMap<>();
            state.getValues().forEach((p, v) -> props.put(p.getName(), ops.createString(name(p, v))));
            map.put("Properties", ops.createMap(props));
        }
        return DataResult.success(ops.createMap(map));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> {
            T name = map.get("Name");
            if (name == null) return DataResult.error(() -> "Missing Name in block state " + input);
            return ops.getStringValue(name).flatMap(Identifier::read).flatMap(id -> {
                Block block = BuiltInRegistries.BLOCK.getValue(id);
                if (block == null) return DataResult.error(() -> "Unknown block: " + id);
                BlockState state = block.defaultBlockState();
                T props = map.get("Properties");
                if (props != null) {
                    DataResult<Map<String, T>> pm = ops.getMap(props);
                    if (pm.isError()) return DataResult.error(() -> "Properties is not a map: " + props);
                    for (Map.Entry<String, T> e : pm.getOrThrow().entrySet()) {
                        Property p = block.getStateDefinition().getProperty(e.getKey());
                        String text = ops.getStringValue(e.getValue()).result().orElse(String.valueOf(e.getValue()));
                        Object value = p == null ? null : p.getValue(text).orElse(null);
                        if (value == null) return DataResult.error(() -> "Bad property " + e.getKey() + "=" + text + " for " + id);
                        state = state.setValue(p, (Comparable) value);
                    }
                }
                return DataResult.success(state);
            });
        });
    }
}
