package dev.pritavan.fabric.client;

import dev.pritavan.flow.ClientFlowGrids;

import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Stores a decoded flow grid in the shared per-chunk cache ({@link ClientFlowGrids}) and
 * schedules the chunk's blocks for re-rendering.
 */
public final class ClientFlowHook {
    private ClientFlowHook() {}

    /**
     * The grid is cached before the level check, so it is kept even when no level is loaded and no
     * re-render is scheduled.
     */
    public static void store(int cx, int cz, byte[] grid) {
        ClientFlowGrids.put(cx, cz, grid);
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        net.minecraft.class_638 lvl = mc.field_1687;
        if (lvl == null) return;
        // Chunk to block coordinates: cx = 2 gives x0 = 32, so columns 32 to 47 are marked.
        int x0 = cx << 4, z0 = cz << 4;
        mc.field_1769.method_18146(x0, lvl.method_31607(), z0, x0 + 15, lvl.method_31600() + 1 - 1, z0 + 15);
    }
}
