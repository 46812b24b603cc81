// Stand-in for Minecraft: Level, a dimension's blocks (through its chunk source), ticks, entities and time.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.LevelTicks;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");

    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    private final int minY;
    private final int height;
    private final int seaLevel;
    protected final LevelTicks<Block> blockTicks = new LevelTicks<>();
    protected final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    protected final List<Entity> entities = new java.util.concurrent.CopyOnWriteArrayList<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide, int minY, int height, int seaLevel) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.minY = minY;
        this.height = height;
        this.seaLevel = seaLevel;
    }

    private static ResourceKey<Level> key(String name) { return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name)); }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public int getMinY() { return minY; }
    @Override public int getHeight() { return height; }
    @Override public int getSeaLevel() { return seaLevel; }
    @Override public RandomSource getRandom() { return random; }
    @Override public long getGameTime() { return gameTime; }
    /** Rain and thunder strength, 0 (clear) to 1; the stand-in has no interpolation between ticks. */
    protected float rainLevel, thunderLevel;
    public float getRainLevel(float partialTick) { return rainLevel; }
    public float getThunderLevel(float partialTick) { return thunderLevel; }
    @Override public MinecraftServer getServer() { return null; }
    @Override public LevelTickAccess<Fluid> getFluidTicks() { return fluidTicks; }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return getChunkSource().getChunk(chunkX, chunkZ, status, load);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return (LevelChunk) getChunk(chunkX, chunkZ, ChunkStatus.FULL, true); }
    @Override public boolean hasChunk(int chunkX, int chunkZ) { return getChunkSource().hasChunk(chunkX, chunkZ); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
        return chunk == null ? Blocks.VOID_AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
        if (chunk == null) return false;
        BlockPos at = pos.immutable();
        BlockState old = chunk.setBlockState(at, state, flags);
        if (old == null) return false;
        if (!isClientSide) {
            if (old.getBlock() != state.getBlock()) state.onPlace(this, at, old, false);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(at);
        }
        return true;
    }

    /** Wakes the fluids next to a changed block, so they flow in or out. */
    protected void updateNeighborsAt(BlockPos pos) {
        // Only neighbouring fluids are woken here; Minecraft's updateNeighborsAt calls
        // neighborChanged on each of the six neighbouring blocks, whatever they are.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            FluidState f = getFluidState(n);
            if (!f.isEmpty() && f.getType() instanceof net.minecraft.world.level.material.FlowingFluid flowing) {
                scheduleTick(n, f.getType(), flowing.getTickDelay(this));
            }
        }
        FluidState here = getFluidState(pos);
        if (!here.isEmpty()) scheduleTick(pos, here.getType(), here.getType().getTickDelay(this));
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {}

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** One tick of the level's entities, dropping removed ones. */
    protected void tickEntities() {
        for (Entity e : entities) {
            if (e.isRemoved()) entities.remove(e);
            else e.tick();
        }
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }
}
