package dev.pritavan.fabric.client;

import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.FlowRemeshQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Client-side entry for flow grids: stores a decoded grid, and per client tick marks the
 *  sections of queued columns dirty so they get remeshed. */
public final class ClientFlowHook {
    private ClientFlowHook() {}

    /** Store a decoded column grid and queue the column for remesh if it was accepted. */
    public static void store(int cx, int cz, byte[] grid) {
        if (ClientFlowGrids.put(cx, cz, grid)) FlowRemeshQueue.enqueue(cx, cz);
    }

    /** Per tick: take the queued columns and mark each column's full section range dirty;
     *  with no level loaded the queue is discarded. */
    public static void drainTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        // With no level there is nothing to mark, so queued columns are dropped rather than kept
        // for a later level.
        if (lvl == null) { FlowRemeshQueue.clear(); return; }
        FlowRemeshQueue.drain((cx, cz) -> {
            int minSec = lvl.getMinY() >> 4;
            // The >> 4 shift turns block Y into a section index and floors negatives, so Y -1
            // gives section -1, not 0.
            int maxSec = (lvl.getMaxY() + 1 - 1) >> 4;
            lvl.setSectionRangeDirty(cx, minSec, cz, cx, maxSec, cz);
        });
    }
}
