// Stand-in for Forge: ChunkEvent, fired on the Forge bus when a chunk loads or unloads.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    public ChunkEvent(LevelAccessor level, ChunkAccess chunk) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {

        public Load(LevelAccessor level, ChunkAccess chunk, boolean newChunk) {
            super(level, chunk);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(LevelAccessor level, ChunkAccess chunk) { super(level, chunk); }
    }
}
