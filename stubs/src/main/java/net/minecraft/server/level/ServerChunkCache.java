// Stand-in for Minecraft: ServerChunkCache, a server level's chunks, generated on demand in memory:
// terrain and biomes first, then the features of each chunk once its neighbours have terrain, and
// FULL once every neighbour's features ran (so no feature writes into a finished chunk).
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final WorldGenContext context;
    private int generating;
    private volatile net.minecraft.world.level.biome.Climate.Sampler climate;
    /** Run after each chunk step (terrain, features): how the spawn area's progress reaches the loading screen. */
    private Runnable stepListener = () -> { };

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.chunkMap = new ChunkMap(level);
        this.context = new WorldGenContext(level, generator);
    }

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }

    /** The level's climate sampler, made once. */
    public net.minecraft.world.level.biome.Climate.Sampler climateSampler() {
        if (climate == null) climate = randomState.createClimateSampler(net.minecraft.world.level.levelgen.densityfunction.SamplerContext.EMPTY_UNCACHED);
        return climate;
    }
    public ServerLevel getLevel() { return level; }
    public void setStepListener(Runnable stepListener) { this.stepListener = stepListener; }
    @Override public int getLoadedChunksCount() { return chunks.size(); }

    @Override
    public synchronized ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) return chunk;
        if (!load) return null;
        // While features run, a read of a chunk that is not finished yet only needs its terrain: going
        // further would start features inside features.
        if (generating > 0 && status.isAfter(ChunkStatus.SURFACE)) return terrain(x, z);
        generating++;
        try {
            if (!status.isAfter(ChunkStatus.SURFACE)) return terrain(x, z);
            features(x, z);
            if (status.isAfter(ChunkStatus.FEATURES)) {
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) features(x + dx, z + dz);
                chunk = chunks.get(ChunkPos.asLong(x, z));
                chunk.setPersistedStatus(ChunkStatus.FULL);
            }
            return chunks.get(ChunkPos.asLong(x, z));
        } finally {
            generating--;
        }
    }

    private LevelChunk terrain(int x, int z) {
        LevelChunk chunk = chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(level, new ChunkPos(x, z),
                level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BIOME).getOrThrow(Biomes.PLAINS)));
        if (chunk.getPersistedStatus().isBefore(ChunkStatus.SURFACE)) {
            ChunkStep.SURFACE.apply(context, StaticCache2D.create(x, z, 0, this::holder), chunk).join();
            stepListener.run();
        }
        return chunk;
    }

    private void features(int x, int z) {
        LevelChunk chunk = terrain(x, z);
        if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES)) return;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) terrain(x + dx, z + dz);
        ChunkStep.FEATURES.apply(context, StaticCache2D.create(x, z, 1, this::holder), chunk).join();
        stepListener.run();
    }

    private GenerationChunkHolder holder(int x, int z) {
        return new GenerationChunkHolder(new ChunkPos(x, z), chunks.get(ChunkPos.asLong(x, z)));
    }

    /** The structure sets this level's generator may place: none in the stand-in. */
    public ChunkGeneratorStructureState getGeneratorState() {
        return new ChunkGeneratorStructureState(randomState, java.util.List.of());
    }

    /** Whether the chunk ticks: it and its eight neighbours are FULL. */
    public boolean isPositionTicking(long chunkPos) {
        int x = ChunkPos.getX(chunkPos), z = ChunkPos.getZ(chunkPos);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk c = chunks.get(ChunkPos.asLong(x + dx, z + dz));
                if (c == null || c.getPersistedStatus() != ChunkStatus.FULL) return false;
            }
        }
        return true;
    }

    public Iterable<LevelChunk> loadedChunks() { return chunks.values(); }
}
