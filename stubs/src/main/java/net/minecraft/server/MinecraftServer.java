// Stand-in for Minecraft: MinecraftServer, an in-memory server with one overworld. Entry points for runners:
// new MinecraftServer(seed), prepareLevels(radius, stepDone) to generate the spawn area, tickServer(haveTime) per tick,
// execute(task) to run on the server thread, halt(false) ends the runner's loop (isRunning()), stopServer() writes
// the saved data (isStopped()).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer extends BlockableEventLoop<Runnable> implements CommandSource {
    public static final int SPAWN_RADIUS = 2;
    private final Path worldDir;
    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ResourceManager resourceManager;
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private volatile boolean running = true;
    private volatile boolean stopped;
    private volatile boolean ready;
    private int tickCount;
    private int areaRadius = SPAWN_RADIUS;

    public MinecraftServer(long seed, Path worldDir) {
        super("Server");
        this.worldDir = worldDir;
        this.registryAccess = VanillaRegistries.createLookup();
        this.resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, ServerPacksSource.createClasspathPacks());
        reloadData();
        LevelStem overworld = registryAccess.lookupOrThrow(Registries.LEVEL_STEM).getValue(LevelStem.OVERWORLD);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, overworld.generator(), seed));
        this.playerList = new PlayerList(this);
    }

    /** Loads the data packs' worldgen elements and tags into the registries; problems are printed, not fatal. */
    private void reloadData() {
        try {
            RegistryDataLoader.load(resourceManager, registryAccess.listRegistries().toList(), RegistryDataLoader.WORLD_REGISTRIES, Runnable::run).join();
        } catch (java.util.concurrent.CompletionException e) {
            System.err.println("[stand-in server] " + e.getCause().getMessage());
        }
        java.util.List<String> problems = TagLoader.loadTagsForExistingRegistries(resourceManager, registryAccess);
        if (!problems.isEmpty()) {
            System.err.println("[stand-in server] " + problems.size() + " tag entries name elements the stand-in lacks, e.g. " + problems.get(0));
        }
    }

    public ResourceManager getResourceManager() { return resourceManager; }
    public Commands getCommands() { return commands; }
    public GameRules getGameRules() { return gameRules; }

    /** Console feedback goes to standard output. */
    @Override public void sendSystemMessage(net.minecraft.network.chat.Component message) { System.out.println(message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
    public boolean isReady() { return ready; }
    public boolean isRunning() { return running; }
    public boolean isStopped() { return stopped; }

    /**
     * Generates the chunks within {@code chunkRadius} of the overworld spawn (their features run), running
     * {@code stepDone} after each chunk step, as the game tells the loading screen; then the server is ready.
     */
    public void prepareLevels(int chunkRadius, Runnable stepDone) {
        areaRadius = chunkRadius;
        ServerLevel level = overworld();
        level.getChunkSource().setStepListener(stepDone);
        generateChunksAround(level, new ChunkPos(level.getSharedSpawnPos()), chunkRadius);
        level.getChunkSource().setStepListener(() -> { });
        ready = true;
    }

    /** Generates the chunks within {@code chunkRadius} of a chunk of the given level. */
    public void generateChunksAround(ServerLevel level, ChunkPos center, int chunkRadius) {
        for (int x = -chunkRadius; x <= chunkRadius; x++) {
            for (int z = -chunkRadius; z <= chunkRadius; z++) level.getChunkSource().getChunk(center.x + x, center.z + z, ChunkStatus.FULL, true);
        }
    }

    /** Generates the chunks within the spawn area's radius of a chunk: where a teleport lands. */
    public void generateAreaAround(ServerLevel level, ChunkPos center) {
        generateChunksAround(level, center, areaRadius);
    }

    /** One server tick: queued tasks, then every level. */
    public void tickServer(BooleanSupplier haveTime) {
        if (runningThread == null) runningThread = Thread.currentThread();
        runAllTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(haveTime);
        runAllTasks();
    }

    @Override protected Runnable wrapRunnable(Runnable runnable) { return runnable; }

    /** Asks the server to stop: the runner's loop ends and stops it; {@code waitForShutdown} is ignored (there is no separate thread to join). */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    /** Stops: the queued tasks run, and each level's saved data is written under the world folder. */
    public void stopServer() {
        runAllTasks();
        for (ServerLevel level : levels.values()) level.getDataStorage().saveAndJoin();
        stopped = true;
    }
}
