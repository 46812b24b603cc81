package dev.pritavan.flow;

import dev.pritavan.worldgen.compat.RTFBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/// Once every [#PERIOD_TICKS] client ticks, fills in the RTF flow underlay for
/// loaded overworld chunks around the player that lack one, and queues those
/// chunks for a remesh.
public final class RTFFlowClientSweep {
    private RTFFlowClientSweep() {}

    private static final int PERIOD_TICKS = 20;
    private static final int RADIUS_CHUNKS = 8;

    private static int tick;

    public static void onClientTick(Level level, BlockPos playerPos) {
        if (level == null || playerPos == null) return;
        // The counter advances on every call, in any level, so the sweep phase does not reset when
        // the player changes dimension.
        if (++tick % PERIOD_TICKS != 0) return;
        if (!level.dimension().equals(Level.OVERWORLD) || !RTFBridge.available()) return;
        int pcx = playerPos.getX() >> 4;
        int pcz = playerPos.getZ() >> 4;
        // This checks 17 × 17 = 289 chunks per sweep. Chunks that already hold an underlay are
        // skipped before any chunk lookup.
        for (int dz = -RADIUS_CHUNKS; dz <= RADIUS_CHUNKS; dz++) {
            for (int dx = -RADIUS_CHUNKS; dx <= RADIUS_CHUNKS; dx++) {
                int cx = pcx + dx;
                int cz = pcz + dz;
                if (RTFFlowUnderlay.has(true, cx, cz)) continue;
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                // A chunk not returned here is skipped and tried again on a later sweep.
                if (chunk == null) continue;
                byte[] u = RTFBridge.flowUnderlay(chunk);
                // Nothing is stored for a null underlay, so the chunk is retried on the next
                // sweep.
                if (u == null) continue;
                RTFFlowUnderlay.put(true, cx, cz, u);
                // Remesh so the new underlay shows.
                FlowRemeshQueue.enqueue(cx, cz);
            }
        }
    }
}
