// Stand-in for Minecraft: ServerLevel, a server dimension: generated chunks, scheduled block and fluid ticks,
// entities and players, day time and weather.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;

/**
 * A server dimension over the stub chunk cache, whose tick advances only time, weather, scheduled
 * block and fluid ticks and entities. It leaves out Minecraft's other per-tick work, such as
 * ticking chunks and the world border.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private static final int MAX_SCHEDULED_TICKS_PER_TICK = 65536;
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private BlockPos spawnColumn;
    private boolean raining;
    private int rainTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed) {
        super(dimension, server.registryAccess(), false, generator.getMinY(), generator.getGenDepth(), generator.getSeaLevel());
        this.server = server;
        this.seed = seed;
        this.dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage(
                server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("data"));
        this.chunkSource = new ServerChunkCache(this, generator, generator instanceof NoiseBasedChunkGenerator noise
                ? RandomState.create(server.registryAccess().lookupOrThrow(Registries.NOISE), seed, noise.generatorSettings().value())
                : RandomState.create(seed));
    }

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage;
    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() { return dataStorage; }
    @Override public long getSeed() { return seed; }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ, chunkSource.climateSampler());
    }

    public Iterable<Entity> getAllEntities() { return entities; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** The spawn: the dry land column nearest the origin (searched in 16-block steps), on its surface. */
    public BlockPos getSharedSpawnPos() {
        if (spawnColumn == null) spawnColumn = findLandColumn();
        return new BlockPos(spawnColumn.getX(), getHeight(Heightmap.Types.MOTION_BLOCKING, spawnColumn.getX(), spawnColumn.getZ()), spawnColumn.getZ());
    }

    private BlockPos findLandColumn() {
        RandomState random = chunkSource.randomState();
        for (int r = 0; r <= 256; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = dx * 16 + 8, z = dz * 16 + 8;
                    if (random.surfaceHeight(x, z) >= getSeaLevel() + 2
                            && !getUncachedNoiseBiome(x >> 2, getSeaLevel() >> 2, z >> 2).is(net.minecraft.tags.BiomeTags.IS_RIVER)) {
                        return new BlockPos(x, 0, z);
                    }
                }
            }
        }
        return new BlockPos(0, 0, 0);
    }

    /** Whether the position's chunk ticks: it and its eight neighbours are fully generated. */
    public boolean isPositionTickingWithEntitiesLoaded(BlockPos pos) {
        // Checks only that the 3×3 chunks are FULL, unlike Minecraft, which also needs the chunk's
        // entities to be loaded.
        return chunkSource.isPositionTicking(net.minecraft.world.level.ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public void setDayTime(long time) { dayTime = time; }

    /** Rains or clears; a rain stops after {@code rainTime} ticks while doWeatherCycle counts them down. */
    public void setWeatherParameters(int rainTime, boolean raining) {
        this.rainTime = rainTime;
        this.raining = raining;
    }

    /** One game tick: time (unless doDaylightCycle is off), weather, due block and fluid ticks, entities. */
    public void tick(BooleanSupplier haveTime) {
        gameTime++;
        if (server.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        // When rainTime reaches zero the stub only stops rain and never draws a new duration,
        // unlike Minecraft, which flips the weather and samples a fresh rain or clear time once
        // the counter runs out.
        if (server.getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE) && rainTime > 0 && --rainTime == 0) raining = false;
        // The rain level follows the weather by a hundredth a tick, as the game fades rain in and out.
        rainLevel = Mth.clamp(rainLevel + (raining ? 0.01F : -0.01F), 0.0F, 1.0F);
        blockTicks.tick(gameTime, MAX_SCHEDULED_TICKS_PER_TICK, this::isPositionTickingWithEntitiesLoaded, (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, random);
        });
        fluidTicks.tick(gameTime, MAX_SCHEDULED_TICKS_PER_TICK, this::isPositionTickingWithEntitiesLoaded, (pos, fluid) -> {
            FluidState state = getFluidState(pos);
            if (state.getType() == fluid) state.tick(this, pos, getBlockState(pos));
        });
        tickEntities();
    }
}
