/*
 * Wires client-only behaviour through the mod event bus. At client setup it adds two game-bus
 * listeners, one run every client tick and one run on chunk load, and it queues the render-layer
 * setup for the stream fluids. Other handlers register a block colour for the stream block and
 * sprite-set providers for five particle types. The splash and foam factories also put their
 * sprite sets into static fields of StreamParticleScanner, which connects particle registration to
 * the scanner that the tick listener drives.
 */
package dev.pritavan.forge.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only Forge listener wiring: fluid render types, block colours,
 * particle factories, and the per-client-tick / chunk-load hooks for
 * {@link StreamParticleScanner}.
 */
@Mod.EventBusSubscriber(modid = "pritavan",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StreamClientSetup {

    private StreamClientSetup() {}

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // Per-tick client hooks, run at the end of each client tick.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.event.TickEvent.ClientTickEvent e) -> {
                    // Tick events fire in both START and END phases, so checking for END makes
                    // each hook run once per tick instead of twice.
                    if (e.phase == net.minecraftforge.event.TickEvent.Phase.END) {
                        StreamParticleScanner.onClientTick();
                        dev.pritavan.client.StreamTint.clientTick();
                        dev.pritavan.compat.PhysicsModCompat.clientTick();
                        // This remeshes the chunks queued by ClientFlowHook.store, or empties the
                        // queue while no level is loaded.
                        ClientFlowHook.drainTick();
                        // The stall heartbeat is sent only when the ENABLED flag is on, so it
                        // costs nothing otherwise.
                        if (dev.pritavan.StallWatch.ENABLED) {
                            dev.pritavan.StallWatch.beatClient();
                        }
                    }
                });

        // Client-side chunk load: hand full chunks to StreamTint.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.event.level.ChunkEvent.Load e) -> {
                    // Load also fires for server levels. A null level is rejected before isClientSide()
                    // is called on it.
                    if (e.getLevel() == null || !e.getLevel().isClientSide()) return;
                    // The event gives a ChunkAccess, and any type other than LevelChunk is skipped
                    // here.
                    net.minecraft.world.level.chunk.ChunkAccess chunk = e.getChunk();
                    if (chunk instanceof net.minecraft.world.level.chunk.LevelChunk lc) {
                        dev.pritavan.client.StreamTint.onChunkArrived(lc);
                    }
                });

        // Stream fluids render in the translucent layer.
        event.enqueueWork(() -> {
            // enqueueWork moves these calls out of the parallel setup event onto the main thread.
            // The source and flowing fluids are separate objects, so each needs its own layer.
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(
                    dev.pritavan.forge.fluid.StreamFluids.SOURCE.get(),
                    net.minecraft.client.renderer.RenderType.translucent());
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(
                    dev.pritavan.forge.fluid.StreamFluids.FLOWING.get(),
                    net.minecraft.client.renderer.RenderType.translucent());
        });
    }

    /**
     * A result of -1 from a colour handler leaves the block texture untinted.
     */
    @SubscribeEvent
    static void onRegisterBlockColors(net.minecraftforge.client.event.RegisterColorHandlersEvent.Block event) {
        // Biome-blended water tint, or -1 when there is no view or position.
        event.register(
                (state, view, pos) -> view != null && pos != null
                        ? net.minecraft.client.renderer.BiomeColors.getAverageWaterColor(view, pos)
                        : -1,
                dev.pritavan.forge.fluid.StreamFluids.STREAM_BLOCK.get());
    }

    @SubscribeEvent
    static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(
                dev.pritavan.forge.particle.StreamParticles.STREAM_BUBBLE.get(),
                dev.pritavan.forge.particle.StreamBubbleParticle.Provider::new);
        event.registerSpriteSet(
                dev.pritavan.forge.particle.StreamParticles.STREAM_SPLASH.get(),
                sprites -> {
                    // The sprite set is shared by the scanner and the provider. This assignment
                    // happens when Forge calls the factory during provider registration, not
                    // during client setup.
                    StreamParticleScanner.splashSprites = sprites;
                    return new dev.pritavan.forge.particle.StreamSplashParticle.Provider(sprites);
                });
        event.registerSpriteSet(
                dev.pritavan.forge.particle.StreamParticles.STREAM_FOAM.get(),
                sprites -> {
                    // Foam works the same way as splash: the scanner's field and the provider get
                    // the same sprite set.
                    StreamParticleScanner.foamSprites = sprites;
                    return new dev.pritavan.forge.particle.StreamFoamParticle.Provider(sprites);
                });
        event.registerSpriteSet(
                dev.pritavan.forge.particle.StreamParticles.STREAM_LEAF.get(),
                dev.pritavan.forge.particle.StreamLeafParticle.Provider::new);
        event.registerSpriteSet(
                dev.pritavan.forge.particle.StreamParticles.STREAM_STICK.get(),
                dev.pritavan.forge.particle.StreamStickParticle.Provider::new);
    }
}
