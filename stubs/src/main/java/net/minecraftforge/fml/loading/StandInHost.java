// Stand-in for Forge FML: the host runner. It does the loader's part and no more: reads
// META-INF/mods.toml from the classpath, starts Mixin with each mod's mixin config and runs in the
// class loader that applies them, constructs each mod's @Mod class (found by scanning the classpath)
// with its mod bus and registers its @Mod.EventBusSubscriber classes, fires the registry, config and
// (with --client) client setup events on the mod bus in Forge's order, then starts the stand-in
// server with Forge's game events, generates the spawn area, ticks, and runs the commands read from
// standard input until "stop".
//
// Usage: java -cp <classpath> net.minecraftforge.fml.loading.StandInHost [--seed N] [--client]
//            [--gameDir DIR] [--radius CHUNKS]
package net.minecraftforge.fml.loading;

import com.mojang.serialization.Codec;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.DataPackRegistryEvent;
import net.minecraftforge.registries.RegisterEvent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInHost extends StandInHostBase {
    private final List<ModContainer> mods = new ArrayList<>();
    /** What the client setup registered, kept for the client's use (block tints). */
    private RegisterColorHandlersEvent.Block blockColors;

    public StandInHost(long seed, boolean client, Path gameDir, int radius, PrintStream out) {
        super(seed, client, gameDir, radius, out);
    }

    public static void main(String[] args) throws Throwable {
        if (relaunch(StandInHost.class, "META-INF/mods.toml", args)) return;
        Object[] a = parseArgs(args);
        StandInHost host = new StandInHost((Long) a[0], (Boolean) a[1], (Path) a[2], (Integer) a[3], System.out);
        host.start();
        host.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }

    /** Loads the mods of META-INF/mods.toml and starts the server (and the client with --client). */
    public void start() {
        loadMods(readModsToml("META-INF/mods.toml"), Map.of());
        startServer();
    }

    /**
     * Loads mods as Forge does: construct, registries, configs, then the client setup on a client. A mod
     * whose class is given in {@code modClasses} is not looked up by scanning.
     */
    public void loadMods(List<ModInfo> infos, Map<String, Class<?>> modClasses) {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        System.setProperty("forge.gameDir", gameDir.toString());
        ModList.get().add(new ModContainer("minecraft", "stand-in"));
        ModList.get().add(new ModContainer("forge", "stand-in"));
        out.println("[StandInHost] Forge: loading mods " + infos.stream().map(ModInfo::modId).toList() + " (" + FMLEnvironment.dist + ")");
        List<Annotated> modClassesFound = modClasses.size() == infos.size() ? List.of() : scanAnnotated("Lnet/minecraftforge/fml/common/Mod;");
        List<Annotated> subscribers = scanAnnotated("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;");
        for (ModInfo info : infos) {
            ModContainer container = new ModContainer(info.modId(), info.version());
            ModList.get().add(container);
            mods.add(container);
            Class<?> modClass = modClasses.containsKey(info.modId()) ? modClasses.get(info.modId())
                    : load(modClassesFound.stream().filter(c -> info.modId().equals(c.attributes().get("value"))).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No @Mod(\"" + info.modId() + "\") class on the classpath")).className());
            ModLoadingContext.get().setActiveContainer(container);
            try {
                modClass.getDeclaredConstructor().newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Constructing mod " + info.modId() + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct mod " + info.modId(), e);
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
            for (Annotated s : subscribers) {
                // A subscriber is registered only when its modid attribute names this mod; one
                // that leaves modid out is skipped, while Forge falls back to the id of the mod
                // being loaded.
                if (!info.modId().equals(s.attributes().get("modid"))) continue;
                Object dists = s.attributes().get("value");
                if (dists instanceof List<?> list && !list.contains(FMLEnvironment.dist.name())) continue;
                boolean modBus = "MOD".equals(s.attributes().get("bus"));
                (modBus ? container.getEventBus() : MinecraftForge.EVENT_BUS).register(load(s.className()));
            }
        }
        for (Registry<?> registry : registriesInOrder()) postToMods(new RegisterEvent(registry.key(), registry));
        for (ModContainer container : mods) {
            for (ModConfig config : container.getConfigs().values()) {
                // SERVER configs are skipped here and are not loaded in this method; Forge loads
                // them per world when the server starts.
                if (config.getType() == ModConfig.Type.CLIENT && !client || config.getType() == ModConfig.Type.SERVER) continue;
                try {
                    config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
                } catch (IOException e) {
                    throw new UncheckedIOException("loading config " + config.getFileName(), e);
                }
                container.getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
        if (client) {
            minecraft = new Minecraft();
            blockColors = new RegisterColorHandlersEvent.Block();
            postToMods(blockColors);
            postToMods(new RegisterParticleProvidersEvent(minecraft.particleEngine));
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            postToMods(setup);
            setup.runQueuedWork();
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, StandInHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void postToMods(Event event) {
        for (ModContainer container : mods) container.getEventBus().post(event);
    }

    /** The server: its data-pack registries, biome modifiers, commands and start events, then the spawn area. */
    public void startServer() {
        Map<ResourceKey<? extends Registry<?>>, Codec<?>> dataPack = new LinkedHashMap<>();
        DataPackRegistryEvent.NewRegistry newRegistries = new DataPackRegistryEvent.NewRegistry();
        postToMods(newRegistries);
        newRegistries.getRegistries().forEach(r -> dataPack.put(r.key(), r.codec()));
        createServer(dataPack);
        applyBiomeModifiers("forge/biome_modifier", "forge:add_features");
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        prepareLevels();
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (client) joinClient();
    }

    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tickServer(() -> true);
        reportNewChunks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        if (minecraft != null) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            minecraft.runTick(true);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    @Override
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        if (localPlayer != null) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(localPlayer));
            server.getPlayerList().remove(localPlayer);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
        }
        for (ServerLevel level : server.getAllLevels()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        server.stopServer();
    }

    @Override
    protected void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        // Every server chunk load is reported as new, unlike Forge, which passes whether the chunk
        // was just generated.
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk, true));
    }

    @Override
    protected void onChunkWatch(ServerPlayer player, ChunkPos pos, ServerLevel level) {
        MinecraftForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, pos, level));
    }

    @Override
    protected void onClientChunkLoad(ClientLevel level, LevelChunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk, false));
    }

    @Override
    protected void onClientChunkUnload(ClientLevel level, LevelChunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
    }

    @Override
    protected void onPlayerLoggedIn(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }
}
