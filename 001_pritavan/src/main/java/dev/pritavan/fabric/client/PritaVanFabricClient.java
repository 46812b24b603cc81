package dev.pritavan.fabric.client;

import dev.pritavan.StallWatch;
import dev.pritavan.client.FrameDiag;
import dev.pritavan.client.HarnessPilot;
import dev.pritavan.client.StreamTint;
import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.fabric.net.StreamFlowNet;
import dev.pritavan.fabric.particle.StreamBubbleParticle;
import dev.pritavan.fabric.particle.StreamFoamParticle;
import dev.pritavan.fabric.particle.StreamLeafParticle;
import dev.pritavan.fabric.particle.StreamParticles;
import dev.pritavan.fabric.particle.StreamSplashParticle;
import dev.pritavan.fabric.particle.StreamStickParticle;
import dev.pritavan.flow.ClientFlowGrids;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;

/** Fabric client entry: registers the stream fluid's shared water render model. */
public class PritaVanFabricClient implements ClientModInitializer {
    /**
     * Fabric runs tick listeners in the order they are registered. So in the same tick, the
     * level-change clear below runs before the particle scan, the tint tick and the hook drain.
     */
    @Override
    public void onInitializeClient() {
        // Tick frame diagnostics with the current FPS.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> FrameDiag.tick(mc.getFps()));
        // The stream fluid renders with vanilla water's textures and tint.
        FluidRenderingRegistry.register(
                StreamFluids.SOURCE,
                StreamFluids.FLOWING,
                new FluidModel.Unbaked(
                        new Material(Identifier.fromNamespaceAndPath("minecraft", "block/water_still")),
                        new Material(Identifier.fromNamespaceAndPath("minecraft", "block/water_flow")),
                        new Material(Identifier.fromNamespaceAndPath("minecraft", "block/water_overlay")),
                        BlockTintSources.water()));

        // Stream bubble particles.
        ParticleProviderRegistry.getInstance().register(
                StreamParticles.STREAM_BUBBLE, StreamBubbleParticle.Provider::new);

        // Splash and foam: the scanner keeps their sprite sets for spawning.
        ParticleProviderRegistry.getInstance().register(
                StreamParticles.STREAM_SPLASH, sprites -> {
                    // The scanner gets the splash sprite set only when the particle engine calls
                    // this factory. Until then it has nothing of its own to spawn with.
                    StreamParticleScanner.splashSprites = sprites;
                    return new StreamSplashParticle.Provider(sprites);
                });
        ParticleProviderRegistry.getInstance().register(
                StreamParticles.STREAM_FOAM, sprites -> {
                    // Same capture for foam. Each provider rebuild overwrites the scanner's field
                    // with the new set.
                    StreamParticleScanner.foamSprites = sprites;
                    return new StreamFoamParticle.Provider(sprites);
                });
        // Debris: leaves and sticks.
        ParticleProviderRegistry.getInstance().register(
                StreamParticles.STREAM_LEAF, StreamLeafParticle.Provider::new);
        ParticleProviderRegistry.getInstance().register(
                StreamParticles.STREAM_STICK, StreamStickParticle.Provider::new);
        // Offload client networking.
        OffloadClientNet.register();
        // Client mirror of the server flow-grid push.
        ClientPlayNetworking.registerGlobalReceiver(StreamFlowNet.FlowGridPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() ->
                        ClientFlowHook.store(payload.cx(), payload.cz(), payload.grid())));
        // Recolor the stream water when its chunk arrives.
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> StreamTint.onChunkArrived(chunk));
        // Drop a chunk's flow data when it unloads.
        ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> {
            // The unload is reported by chunk column x/z only. The level argument is not passed
            // on.
            final var cp = chunk.getPos();
            StreamFlowNet.onClientChunkUnload(cp.x(), cp.z());
        });
        // Never carry grids across a disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> ClientFlowGrids.clear());
        // Also clear grids whenever the client level changes (including to null).
        final Object[] streamsLastLevel = {null};
        // A one-element array lets the lambda keep the last seen level between ticks. It starts as
        // null, so the first tick with a level also clears.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // This compares by identity, so any new level object clears the grids, even a reload
            // of the same dimension.
            if (mc.level != streamsLastLevel[0]) {
                streamsLastLevel[0] = mc.level;
                ClientFlowGrids.clear();
            }
        });
        // Per-frame stream particle scan.
        ClientTickEvents.END_CLIENT_TICK.register(client -> StreamParticleScanner.onClientTick());
        // Per-frame tint tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> StreamTint.clientTick());
        // Drain the client flow hook's queued work.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientFlowHook.drainTick());
        // StallWatch.ENABLED is read once here. Changing it later neither adds nor removes the
        // heartbeat.
        if (StallWatch.ENABLED) {
            ClientTickEvents.END_CLIENT_TICK.register(client -> StallWatch.beatClient());
        }
        // Harness pilot, only when active.
        if (HarnessPilot.active()) {
            // HarnessPilot is checked only at startup. If it becomes active later, it is never
            // ticked.
            ClientTickEvents.END_CLIENT_TICK.register(HarnessPilot::tick);
        }
        if (dev.pritavan.client.RainDiag.ON) ClientTickEvents.END_CLIENT_TICK.register(dev.pritavan.client.RainDiag::tick);
        // Distant Horizons LOD hook, only when that mod is loaded.
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("distanthorizons")) {
            // DistantHorizonsCompat is named only inside this branch. Without the mod, its DH
            // references are never resolved.
            dev.pritavan.fabric.compat.DistantHorizonsCompat.init();
        }
    }
}
