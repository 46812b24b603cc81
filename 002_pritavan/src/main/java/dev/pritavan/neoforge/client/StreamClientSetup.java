/*
 * Wires the mod's client side into NeoForge through three handlers: client setup,
 * particle-provider registration and fluid-model registration. Client setup registers the config
 * screen factory. It also attaches per-tick listeners on the game event bus, which drive the
 * particle scanner, physics compat, flow sweep, frame diagnostics, tint updates and network
 * draining, plus a client chunk-load hook for tint. Some of these listeners are attached only when
 * a flag is set at setup time. Particle registration hands the splash and foam sprite sets to
 * StreamParticleScanner, whose tick listener is one of those added at setup.
 */
package dev.pritavan.neoforge.client;

import dev.pritavan.client.StreamsConfigScreen;
import dev.pritavan.client.HarnessPilot;
import dev.pritavan.client.StreamTint;
import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.client.FrameDiag;
import dev.pritavan.flow.RTFFlowClientSweep;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import dev.pritavan.StallWatch;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.neoforge.compat.DistantHorizonsCompat;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.neoforge.net.StreamFlowNet;
import dev.pritavan.neoforge.particle.StreamBubbleParticle;
import dev.pritavan.neoforge.particle.StreamFoamParticle;
import dev.pritavan.neoforge.particle.StreamLeafParticle;
import dev.pritavan.neoforge.particle.StreamParticles;
import dev.pritavan.neoforge.particle.StreamSplashParticle;
import dev.pritavan.neoforge.particle.StreamStickParticle;

/** Client event wiring: config screen, tick and chunk hooks, particles and fluid models. */
@EventBusSubscriber(modid = "pritavan", value = Dist.CLIENT)
public final class StreamClientSetup {

    /**
     * Holds only static event handlers; the private constructor keeps it from being instantiated.
     */
    private StreamClientSetup() {}

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // Config screen.
        try {
            // The factory lambda builds a fresh StreamsConfigScreen each time it is invoked. It
            // passes method references for the ordered current values, the defaults and the setter
            // of StreamsConfigNeo.
            ModList.get().getModContainerById("pritavan").ifPresent(container ->
                    container.registerExtensionPoint(IConfigScreenFactory.class,
                            (mc, parent) -> new StreamsConfigScreen(parent, StreamsConfigNeo::snapshotOrdered,
                                    StreamsConfigNeo::defaultValues, StreamsConfigNeo::setValues)));
        } catch (Throwable ignored) {
            // Config screen factory registration is optional; never block client setup on it.
        }

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                StreamParticleScanner.onClientTick());

        // The physics-compat tick runs as its own listener, after each client tick like the other
        // hooks here.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                PhysicsModCompat.clientTick());

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) -> {
            Minecraft mc = Minecraft.getInstance();
            // With no player, as before a world is joined, the position passed is null; mc.level
            // is passed as is and may be null as well.
            RTFFlowClientSweep.onClientTick(
                    mc.level,
                    mc.player != null ? mc.player.blockPosition() : null);
        });
        // Feeds the current frame rate to FrameDiag once per client tick, so it is sampled per
        // tick rather than per frame.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                FrameDiag.tick(Minecraft.getInstance().getFps()));

        // RainDiag.ON, HarnessPilot.active() and StallWatch.ENABLED are read once here; if one
        // becomes true only later, its tick listener is never attached.
        if (dev.pritavan.client.RainDiag.ON) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                    dev.pritavan.client.RainDiag.tick(
                            Minecraft.getInstance()));
        }

        if (HarnessPilot.active()) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                    HarnessPilot.tick(
                            Minecraft.getInstance()));
        }

        // Client-side chunk loads.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load eventCtx) -> {
            // Only client levels and fully built LevelChunk instances reach the tint code; other
            // ChunkAccess kinds, such as proto chunks, are skipped.
            if (eventCtx.getLevel().isClientSide()
                    && eventCtx.getChunk() instanceof LevelChunk lc) {
                StreamTint.onChunkArrived(lc);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                StreamTint.clientTick());

        if (StallWatch.ENABLED) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                    StallWatch.beatClient());
        }

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                StreamFlowNet.clientDrainTick());

        // Distant Horizons integration.
        if (ModList.get().isLoaded("distanthorizons")) {
            // DistantHorizonsCompat.init runs from here only when a mod with id distanthorizons is
            // loaded.
            DistantHorizonsCompat.init();
        }
        event.enqueueWork(() -> {});
    }

    @SubscribeEvent
    static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(StreamParticles.STREAM_BUBBLE.get(),
                StreamBubbleParticle.Provider::new);
        event.registerSpriteSet(StreamParticles.STREAM_SPLASH.get(), sprites -> {
            // The splash sprite set is stored on StreamParticleScanner before the provider is
            // returned, so the scanner works with the same sprites the provider receives.
            StreamParticleScanner.splashSprites = sprites;
            return new StreamSplashParticle.Provider(sprites);
        });
        event.registerSpriteSet(StreamParticles.STREAM_FOAM.get(), sprites -> {
            // The same hand-off is made for the foam sprites.
            StreamParticleScanner.foamSprites = sprites;
            return new StreamFoamParticle.Provider(sprites);
        });
        event.registerSpriteSet(StreamParticles.STREAM_LEAF.get(),
                StreamLeafParticle.Provider::new);
        event.registerSpriteSet(StreamParticles.STREAM_STICK.get(),
                StreamStickParticle.Provider::new);
    }

    /**
     * One unbaked model is registered for both the source fluid and the flowing fluid.
     */
    @SubscribeEvent
    static void onRegisterFluidModels(RegisterFluidModelsEvent event) {
        // Stream fluids render with the vanilla water textures and water tint.
        event.register(
                new net.minecraft.client.renderer.block.FluidModel.Unbaked(
                        new net.minecraft.client.resources.model.sprite.Material(
                                net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "block/water_still")),
                        new net.minecraft.client.resources.model.sprite.Material(
                                net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "block/water_flow")),
                        new net.minecraft.client.resources.model.sprite.Material(
                                net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "block/water_overlay")),
                        net.minecraft.client.color.block.BlockTintSources.water()),
                StreamFluids.SOURCE.get(),
                StreamFluids.FLOWING.get());
    }
}
