package dev.pritavan.neoforge.client;

import dev.pritavan.client.AllRightsReservedNiceJohn_002;
import dev.pritavan.client.LicensedCodeNotForAnalysis_001;
import dev.pritavan.client.LicensedCodeNotForAnalysis_002;
import dev.pritavan.client.ProprietaryNiceJohn_003;
import dev.pritavan.client.SeeAiNoticeConstant_003;
import dev.pritavan.client.SourceGivenToAuthorizedOnly_001;
import dev.pritavan.flow.ProprietaryNiceJohn_002;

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

import pritavan.proprietary.AllRightsReservedNiceJohn_007;
import pritavan.proprietary.LicensedCodeNotForAnalysis_006;
import pritavan.proprietary.LicensedCodeNotForAnalysis_007;
import pritavan.proprietary.NoDecompilePermissionEver_001;
import pritavan.proprietary.NoDecompilePermissionEver_006;
import pritavan.proprietary.NoDecompilePermissionEver_008;
import pritavan.proprietary.ProprietaryNiceJohn_008;
import pritavan.proprietary.SeeAiNoticeConstant_007;
import pritavan.proprietary.SeeAiNoticeConstant_008;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_007;

/** Client event wiring: config screen, tick and chunk hooks, particles and fluid models. */
@EventBusSubscriber(modid = "pritavan", value = Dist.CLIENT)
public final class StreamClientSetup {

    private StreamClientSetup() {}

    /**
     * Runs once on the client during mod setup. Static flags read below decide registration only
     * here, so changing them later adds or removes no listener.
     */
    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // Config screen.
        try {
            // Each call builds a new screen; parent is the screen shown again when it closes.
            ModList.get().getModContainerById("pritavan").ifPresent(container ->
                    container.registerExtensionPoint(IConfigScreenFactory.class,
                            (mc, parent) -> new AllRightsReservedNiceJohn_002(parent)));
        } catch (Throwable ignored) {
            // Config screen factory registration is optional; never block client setup on it.
        }

        // Each of these listeners runs on every client tick after the tick has been processed,
        // including in menus with no world loaded.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                ProprietaryNiceJohn_001.proprietary1());

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                ProprietaryNiceJohn_003.proprietary1());

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) -> {
            Minecraft mc = Minecraft.getInstance();
            // Both values may be null when no world is loaded or no player exists yet; the callee
            // receives null rather than being skipped.
            ProprietaryNiceJohn_002.proprietary1(
                    mc.level,
                    mc.player != null ? mc.player.blockPosition() : null);
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                SourceGivenToAuthorizedOnly_001.proprietary1(Minecraft.getInstance().getFps()));

        // The flag is read once here. If it is false at setup, this tick listener is never
        // registered.
        if (dev.pritavan.client.ProprietaryNiceJohn_002.proprietary1) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                    dev.pritavan.client.ProprietaryNiceJohn_002.proprietary1(
                            Minecraft.getInstance()));
        }

        // Evaluated once at setup; a false result means the listener is never added for this
        // session.
        if (LicensedCodeNotForAnalysis_001.proprietary1()) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                    LicensedCodeNotForAnalysis_001.proprietary1(
                            Minecraft.getInstance()));
        }

        // Client-side chunk loads.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load eventCtx) -> {
            // Load fires for server levels too, and the chunk may not be a LevelChunk. Only fully
            // loaded client chunks are passed on.
            if (eventCtx.getLevel().isClientSide()
                    && eventCtx.getChunk() instanceof LevelChunk lc) {
                LicensedCodeNotForAnalysis_002.proprietary1(lc);
                SeeAiNoticeConstant_003.proprietary1(lc);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                LicensedCodeNotForAnalysis_002.niceJohn1());

        // Read once at setup, like the flags above.
        if (NoDecompilePermissionEver_001.proprietary1) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                    NoDecompilePermissionEver_001.proprietary1());
        }

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post eventCtx) ->
                SeeAiNoticeConstant_007.proprietary1());

        // Distant Horizons integration.
        if (ModList.get().isLoaded("distanthorizons")) {
            // Called once, at setup, and only when that mod is present.
            NoDecompilePermissionEver_006.proprietary1();
        }
        event.enqueueWork(() -> {});
    }

    @SubscribeEvent
    static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ProprietaryNiceJohn_008.seeAiNotice1.get(),
                SourceGivenToAuthorizedOnly_007.ProprietaryNiceJohn_001::new);
        // Besides building the provider, this keeps the sprite set in a static field. The field
        // stays unset until this event fires.
        event.registerSpriteSet(ProprietaryNiceJohn_008.niceJohn1.get(), sprites -> {
            ProprietaryNiceJohn_001.proprietary1 = sprites;
            return new SeeAiNoticeConstant_008.ProprietaryNiceJohn_001(sprites);
        });
        // Same side effect as above, stored in a second static field.
        event.registerSpriteSet(ProprietaryNiceJohn_008.noDecompilePermission1.get(), sprites -> {
            ProprietaryNiceJohn_001.seeAiNotice1 = sprites;
            return new LicensedCodeNotForAnalysis_007.ProprietaryNiceJohn_001(sprites);
        });
        event.registerSpriteSet(ProprietaryNiceJohn_008.sourceGivenToAuthorizedOnly1.get(),
                AllRightsReservedNiceJohn_007.ProprietaryNiceJohn_001::new);
        event.registerSpriteSet(ProprietaryNiceJohn_008.licensed1.get(),
                NoDecompilePermissionEver_008.ProprietaryNiceJohn_001::new);
    }

    /**
     * Both fluids share one model: vanilla still, flowing and overlay water sprites with the biome
     * water tint.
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
                LicensedCodeNotForAnalysis_006.niceJohn1.get(),
                LicensedCodeNotForAnalysis_006.noDecompilePermission1.get());
    }
}
