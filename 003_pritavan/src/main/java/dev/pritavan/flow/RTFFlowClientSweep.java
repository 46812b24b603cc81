/*
 * Fills the client-side flow underlay cache around the player on a timer. Every 20th call in the
 * Level.f_46428_ dimension, with RTFBridge available, it walks the 17×17 chunk square centred on
 * the player's chunk. For each loaded chunk not yet cached it asks RTFBridge for an underlay. It
 * stores any result under the client key and queues that chunk for remeshing.
 */
package dev.pritavan.flow;

import dev.pritavan.worldgen.compat.RTFBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class RTFFlowClientSweep {

    private static final int PERIOD_TICKS = 20;

    private static final int RADIUS_CHUNKS = 8;

    /**
     * A single static counter shared by every call; it keeps counting across levels and players.
     */
    private static int tick;

    private RTFFlowClientSweep() {}

    public static void onClientTick(Level level, BlockPos playerPos) {
        if (level == null || playerPos == null) return;
        // Pre-increment means the first sweep runs on the 20th call, not the first.
        if (++tick % PERIOD_TICKS != 0) return;
        if (!level.m_46472_().equals(Level.f_46428_) || !RTFBridge.available()) return;

        int pcx = playerPos.m_123341_() >> 4;
        int pcz = playerPos.m_123343_() >> 4;
        for (int dz = -RADIUS_CHUNKS; dz <= RADIUS_CHUNKS; dz++) {
            for (int dx = -RADIUS_CHUNKS; dx <= RADIUS_CHUNKS; dx++) {
                int cx = pcx + dx;
                int cz = pcz + dz;
                // Cached chunks are skipped, so each chunk is fetched once until its entry is
                // removed.
                if (RTFFlowUnderlay.has(true, cx, cz)) continue;
                LevelChunk chunk = level.m_7726_().m_62227_(cx, cz, false);
                if (chunk == null) continue;
                byte[] underlay = RTFBridge.flowUnderlay(chunk);
                // A null underlay is not stored, so that chunk is tried again on the next sweep.
                if (underlay != null) {
                    RTFFlowUnderlay.put(true, cx, cz, underlay);
                    FlowRemeshQueue.enqueue(cx, cz);
                }
            }
        }
    }
}
