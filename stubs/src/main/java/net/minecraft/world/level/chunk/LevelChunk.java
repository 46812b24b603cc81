// Stand-in for Minecraft: LevelChunk, a chunk belonging to a Level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> defaultBiome) {
        super(pos, level, defaultBiome);
        this.level = level;
    }

    public Level getLevel() { return level; }

    @Override public String toString() { return "LevelChunk" + chunkPos + " " + getPersistedStatus(); }
}
