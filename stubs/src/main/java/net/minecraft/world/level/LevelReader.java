// Stand-in for Minecraft: LevelReader, read access to a level: chunks, heights, biomes, registries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    boolean hasChunk(int chunkX, int chunkZ);

    int getSeaLevel();

    RegistryAccess registryAccess();

    boolean isClientSide();

    Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

    default ChunkAccess getChunk(int chunkX, int chunkZ) { return getChunk(chunkX, chunkZ, ChunkStatus.FULL, true); }

    default int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4, ChunkStatus.FULL, true).getHeight(type, x & 15, z & 15) + 1;
    }

    default Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = getChunk(QuartPos.toSection(quartX), QuartPos.toSection(quartZ), ChunkStatus.BIOMES, false);
        return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    default Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    /**
     * Block light is always 0, and sky light is only 0 or 15, decided by the motion-blocking
     * heightmap; Minecraft reads both from its light engine, giving 0 to 15.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return 0;
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
    }
}
