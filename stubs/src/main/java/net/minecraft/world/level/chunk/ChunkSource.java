// Stand-in for Minecraft: ChunkSource, where a level gets its chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkSource {
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    public abstract int getLoadedChunksCount();

    public LevelChunk getChunk(int x, int z, boolean load) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, load); }

    public boolean hasChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false) != null; }

    /**
     * Does nothing here, whereas in Minecraft this method is abstract.
     */
    public void tick(java.util.function.BooleanSupplier haveTime, boolean tickChunks) {}
}
