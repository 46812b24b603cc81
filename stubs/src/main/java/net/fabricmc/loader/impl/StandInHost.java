// Stand-in for the Fabric loader: the host runner. It does the loader's part and no more: reads the
// mods' fabric.mod.json from the classpath, creates their "main" (and with --client "client")
// entrypoints, fires Fabric API's registration and lifecycle events in Fabric's order around the
// stand-in server, generates the spawn area, ticks, and runs the commands read from standard input
// until "stop".
//
// Usage: java -cp <classpath> net.fabricmc.loader.impl.StandInHost [--seed N] [--client]
//            [--gameDir DIR] [--radius CHUNKS]
package net.fabricmc.loader.impl;

import com.mojang.serialization.JsonOps;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.registry.DynamicRegistries;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StandInHost {
    private static final String STOP = "stop";
    private static final long TICK_MILLIS = 50;

    private final MinecraftServer server;
    private final CommandSource printer;
    private CommandSourceStack console;
    private final boolean client;
    private Minecraft minecraft;
    private ServerPlayer localPlayer;
    /** The chunks the client has been sent. */
    private final Set<Long> sentChunks = new HashSet<>();

    private StandInHost(MinecraftServer server, boolean client, PrintStream out) {
        this.server = server;
        this.client = client;
        this.printer = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                out.println(message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }
        };
    }

    public static void main(String[] args) {
        // With no --seed the world seed is 0, whereas Minecraft picks a random seed when none is
        // given.
        long seed = 0;
        boolean client = false;
        Path gameDir = Path.of("run");
        int radius = MinecraftServer.SPAWN_RADIUS;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--seed" -> seed = Long.parseLong(args[++i]);
                case "--client" -> client = true;
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--radius" -> radius = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]
                        + "; use [--seed N] [--client] [--gameDir DIR] [--radius CHUNKS]");
            }
        }
        MinecraftServer server = start(seed, client, gameDir, radius, System.out);
        run(server, new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }

    private static StandInHost current;

    /**
     * Starts a run: entrypoints, registration, the server with its spawn area, and with
     * {@code client} the in-process client joined to it. Returns the running server.
     */
    public static MinecraftServer start(long seed, boolean client, Path gameDir, int radius, PrintStream out) {
        StandInLoader loader = StandInLoader.INSTANCE;
        loader.configure(client ? EnvType.CLIENT : EnvType.SERVER, gameDir);
        out.println("[StandInHost] Loading mods " + loader.mods().keySet() + " (" + loader.getEnvironmentType() + ")");
        for (ModInitializer main : loader.entrypoints("main", ModInitializer.class)) main.onInitialize();
        if (client) {
            for (ClientModInitializer entry : loader.entrypoints("client", ClientModInitializer.class)) entry.onInitializeClient();
        }

        for (DynamicRegistries.Added<?> added : DynamicRegistries.added()) {
            if (!VanillaRegistries.ADDED_REGISTRIES.contains(added.key())) VanillaRegistries.ADDED_REGISTRIES.add(added.key());
        }
        MinecraftServer server = new MinecraftServer(seed, gameDir.toAbsolutePath().resolve("world"));
        loadDynamicRegistries(server);
        applyBiomeModifications(server);
        StandInHost host = new StandInHost(server, client, out);
        current = host;
        // Fires the command registration event once, here at start; Fabric fires it again each
        // time the server reloads its data packs.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                new CommandBuildContext(server.registryAccess()),
                client ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED);

        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        if (client) {
            // The client shows the loading screen while the spawn area is generated, a frame after each chunk step.
            host.minecraft = new Minecraft();
            host.minecraft.setScreen(new LevelLoadingScreen());
        }
        server.prepareLevels(radius, () -> { if (host.minecraft != null) host.minecraft.runTick(false); });
        // The console stands at the spawn, taken once the spawn area is generated.
        host.console = new CommandSourceStack(host.printer, Vec3.atBottomCenterOf(server.overworld().getSharedSpawnPos()), Vec2.ZERO,
                server.overworld(), Commands.LEVEL_OWNERS, "Server", Component.literal("Server"), server, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        out.println("[StandInHost] Done: seed " + seed + ", " + server.overworld().getChunkSource().getLoadedChunksCount()
                + " chunks generated. Type commands, \"stop\" to end.");
        if (client) host.joinClient();
        return server;
    }

    /** Ticks the server (and client) 20 times a second, running each line read as a command, until "stop", the end of input or a halt. */
    public static void run(MinecraftServer server, Reader input) {
        StandInHost host = current;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(input)) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                lines.add(STOP);
            }
        }, "StandInHost console");
        reader.setDaemon(true);
        reader.start();
        try {
            while (server.isRunning()) {
                long tickStart = System.nanoTime();
                host.tick();
                String line = lines.poll(Math.max(0, TICK_MILLIS - (System.nanoTime() - tickStart) / 1_000_000), TimeUnit.MILLISECONDS);
                for (; line != null; line = lines.poll()) {
                    if (line.isBlank()) continue;
                    if (line.trim().equals(STOP)) {
                        host.stop();
                        return;
                    }
                    host.command(line.trim());
                }
            }
            // halted by the game (halt): stopped as "stop" does
            host.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            host.stop();
        }
    }

    /** Runs one command line as the console. */
    public static void command(String line) {
        current.server.getCommands().performPrefixedCommand(current.console, line);
    }

    /** One tick of the server, then of the client when there is one. */
    public void tick() {
        server.tickServer(() -> true);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        if (minecraft != null) {
            sendNewChunks();
            minecraft.runTick(true);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        }
    }

    /** Stops as Fabric does: SERVER_STOPPING, the client leaves, each level unloads, the server stops. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        if (minecraft != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.getConnection(), minecraft);
            server.getPlayerList().remove(localPlayer);
        }
        for (ServerLevel level : server.getAllLevels()) ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
        server.stopServer();
    }

    /** The in-process client: a player joins the server over a connection, sees the chunks around it, and the loading screen closes. */
    private void joinClient() {
        ServerLevel overworld = server.overworld();
        minecraft.setSingleplayerServer(server);
        // The UUID comes from the bare name, whereas Minecraft derives an offline player's UUID
        // from "OfflinePlayer:" plus the name, so the two differ for "Player".
        UUID id = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
        localPlayer = new ServerPlayer(server, overworld, "Player", id);
        Connection clientEnd = new Connection();
        Connection.connect(localPlayer.connection.connection, clientEnd);
        ClientPacketListener listener = new ClientPacketListener(minecraft, clientEnd, server.registryAccess());
        ClientLevel level = new ClientLevel(minecraft, listener, overworld);
        minecraft.setLevel(level);
        LocalPlayer player = new LocalPlayer(minecraft, level, listener, "Player", id);
        minecraft.player = player;
        // Both sides of the player stand exactly at the world spawn, whereas vanilla spreads a new
        // overworld player's position around it by the spawnRadius game rule.
        Vec3 spawn = Vec3.atBottomCenterOf(overworld.getSharedSpawnPos());
        localPlayer.setPos(spawn);
        player.setPos(spawn);
        ParticleProviderRegistry.getInstance().factories().forEach(this::registerParticle);
        server.getPlayerList().placeNewPlayer(localPlayer);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(localPlayer.connection,
                payload -> ServerPlayNetworking.send(localPlayer, payload), server);
        sendNewChunks();
        minecraft.setScreen(null);
    }

    /** The client is sent each finished chunk around its player that it does not have yet, and forgets each that left its view. */
    private void sendNewChunks() {
        ServerLevel overworld = server.overworld();
        ChunkMap chunkMap = overworld.getChunkSource().chunkMap;
        for (LevelChunk chunk : overworld.getChunkSource().loadedChunks()) {
            // The client is sent only finished chunks.
            if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL) && !sentChunks.contains(chunk.getPos().toLong())
                    && chunkMap.getPlayers(chunk.getPos(), false).contains(localPlayer)) {
                sentChunks.add(chunk.getPos().toLong());
                minecraft.level.getChunkSource().replaceWithPacketData(chunk.getPos().x(), chunk.getPos().z());
                ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(minecraft.level, chunk);
            }
        }
        for (Iterator<Long> held = sentChunks.iterator(); held.hasNext(); ) {
            long key = held.next();
            ChunkPos pos = new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key));
            if (chunkMap.getPlayers(pos, false).contains(localPlayer)) continue;
            held.remove();
            ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(minecraft.level, minecraft.level.getChunkSource().getChunk(pos.x(), pos.z(), false));
            minecraft.level.getChunkSource().drop(pos);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> void registerParticle(ParticleType<?> type, ParticleProviderRegistry.PendingParticleFactory<?> factory) {
        minecraft.particleEngine.register((ParticleType<T>) type,
                sprites -> (ParticleProvider<T>) ((ParticleProviderRegistry.PendingParticleFactory<T>) factory).create(sprites));
    }

    /** Fills each registry added through DynamicRegistries from data/<namespace>/<registry path>/*.json. */
    private static void loadDynamicRegistries(MinecraftServer server) {
        for (DynamicRegistries.Added<?> added : DynamicRegistries.added()) loadRegistry(server, added);
    }

    private static <T> void loadRegistry(MinecraftServer server, DynamicRegistries.Added<T> added) {
        Registry<T> registry = server.registryAccess().lookupOrThrow(added.key());
        // Entries are parsed with plain JsonOps, not with the registry-aware ops Minecraft's
        // registry loader gives codecs, so a codec here does not look other registry entries up by
        // id.
        DataFiles.forEachJson(added.key(), (id, json) -> registry.register(
                net.minecraft.resources.ResourceKey.create(added.key(), id),
                added.codec().parse(JsonOps.INSTANCE, json).getOrThrow(
                        message -> new IllegalStateException("Bad " + id + " in " + added.key() + ": " + message))));
    }

    /** Adds the features of BiomeModifications to the selected biomes, as Fabric does while the server loads. */
    private static void applyBiomeModifications(MinecraftServer server) {
        Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        Registry<PlacedFeature> placed = server.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
        Set<Holder<Biome>> overworldBiomes = server.overworld().getChunkSource().getGenerator().getBiomeSource().possibleBiomes();
        biomes.listElements().forEach(biome -> {
            BiomeSelectionContext context = new BiomeSelectionContext(biome, overworldBiomes.contains(biome));
            for (BiomeModifications.AddedFeature added : BiomeModifications.addedFeatures()) {
                if (!added.selector().test(context)) continue;
                Holder<PlacedFeature> feature = placed.get(added.feature())
                        .orElseThrow(() -> new IllegalStateException("Couldn't find placed feature " + added.feature().identifier()));
                biome.value().getGenerationSettings().addFeature(added.step(), feature);
            }
        });
    }
}
