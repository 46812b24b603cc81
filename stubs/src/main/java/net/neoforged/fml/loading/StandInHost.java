// Stand-in for NeoForge FML: the host runner. It does the loader's part and no more: reads
// META-INF/neoforge.mods.toml from the classpath, starts Mixin with each mod's mixin config and runs
// in the class loader that applies them, constructs each mod's @Mod class (found by scanning the
// classpath) with its mod bus and container and registers its @EventBusSubscriber classes, fires
// the registry, config, payload and (with --client) client setup events on the mod bus in NeoForge's
// order, then starts the stand-in server with NeoForge's game events, generates the spawn area,
// ticks, and runs the commands read from standard input until "stop".
//
// Usage: java -cp <classpath> net.neoforged.fml.loading.StandInHost [--seed N] [--client]
//            [--gameDir DIR] [--radius CHUNKS]
package net.neoforged.fml.loading;

import com.mojang.serialization.Codec;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.fml.loading.StandInHostBase;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInHost extends StandInHostBase {
    private final List<ModContainer> mods = new ArrayList<>();
    /** The fluid models the client setup registered, kept for the client's use. */
    private RegisterFluidModelsEvent fluidModels;

    public StandInHost(long seed, boolean client, Path gameDir, int radius, PrintStream out) {
        super(seed, client, gameDir, radius, out);
    }

    public static void main(String[] args) throws Throwable {
        // The bus logs through log4j-api; with no log4j implementation on the classpath it uses
        // log4j-api's own simple logger, chosen here so it does not first report the missing one.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (relaunch(StandInHost.class, "META-INF/neoforge.mods.toml", args)) return;
        Object[] a = parseArgs(args);
        StandInHost host = new StandInHost((Long) a[0], (Boolean) a[1], (Path) a[2], (Integer) a[3], System.out);
        host.start();
        host.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }

    /** Loads the mods of META-INF/neoforge.mods.toml and starts the server (and the client with --client). */
    public void start() {
        loadMods(readModsToml("META-INF/neoforge.mods.toml"), Map.of());
        startServer();
    }

    /**
     * Loads mods as NeoForge does: construct, registries, configs, payloads, then the client setup on a
     * client. A mod whose class is given in {@code modClasses} is not looked up by scanning.
     */
    public void loadMods(List<ModInfo> infos, Map<String, Class<?>> modClasses) {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        System.setProperty("neoforge.gameDir", gameDir.toString());
        ModList.get().add(new ModContainer("minecraft", "stand-in"));
        ModList.get().add(new ModContainer("neoforge", "stand-in"));
        out.println("[StandInHost] NeoForge: loading mods " + infos.stream().map(ModInfo::modId).toList() + " (" + FMLEnvironment.dist + ")");
        List<Annotated> modClassesFound = modClasses.size() == infos.size() ? List.of() : scanAnnotated("Lnet/neoforged/fml/common/Mod;");
        List<Annotated> subscribers = scanAnnotated("Lnet/neoforged/fml/common/EventBusSubscriber;");
        for (ModInfo info : infos) {
            ModContainer container = new ModContainer(info.modId(), info.version());
            ModList.get().add(container);
            mods.add(container);
            Class<?> modClass = modClasses.containsKey(info.modId()) ? modClasses.get(info.modId())
                    : load(modClassesFound.stream().filter(c -> info.modId().equals(c.attributes().get("value"))).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No @Mod(\"" + info.modId() + "\") class on the classpath")).className());
            construct(container, modClass);
            for (Annotated s : subscribers) {
                if (!info.modId().equals(s.attributes().get("modid"))) continue;
                Object dists = s.attributes().get("value");
                if (dists instanceof List<?> list && !list.contains(FMLEnvironment.dist.name())) continue;
                subscribe(container.getEventBus(), load(s.className()));
            }
        }
        for (Registry<?> registry : registriesInOrder()) postToMods(new RegisterEvent(registry.key(), registry));
        for (ModContainer container : mods) {
            for (ModConfig config : container.getConfigs().values()) {
                if (config.getType() == ModConfig.Type.CLIENT && !client || config.getType() == ModConfig.Type.SERVER) continue;
                try {
                    config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
                } catch (IOException e) {
                    throw new UncheckedIOException("loading config " + config.getFileName(), e);
                }
                container.getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
        postToMods(new RegisterPayloadHandlersEvent());
        if (client) {
            minecraft = new Minecraft();
            postToMods(new RegisterParticleProvidersEvent(minecraft.particleEngine));
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            postToMods(setup);
            setup.runQueuedWork();
            fluidModels = new RegisterFluidModelsEvent();
            postToMods(fluidModels);
            ClientPacketListener.PAYLOAD_RECEIVERS.add((listener, payload) ->
                    NetworkRegistry.handleClientbound(payload, Minecraft.getInstance().player));
        }
    }

    /** Calls the mod's constructor, giving each parameter its mod bus, container or side, as FML does. */
    private void construct(ModContainer container, Class<?> modClass) {
        Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
            else throw new IllegalStateException("Mod constructor parameter of unknown type " + types[i].getName() + " in " + modClass.getName());
        }
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing mod " + container.getModId() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + container.getModId(), e);
        }
    }

    /** Registers each static @SubscribeEvent method: mod-bus events (IModBusEvent) on the mod bus, the others on the game bus. */
    @SuppressWarnings("unchecked")
    private static void subscribe(IEventBus modBus, Class<?> subscriber) {
        for (Method m : subscriber.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            (IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS).addListener(type, event -> {
                try {
                    m.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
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
        TeleportCommand.TELEPORT_HOOKS.add((entity, level, to) -> NeoForge.EVENT_BUS.post(new EntityTeleportEvent(entity, level, to.x, to.y, to.z)));
        applyBiomeModifiers("neoforge/biome_modifier", "neoforge:add_features");
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        prepareLevels();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (client) joinClient();
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer(() -> true);
        reportNewChunks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        if (minecraft != null) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            minecraft.runTick(true);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    @Override
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        if (localPlayer != null) {
            server.getPlayerList().remove(localPlayer);
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
        }
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        server.stopServer();
    }

    @Override
    protected void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, true));
    }

    @Override
    protected void onChunkWatch(ServerPlayer player, ChunkPos pos, ServerLevel level) {
        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, pos, level));
    }

    @Override
    protected void onClientChunkLoad(ClientLevel level, LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, false));
    }

    @Override
    protected void onClientChunkUnload(ClientLevel level, LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
    }

    @Override
    protected void onPlayerLoggedIn(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The fluid models the mods registered (client only). */
    public RegisterFluidModelsEvent fluidModels() { return fluidModels; }
}
