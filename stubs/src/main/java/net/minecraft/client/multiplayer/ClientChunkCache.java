// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientChunkCache, the chunks the client has (those the server has loaded).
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

    /** Stand-in: the client in the same process sees the server's loaded chunks; it never generates any. */
    public ClientChunkCache(ChunkSource server) {
        this.server = server;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = server.getChunk(x, z, status, false);
        // As in the game, a chunk the client lacks reads as an empty one when asked for with load.
        if (chunk == null && load && server instanceof ServerChunkCache cache) {
            chunk = empty.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(cache.getLevel(), new ChunkPos(x, z),
                    cache.getLevel().registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS)));
        }
        return chunk;
    }

    @Override
    public int getLoadedChunksCount() { return server.getLoadedChunksCount(); }
}
