// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientLevel, the client's view of a level: blocks, biomes, tints, particles.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Minecraft minecraft;
    private final ServerLevel source;
    private final ClientChunkCache chunkSource;

    /** Stand-in: the client of the same process views the server's level directly (no chunk packets). */
    public ClientLevel(Minecraft minecraft, ClientPacketListener connection, ServerLevel source) {
        super(source.dimension(), source.registryAccess(), true, source.getMinY(), source.getHeight(), source.getSeaLevel());
        this.minecraft = minecraft;
        this.source = source;
        this.chunkSource = new ClientChunkCache(source.getChunkSource());
    }

    @Override
    public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override
    public long getGameTime() { return source.getGameTime(); }

    @Override
    public float getRainLevel(float partialTick) { return source.getRainLevel(partialTick); }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return source.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    /** Spawns the particle through the client's particle engine, which records it. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
        minecraft.particleEngine.createParticle(particle, x, y, z, vx, vy, vz);
    }

    /** Animates blocks and fluids at random spots within 16 blocks of the centre (the player), as their particles ask. */
    public void animateTick(int centerX, int centerY, int centerZ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 667; i++) {
            pos.set(centerX + random.nextInt(16) - random.nextInt(16), centerY + random.nextInt(16) - random.nextInt(16),
                    centerZ + random.nextInt(16) - random.nextInt(16));
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
            state.getBlock().animateTick(state, this, pos, random);
            if (!state.getFluidState().isEmpty()) state.getFluidState().animateTick(this, pos, random);
        }
    }

    /** A chunk's data arrived again; the stand-in keeps no tint caches, so there is nothing to invalidate. */
    public void onChunkLoaded(net.minecraft.world.level.ChunkPos pos) {
    }

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        minecraft.levelRenderer.setSectionRangeDirty(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
