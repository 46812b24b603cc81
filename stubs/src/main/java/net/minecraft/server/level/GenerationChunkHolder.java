// Stand-in for Minecraft: GenerationChunkHolder, a chunk position and the chunk generated there so far.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class GenerationChunkHolder {
    private final ChunkAccess chunk;

    public GenerationChunkHolder(ChunkPos pos, ChunkAccess chunk) {
        this.chunk = chunk;
    }
}
