/*
 * Mod entry point that wires the whole mod into Fabric when the game initializes. It loads and
 * watches the settings, initializes the core, and registers the two dynamic registries. It then
 * registers the stream fluid and particles depending on the environment and settings, the
 * networking and the worldgen features, and adds placed features to overworld biomes. The rest is
 * event handlers for server ticks, server start and stop, level unload, commands and player join.
 * The static streamFluidRegistered flag carries the fluid decision from initialization to the
 * server handlers.
 */
package dev.pritavan.fabric;

import dev.pritavan.PritaVan;
import dev.pritavan.command.StreamsCommands;
import dev.pritavan.config.StreamsSettings;
import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.fabric.net.OffloadNet;
import dev.pritavan.fabric.net.StreamFlowNet;
import dev.pritavan.fabric.particle.StreamParticles;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.bank.BankFeature;
import dev.pritavan.worldgen.bank.BankStyle;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.registry.DynamicRegistries;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.world.level.levelgen.GenerationStep;

public class PritaVanFabric implements ModInitializer {

    /**
     * Set only during onInitialize, before any server exists. The server start handlers read it to
     * decide whether there are stream fluids to exempt.
     */
    private static boolean streamFluidRegistered;

    public static boolean streamFluidRegistered() {
        return streamFluidRegistered;
    }

    @Override
    public void onInitialize() {
        // Settings are loaded before the registrations below, which include the bakedStreamFluid
        // query.
        StreamsSettings.load();
        StreamsSettings.startWatching();
        PritaVan.init();

        DynamicRegistries.register(BankStyle.REGISTRY_KEY, BankStyle.CODEC);
        DynamicRegistries.register(BankFeature.REGISTRY_KEY, BankFeature.CODEC);

        // A dedicated server registers the stream fluid only when the settings ask for it; clients always do.
        boolean baked = net.fabricmc.loader.api.FabricLoader.getInstance().getEnvironmentType()
                == net.fabricmc.api.EnvType.SERVER;
        // Recording the outcome in the flag keeps streamFluidRegistered() and the later handlers
        // in step with what was actually registered.
        if (!baked || dev.pritavan.config.StreamsSettings.bakedStreamFluid()) {
            StreamFluids.register();
            streamFluidRegistered = true;
        }
        // Particles are registered only outside a dedicated server, whatever the fluid setting.
        if (!baked) StreamParticles.register();
        StreamFlowNet.registerCommon();
        OffloadNet.registerCommon();
        // Each feature object is registered under its id through CompatFeature before any biome
        // modification below refers to its placed form.
        dev.pritavan.worldgen.compat.CompatFeature.register(dev.pritavan.worldgen.StreamsWorldgen.RIVER_CARVER_ID,
                dev.pritavan.worldgen.StreamsWorldgen.RIVER_CARVER);
        dev.pritavan.worldgen.compat.CompatFeature.register(dev.pritavan.worldgen.StreamsWorldgen.STREAM_VEGETATION_ID,
                dev.pritavan.worldgen.StreamsWorldgen.STREAM_VEGETATION);
        dev.pritavan.worldgen.compat.CompatFeature.register(dev.pritavan.worldgen.StreamsWorldgen.SNOW_CLEANUP_ID,
                dev.pritavan.worldgen.StreamsWorldgen.SNOW_CLEANUP);
        dev.pritavan.worldgen.compat.CompatFeature.register(dev.pritavan.worldgen.StreamsWorldgen.RIVER_FLOW_ID,
                dev.pritavan.worldgen.StreamsWorldgen.RIVER_FLOW);
        dev.pritavan.worldgen.compat.CompatFeature.register(dev.pritavan.worldgen.StreamsWorldgen.WATER_SKIN_ID,
                dev.pritavan.worldgen.StreamsWorldgen.WATER_SKIN);
        dev.pritavan.worldgen.compat.CompatFeature.register(dev.pritavan.worldgen.StreamsWorldgen.BANK_ROCK_ID,
                dev.pritavan.worldgen.StreamsWorldgen.BANK_ROCK);
        dev.pritavan.worldgen.compat.CompatFeature.register(dev.pritavan.worldgen.StreamsWorldgen.FALLEN_LOG_ID,
                dev.pritavan.worldgen.StreamsWorldgen.FALLEN_LOG);
        dev.pritavan.worldgen.compat.CompatFeature.register(dev.pritavan.worldgen.StreamsWorldgen.BANK_TEMPLATE_ID,
                dev.pritavan.worldgen.StreamsWorldgen.BANK_TEMPLATE);

        // The selector keeps biomes found in the overworld, then drops those that OverworldBiomes
        // reports as belonging to another dimension, judged from each biome's tags.
        final java.util.function.Predicate<net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext> overworldBiomes =
                net.fabricmc.fabric.api.biome.v1.BiomeSelectors.foundInOverworld()
                        .and(ctx -> !dev.pritavan.worldgen.OverworldBiomes.belongsToAnotherDimension(ctx::hasTag));
        // Each placed feature is attached at its own decoration step. Snow cleanup and river flow
        // share TOP_LAYER_MODIFICATION.
        BiomeModifications.addFeature(overworldBiomes,
                GenerationStep.Decoration.LAKES, StreamsWorldgen.RIVER_PLACED);
        BiomeModifications.addFeature(overworldBiomes,
                GenerationStep.Decoration.LOCAL_MODIFICATIONS, StreamsWorldgen.WATER_SKIN_PLACED);
        BiomeModifications.addFeature(overworldBiomes,
                GenerationStep.Decoration.VEGETAL_DECORATION, StreamsWorldgen.STREAM_VEGETATION_PLACED);
        BiomeModifications.addFeature(overworldBiomes,
                GenerationStep.Decoration.TOP_LAYER_MODIFICATION, StreamsWorldgen.SNOW_CLEANUP_PLACED);
        BiomeModifications.addFeature(overworldBiomes,
                GenerationStep.Decoration.TOP_LAYER_MODIFICATION, StreamsWorldgen.RIVER_FLOW_PLACED);
        // Both handlers run at the end of every server tick. StallWatch gets a heartbeat too, but
        // only when its ENABLED flag is on.
        ServerTickEvents.END_SERVER_TICK.register(StreamPrefetcher::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(StreamFlowNet::onServerTick);
        if (dev.pritavan.StallWatch.ENABLED)
            ServerTickEvents.END_SERVER_TICK.register(tick -> dev.pritavan.StallWatch.beatServer());
        // Compat for the mod with id sable is wired only when that mod is loaded.
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("sable")) dev.pritavan.fabric.compat.SableFlowCompat.register();

        // Reloading at each server start picks up settings edited since initialization.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> StreamsSettings.load());
        ServerLifecycleEvents.SERVER_STARTING.register(dev.pritavan.command.RegenPending::applyAtBoot);
        // The fluid exemption runs once as the server starts and again once it has started. Each
        // time it runs only if the fluids were registered.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            if (streamFluidRegistered)
                dev.pritavan.compat.FlowingFluidsCompat.exemptFluidsEarly(server,
                        dev.pritavan.fabric.fluid.StreamFluids.SOURCE,
                        dev.pritavan.fabric.fluid.StreamFluids.FLOWING);
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (streamFluidRegistered) {
                dev.pritavan.compat.FlowingFluidsCompat.exemptFluids(server,
                        dev.pritavan.fabric.fluid.StreamFluids.SOURCE,
                        dev.pritavan.fabric.fluid.StreamFluids.FLOWING);
            }

            // dev trigger: -Dstreamsreflowing.autotrace=<int>,<int> starts an auto trace once the server is up
            String at = System.getProperty("pritavan.autotrace");
            // The value must be two comma-separated integers. For example, "100, -200" calls
            // autoTrace(server, 100, -200). A missing part or a non-number throws a
            // RuntimeException that is logged, so the server start carries on.
            if (at != null && !at.isBlank()) {
                try {
                    String[] p = at.split(",");
                    dev.pritavan.worldgen.StreamPrefetcher.autoTrace(server,
                            Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
                } catch (RuntimeException ex) {
                    dev.pritavan.Constants.LOG.warn("[SR-AUTOTRACE] bad pritavan.autotrace: {}", at, ex);
                }
            }
        });
        // Stopping shuts down the prefetcher first, then clears the active worldgen state.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            StreamPrefetcher.onServerStopping();
            dev.pritavan.worldgen.StreamsWorldgen.clearActive();
        });
        // Runs for each level the server unloads, not only at shutdown.
        ServerLevelEvents.UNLOAD.register((server, world) ->
                dev.pritavan.worldgen.StreamsWorldgen.unloadLevel(world));

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                StreamsCommands.register(dispatcher));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Joining players get the welcome message only when shouldWelcome approves that
            // player.
            if (StreamsCommands.shouldWelcome(handler.player))
                handler.player.sendSystemMessage(StreamsCommands.welcomeMessage());
        });
    }
}
