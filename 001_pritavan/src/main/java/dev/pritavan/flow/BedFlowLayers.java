package dev.pritavan.flow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Bed data per level and chunk: one flow layer in {@link StreamFlowGrid}'s packed format followed by
 * 256 clearance flags. A flagged cell carries no flow within the bed's Y range; any other cell with
 * a direction replaces the first layer.
 */
public final class BedFlowLayers {
    private BedFlowLayers() {}

    private static final Map<ServerLevel, Map<Long, byte[]>> beds = new ConcurrentHashMap<>();

    /** The chunk's bed data, or null where it has none. */
    public static byte[] layers(ServerLevel level, int chunkX, int chunkZ) {
        Map<Long, byte[]> perLevel = beds.get(level);
        return perLevel == null ? null : perLevel.get(((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL));
    }

    /** Whether the bed data clears the flow at a position. */
    public static boolean excluded(ServerLevel level, int x, int y, int z) {
        byte[] bed = layers(level, x >> 4, z >> 4);
        int local = (x & 15) + (z & 15) * 16;
        if (bed == null || bed.length < StreamFlowGrid.CHUNK_BYTES + StreamFlowGrid.CELLS
                || bed[StreamFlowGrid.CHUNK_BYTES + local] == 0) return false;
        return y == StreamFlowGrid.ANY_Y
                || y >= StreamFlowGrid.minY(bed, 0, local) && y <= StreamFlowGrid.maxY(bed, 0, local);
    }
}
