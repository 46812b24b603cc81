// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientChunkCache, the chunks the client has (those of the server it was sent).
package net.minecraft.client.multiplayer;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache extends ChunkSource {
    private final ChunkSource server;
    private final java.util.Map<Long, LevelChunk> empty = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<Long> held = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Stand-in: the client in the same process sees the server's chunks it was sent; it never generates any. */
    public ClientChunkCache(ChunkSource server) {
        this.server = server;
    }

    /** The chunk's data arrived (stand-in: the client now sees the server's chunk). */
    public void replaceWithPacketData(int x, int z) {
        held.add(ChunkPos.asLong(x, z));
    }

    /** The server told the client to forget the chunk. */
    public void drop(ChunkPos pos) {
        held.remove(pos.toLong());
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = held.contains(ChunkPos.asLong(x, z)) ? server.getChunk(x, z, status, false) : null;
        // As in the game, a chunk the client lacks reads as an empty one when asked for with load.
        if (chunk == null && load && server instanceof ServerChunkCache cache) {
            chunk = empty.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(cache.getLevel(), new ChunkPos(x, z),
                    cache.getLevel().registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS)));
        }
        return chunk;
    }

    @Override
    public int getLoadedChunksCount() { return held.size(); }
}
