// Stand-in for Minecraft: WorldGenRegion, the WorldGenLevel features write through: the chunks within a radius of
// the generating chunk are writable, everything else is read only.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * Writes are bounded to chunks within radius of the centre, but reads go through the level's chunk
 * cache for any chunk.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos centerPos;
    private final int radius;
    private final RandomSource random;

    public WorldGenRegion(ServerLevel level, ChunkAccess center, int radius) {
        this.level = level;
        this.centerPos = center.getPos();
        this.radius = radius;
        this.random = RandomSource.create(level.getSeed() ^ centerPos.toLong());
    }

    private boolean inRegion(int chunkX, int chunkZ) {
        return Math.abs(chunkX - centerPos.x) <= radius && Math.abs(chunkZ - centerPos.z) <= radius;
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        // Caps the status at SURFACE and loads chunks outside the region when load is true.
        // Minecraft instead serves only chunks inside its region and fails on any other chunk
        // asked for with load set.
        ChunkStatus wanted = status.isAfter(ChunkStatus.SURFACE) ? ChunkStatus.SURFACE : status;
        return level.getChunkSource().getChunk(chunkX, chunkZ, wanted, load || inRegion(chunkX, chunkZ));
    }

    @Override public boolean hasChunk(int chunkX, int chunkZ) { return inRegion(chunkX, chunkZ); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.SURFACE, true).getBlockState(pos);
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        return inRegion(pos.getX() >> 4, pos.getZ() >> 4) && !isOutsideBuildHeight(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!ensureCanWrite(pos)) return false;
        getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.SURFACE, true).setBlockState(pos.immutable(), state, flags);
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4, ChunkStatus.SURFACE, true).getHeight(type, x & 15, z & 15) + 1;
    }

    @Override public Holder<Biome> getUncachedNoiseBiome(int qx, int qy, int qz) { return level.getUncachedNoiseBiome(qx, qy, qz); }
    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    @Override public int getSeaLevel() { return level.getSeaLevel(); }
    @Override public int getMinY() { return level.getMinY(); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public boolean isClientSide() { return false; }
    @Override public RandomSource getRandom() { return random; }
    @Override public long getGameTime() { return level.getGameTime(); }
    @Override public MinecraftServer getServer() { return level.getServer(); }
    @Override public LevelTickAccess<Fluid> getFluidTicks() { return level.getFluidTicks(); }
}
