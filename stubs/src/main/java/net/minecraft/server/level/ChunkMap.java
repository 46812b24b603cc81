// Stand-in for Minecraft: ChunkMap, which players see a chunk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    /** Players within view distance of the chunk ({@code boundaryOnly}: only those at the edge of their view). */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        int view = level.getServer().getPlayerList().getViewDistance();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            int d = new ChunkPos(p.blockPosition()).getChessboardDistance(pos);
            if (boundaryOnly ? d == view : d <= view) out.add(p);
        }
        return out;
    }
}
