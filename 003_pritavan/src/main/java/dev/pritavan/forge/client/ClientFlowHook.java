package dev.pritavan.forge.client;

import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.FlowRemeshQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Forge client glue for the streams-reflowing flow simulation.
 *
 * <ul>
 *   <li>{@link #store} keeps a per-chunk shape grid and queues a remesh when
 *       {@link ClientFlowGrids#put} reports a change.</li>
 *   <li>{@link #drainTick} runs each client tick and marks the chunk sections
 *       flagged in {@link FlowRemeshQueue} dirty so they are rebuilt.</li>
 * </ul>
 */
public final class ClientFlowHook {

    private ClientFlowHook() {}

    /** Stores {@code grid} for {@code (cx, cz)} and enqueues a remesh if it
     *  changed. The remesh actually fires from {@link #drainTick}. */
    public static void store(int cx, int cz, byte[] grid) {
        // put returns true only on a change, so an identical grid queues no remesh.
        if (ClientFlowGrids.put(cx, cz, grid)) {
            FlowRemeshQueue.enqueue(cx, cz);
        }
    }

    /** Drains {@link FlowRemeshQueue}, marking dirty every section of each
     *  loaded chunk that is not air-only and may contain fluid. Clears the
     *  queue when no level is loaded. */
    public static void drainTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        // With no level, pending requests are dropped so coordinates queued for one level never
        // mark sections in the next.
        if (lvl == null) {
            FlowRemeshQueue.clear();
            return;
        }
        FlowRemeshQueue.drain((cx, cz) -> {
            LevelChunk chunk = lvl.getChunkSource().getChunk(cx, cz, false);
            // A chunk not returned here is skipped, and this drain marks nothing for it.
            if (chunk == null) return;
            LevelChunkSection[] secs = chunk.getSections();
            for (int i = 0; i < secs.length; i++) {
                if (secs[i].hasOnlyAir()) continue;
                if (!secs[i].maybeHas(st -> !st.getFluidState().isEmpty())) continue;
                // Index i is offset by getMinY() >> 4, a floor division by 16: -64 gives -4, so
                // i = 0 marks section Y -4.
                mc.levelRenderer.setSectionDirtyWithNeighbors(cx, (lvl.getMinY() >> 4) + i, cz);
            }
        });
    }
}
