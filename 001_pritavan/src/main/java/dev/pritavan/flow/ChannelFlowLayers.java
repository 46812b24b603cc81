package dev.pritavan.flow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Flow layers of channel water that is not part of the planned terrain, per level and chunk, in
 * {@link StreamFlowGrid}'s packed layer format. {@link StreamFlowGrid} merges them under its own
 * layers, where terrain water wins.
 */
public final class ChannelFlowLayers {
    private ChannelFlowLayers() {}

    private static final Map<ServerLevel, Map<Long, byte[]>> layers = new ConcurrentHashMap<>();

    /** The chunk's channel layers, or null where it has none. */
    public static byte[] layers(ServerLevel level, int chunkX, int chunkZ) {
        Map<Long, byte[]> perLevel = layers.get(level);
        return perLevel == null ? null : perLevel.get(((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL));
    }

    public static void clear() {
        layers.clear();
    }
}
