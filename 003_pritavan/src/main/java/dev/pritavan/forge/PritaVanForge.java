/*
 * Serves as the Forge entry point for the mod. A static block queues the worldgen features on a
 * DeferredRegister. The constructor runs PritaVan.init and wires the mod bus (features, fluids,
 * particles, configs, the BankStyle datapack registry). It then adds Forge bus listeners for
 * server ticks and lifecycle, level and chunk load or unload, chunk watching, player moves, logins
 * and commands. Per-server and per-level state in StreamPrefetcher, StreamsWorldgen,
 * StreamFlowNet, StreamFlowGrid, ClientFlowGrids and RTFFlowUnderlay is filled and cleared through
 * these events.
 */
package dev.pritavan.forge;

import dev.pritavan.PritaVan;
import dev.pritavan.command.RegenPending;
import dev.pritavan.command.StreamsCommands;
import dev.pritavan.compat.FlowingFluidsCompat;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.RTFFlowUnderlay;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.forge.fluid.StreamFluids;
import dev.pritavan.forge.net.StreamFlowNet;
import dev.pritavan.forge.particle.StreamParticles;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.bank.BankStyle;
import dev.pritavan.worldgen.compat.RTFBridge;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.api.distmarker.Dist;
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
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DataPackRegistryEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Forge constructs this class when it loads the mod with id pritavan.
 */
@Mod("pritavan")
public class PritaVanForge {

    /**
     * Each supplier only returns an existing StreamsWorldgen instance. The suppliers are called
     * when the registry event fires, not when they are added.
     */
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(ForgeRegistries.FEATURES, "pritavan");
    static {
        FEATURES.register("river_carver", () -> StreamsWorldgen.RIVER_CARVER);
        FEATURES.register("stream_vegetation", () -> StreamsWorldgen.STREAM_VEGETATION);
        FEATURES.register("snow_cleanup", () -> StreamsWorldgen.SNOW_CLEANUP);
        FEATURES.register("river_flow", () -> StreamsWorldgen.RIVER_FLOW);
        FEATURES.register("water_skin", () -> StreamsWorldgen.WATER_SKIN);
        FEATURES.register("bank_rock", () -> StreamsWorldgen.BANK_ROCK);
        FEATURES.register("fallen_log", () -> StreamsWorldgen.FALLEN_LOG);
        FEATURES.register("bank_template", () -> StreamsWorldgen.BANK_TEMPLATE);
    }

    public PritaVanForge() {
        // PritaVan.init runs before anything is attached to either event bus.
        PritaVan.init();
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // Attaching the register to the mod bus is what makes the static-block entries register
        // during the registry event.
        FEATURES.register(bus);
        StreamFluids.register(bus);
        // Particles always register off a dedicated server, and on one only when
        // serverStreamParticlesFromFile returns true.
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER
                || StreamsConfigForge.serverStreamParticlesFromFile())
            StreamParticles.register(bus);
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, StreamsConfigForge.SPEC);
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.CLIENT, StreamsConfigForge.CLIENT_SPEC);
        // refreshHotFlags runs on both the first config load and every reload.
        bus.addListener((ModConfigEvent.Loading e) -> StreamsConfigForge.refreshHotFlags());
        bus.addListener((ModConfigEvent.Reloading e) -> StreamsConfigForge.refreshHotFlags());

        // BankStyle becomes a datapack registry decoded with its codec.
        bus.addListener((DataPackRegistryEvent.NewRegistry e) ->
                e.dataPackRegistry(BankStyle.REGISTRY_KEY,
                        BankStyle.CODEC));

        MinecraftForge.EVENT_BUS.addListener(
                (TickEvent.ServerTickEvent e) -> {
                    // The server tick event fires in both START and END phases, so filtering keeps
                    // this work to once per tick, after the tick.
                    if (e.phase != TickEvent.Phase.END) return;
                    // Within each tick the prefetcher runs before the flow network.
                    StreamPrefetcher.onServerTick(e.getServer());
                    StreamFlowNet.onServerTick(e.getServer());
                });
        MinecraftForge.EVENT_BUS.addListener(
                (ServerAboutToStartEvent e) -> RegenPending.applyAtBoot(e.getServer()));
        MinecraftForge.EVENT_BUS.addListener(
                (ServerStartedEvent e) -> FlowingFluidsCompat
                        .exemptFluids(e.getServer(), StreamFluids.SOURCE.get(), StreamFluids.FLOWING.get()));
        MinecraftForge.EVENT_BUS.addListener(
                (ServerStoppingEvent e) -> {
                    // On stopping, the prefetcher is shut down, active worldgen state is cleared
                    // and the flow network is cleared, in that order.
                    StreamPrefetcher.onServerStopping();
                    StreamsWorldgen.clearActive();
                    StreamFlowNet.clear();
                });
        MinecraftForge.EVENT_BUS.addListener(
                (LevelEvent.Unload e) -> {
                    LevelAccessor unloaded = e.getLevel();
                    // Unloading any server level clears the whole StreamFlowGrid, not just that
                    // level's entries. On a Level where isClientSide is true, the client grids are
                    // cleared instead.
                    if (unloaded instanceof ServerLevel level) {
                        StreamsWorldgen.unloadLevel(level);
                        StreamFlowGrid.clear();
                    } else if (unloaded instanceof Level clientLevel && clientLevel.isClientSide())
                        ClientFlowGrids.clear();
                });

        StreamFlowNet.register();
        MinecraftForge.EVENT_BUS.addListener(
                (ChunkWatchEvent.Watch e) -> {
                    // Each watch event is passed to noteWatchEvent before onChunkWatch.
                    StreamFlowNet.noteWatchEvent(e);
                    StreamFlowNet.onChunkWatch(e);
                });
        MinecraftForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerChangedDimensionEvent e) -> {
                    Player player = e.getEntity();
                    // Dimension change and logout make the same forget call for the server player.
                    if (player instanceof ServerPlayer serverPlayer) StreamFlowNet.forget(serverPlayer);
                });
        MinecraftForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) -> {
                    Player player = e.getEntity();
                    if (player instanceof ServerPlayer serverPlayer) StreamFlowNet.forget(serverPlayer);
                });

        MinecraftForge.EVENT_BUS.addListener(
                (ChunkEvent.Load e) -> {
                    // Underlays are stored only for the OVERWORLD dimension, keyed by the isClientSide
                    // flag and by chunk coordinates. The >> 4 divides by 16 rounding down, so 31
                    // becomes 1 and -1 stays -1.
                    if (!(e.getLevel() instanceof Level clientLevel)) return;
                    if (!clientLevel.dimension().equals(Level.OVERWORLD)) return;
                    // Chunks without an underlay from RTFBridge store nothing.
                    byte[] underlay = RTFBridge.flowUnderlay(e.getChunk());
                    if (underlay != null)
                        RTFFlowUnderlay.put(clientLevel.isClientSide(),
                                e.getChunk().getPos().getMinBlockX() >> 4,
                                e.getChunk().getPos().getMinBlockZ() >> 4, underlay);
                });
        // Two separate unload listeners are registered. For a client overworld chunk, this one
        // removes the cached underlay and the next one notifies StreamFlowNet.
        MinecraftForge.EVENT_BUS.addListener(
                (ChunkEvent.Unload e) -> {
                    // Removal acts only in the OVERWORLD dimension, where underlays are stored.
                    if (e.getLevel() instanceof Level clientLevel
                            && clientLevel.dimension().equals(Level.OVERWORLD))
                        RTFFlowUnderlay.remove(clientLevel.isClientSide(),
                                e.getChunk().getPos().getMinBlockX() >> 4,
                                e.getChunk().getPos().getMinBlockZ() >> 4);
                });
        MinecraftForge.EVENT_BUS.addListener(
                (ChunkEvent.Unload e) -> {
                    // This second unload listener acts only where isClientSide is true and only in the
                    // OVERWORLD dimension.
                    if (e.getLevel() instanceof Level u && u.isClientSide()
                            && u.dimension().equals(Level.OVERWORLD)) {
                        ChunkPos p = e.getChunk().getPos();
                        StreamFlowNet.onClientChunkUnload(p.x, p.z);
                    }
                });
        // Commands are registered each time the dispatcher is rebuilt and the event fires.
        MinecraftForge.EVENT_BUS.addListener(
                (RegisterCommandsEvent e) ->
                        StreamsCommands.register(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedInEvent e) -> {
                    Player player = e.getEntity();
                    // The welcome message goes only to server players approved by shouldWelcome.
                    if (player instanceof ServerPlayer serverPlayer
                            && StreamsCommands.shouldWelcome(serverPlayer))
                        serverPlayer.sendSystemMessage(
                                StreamsCommands.welcomeMessage());
                });
    }
}
