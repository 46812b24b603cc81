package dev.pritavan.neoforge;

import dev.pritavan.Constants;
import dev.pritavan.PritaVan;
import dev.pritavan.command.RegenPending;
import dev.pritavan.command.StreamsCommands;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.neoforge.net.StreamFlowNet;
import dev.pritavan.neoforge.particle.StreamParticles;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.bank.BankFeature;
import dev.pritavan.worldgen.bank.BankStyle;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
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
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("pritavan")
public class PritaVanNeoForge {

    // Worldgen features, registered on the mod bus.
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(BuiltInRegistries.FEATURE, "pritavan");

    static {
        // Each supplier hands back an instance that already exists in StreamsWorldgen, so the
        // registry binds those same objects under the "pritavan" namespace.
        FEATURES.register("river_carver", () -> StreamsWorldgen.RIVER_CARVER);
        FEATURES.register("stream_vegetation", () -> StreamsWorldgen.STREAM_VEGETATION);
        FEATURES.register("snow_cleanup", () -> StreamsWorldgen.SNOW_CLEANUP);
        FEATURES.register("river_flow", () -> StreamsWorldgen.RIVER_FLOW);
        FEATURES.register("water_skin", () -> StreamsWorldgen.WATER_SKIN);
        FEATURES.register("bank_rock", () -> StreamsWorldgen.BANK_ROCK);
        FEATURES.register("fallen_log", () -> StreamsWorldgen.FALLEN_LOG);
        FEATURES.register("bank_template", () -> StreamsWorldgen.BANK_TEMPLATE);
    }

    public PritaVanNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        PritaVan.init();
        // The static block has already queued the eight features before this runs. Attaching the
        // register to the mod bus is what makes them register during the registry event.
        FEATURES.register(modEventBus);

        // Common and client configs; the hot flags are refreshed whenever a config loads or reloads.
        modContainer.registerConfig(ModConfig.Type.COMMON, StreamsConfigNeo.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, StreamsConfigNeo.CLIENT_SPEC);
        // Both the first load and any later reload refresh the flags, so cached values never
        // outlive a config change.
        modEventBus.addListener((ModConfigEvent.Loading e) -> StreamsConfigNeo.refreshHotFlags());
        modEventBus.addListener((ModConfigEvent.Reloading e) -> StreamsConfigNeo.refreshHotFlags());

        // Bank Module data-pack registries (mod bus).
        modEventBus.addListener((DataPackRegistryEvent.NewRegistry e) -> {
            e.dataPackRegistry(BankStyle.REGISTRY_KEY, BankStyle.CODEC);
            e.dataPackRegistry(BankFeature.REGISTRY_KEY, BankFeature.CODEC);
        });

        // Per-tick prefetcher.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
                StreamPrefetcher.onServerTick(e.getServer()));

        // A server player's teleport destination is queued as urgent.
        NeoForge.EVENT_BUS.addListener((EntityTeleportEvent e) -> {
            if (!(e.getEntity() instanceof ServerPlayer)) return;
            // Math.floor is used rather than an int cast so that negative coordinates round toward
            // the block that contains them. For example, -0.5 becomes -1, whereas a plain cast
            // would give 0.
            StreamPrefetcher.submitUrgentAt(e.getTargetLevel(),
                    (int) Math.floor(e.getTargetX()), (int) Math.floor(e.getTargetZ()));
        });

        // Pending regeneration is applied before the server finishes starting.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) ->
                RegenPending.applyAtBoot(e.getServer()));

        // Opt-in autotrace: -Dstreamsreflowing.autotrace takes two comma-separated integers.
        // No-op unless the property is set.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            String at = System.getProperty("pritavan.autotrace");
            if (at == null || at.isBlank()) return;
            try {
                // If there are fewer than two parts, p[1] throws. A non-integer part throws
                // NumberFormatException. Both are caught below, logged with the raw value, and
                // server start goes ahead.
                String[] p = at.split(",");
                StreamPrefetcher.autoTrace(
                        e.getServer(), Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
            } catch (RuntimeException ex) {
                Constants.LOG.warn("[SR-AUTOTRACE] bad pritavan.autotrace: {}", at, ex);
            }
        });

        // Clear the active worldgen state on server stop.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) ->
                StreamsWorldgen.clearActive());

        // On level unload, drop the level's stream state and the server flow grid, or on the
        // client the client flow grids.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
            var level = e.getLevel();
            // Unloading any server level clears the whole StreamFlowGrid, because clear() takes no
            // level argument.
            if (level instanceof ServerLevel sl) {
                StreamsWorldgen.unloadLevel(sl);
                StreamFlowGrid.clear();
            } else if (level instanceof Level l && l.isClientSide()) {
                ClientFlowGrids.clear();
            }
        });

        // Server-side commands.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                StreamsCommands.register(e.getDispatcher()));

        // Welcome message on login when it is due.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only server players get the welcome message, and only when shouldWelcome agrees.
            if (e.getEntity() instanceof ServerPlayer sp
                    && StreamsCommands.shouldWelcome(sp)) {
                sp.sendSystemMessage(StreamsCommands.welcomeMessage());
            }
        });

        // Stream fluids.
        StreamFluids.register(modEventBus);

        // Stream particles.
        StreamParticles.register(modEventBus);

        // Flow sync: payload registration, chunk sends and client-side chunk unloads.
        modEventBus.addListener((RegisterPayloadHandlersEvent e) ->
                StreamFlowNet.register(e));
        // Runs each time a chunk is sent to a watching player, so the flow data can follow that
        // chunk.
        NeoForge.EVENT_BUS.addListener((ChunkWatchEvent.Sent e) ->
                StreamFlowNet.onChunkSent(e));
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> {
            var level = e.getLevel();
            // Only client-side chunk unloads are forwarded, and server-side unloads are ignored.
            // The chunk coordinates are passed rather than the chunk itself.
            if (level instanceof Level l && l.isClientSide()) {
                var cp = e.getChunk().getPos();
                StreamFlowNet.onClientChunkUnload(cp.x(), cp.z());
            }
        });
    }
}
