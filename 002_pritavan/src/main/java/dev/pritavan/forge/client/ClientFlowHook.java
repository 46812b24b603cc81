package dev.pritavan.forge.client;

import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.FlowRemeshQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Client glue between arriving flow grids and rendering. A chunk may already be
 * meshed by the time its grid arrives, so {@link #store} queues the chunk and the
 * client tick re-dirties the sections that may hold fluid, forcing a remesh.
 */
public final class ClientFlowHook {
    private ClientFlowHook() {}

    /** Store an arriving chunk grid and, when the store reports a change, queue the
     *  chunk for the remesh {@link #drainTick} then carries out. */
    public static void store(int cx, int cz, byte[] grid) {
        // Only a reported change queues a remesh, so a grid that is sent again unchanged costs
        // nothing on the render side.
        if (ClientFlowGrids.put(cx, cz, grid)) FlowRemeshQueue.enqueue(cx, cz);
    }

    /** Client-tick hook: re-dirty queued chunks' fluid-bearing sections. With no level
     *  loaded the queue is cleared instead. */
    public static void drainTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        // Clearing here stops chunk coordinates queued in a world that was left from being
        // re-dirtied in the next one.
        if (lvl == null) { FlowRemeshQueue.clear(); return; }
        FlowRemeshQueue.drain((cx, cz) -> {
            LevelChunk chunk = lvl.getChunkSource().getChunk(cx, cz, false);
            if (chunk == null) return;          // unloaded since it arrived
            LevelChunkSection[] secs = chunk.getSections();
            for (int i = 0; i < secs.length; i++) {
                // Only sections that may hold fluid need the remesh.
                if (secs[i].hasOnlyAir()) continue;
                if (!secs[i].maybeHas(st -> !st.getFluidState().isEmpty())) continue;
                // The base is shifted right by 4 (16 blocks per section) and i is added. For
                // example, -64 gives section -4 + i.
                mc.levelRenderer.setSectionDirtyWithNeighbors(cx, (lvl.getMinY() >> 4) + i, cz);
            }
        });
    }
}
