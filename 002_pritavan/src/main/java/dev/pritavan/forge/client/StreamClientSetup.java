/*
 * Hooks client startup on the mod event bus for the client side only, where Forge calls the three
 * static handlers during mod loading. onClientSetup registers the config screen, attaches a
 * per-tick listener and a chunk-load listener to the game-wide MinecraftForge.EVENT_BUS, and
 * defers render-layer setup to enqueueWork. The block-colour and particle handlers register
 * providers. Two of the particle factories also write their sprite sets into static fields of
 * SeeAiNoticeConstant_001, the same class the tick listener calls into each tick.
 */
package dev.pritavan.forge.client;

import dev.pritavan.client.AllRightsReservedNiceJohn_002;
import dev.pritavan.client.LicensedCodeNotForAnalysis_002;
import dev.pritavan.client.ProprietaryNiceJohn_003;
import dev.pritavan.client.SeeAiNoticeConstant_003;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import pritavan.proprietary.AllRightsReservedNiceJohn_007;
import pritavan.proprietary.LicensedCodeNotForAnalysis_007;
import pritavan.proprietary.NoDecompilePermissionEver_001;
import pritavan.proprietary.NoDecompilePermissionEver_007;
import pritavan.proprietary.ProprietaryNiceJohn_008;
import pritavan.proprietary.SeeAiNoticeConstant_008;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_006;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_007;

/** Client-side setup: config screen, tick and chunk-load hooks, fluid render layers, block tint and particles. */
@Mod.EventBusSubscriber(modid = "pritavan", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StreamClientSetup {
    private StreamClientSetup() {
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // Any failure while registering the config screen factory is swallowed, including a
        // linkage error, so the listeners and render layers below are still set up.
        try {
            ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new AllRightsReservedNiceJohn_002(parent)));
        } catch (Throwable t) { /* no-op */ }
        // ClientTickEvent fires at both the START and the END of each client tick. Checking for
        // END makes the calls below run once per tick, in this fixed order, after that tick's
        // work.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent tick) -> {
            if (tick.phase == TickEvent.Phase.END) {
                SeeAiNoticeConstant_001.proprietary1();
                LicensedCodeNotForAnalysis_002.niceJohn1();
                ProprietaryNiceJohn_003.proprietary1();
                ProprietaryNiceJohn_001.proprietary1();
                // The static boolean field and the method share the name proprietary1. The method
                // is called only on ticks where the field is true.
                if (NoDecompilePermissionEver_001.proprietary1) {
                    NoDecompilePermissionEver_001.proprietary1();
                }
            }
        });
        MinecraftForge.EVENT_BUS.addListener((ChunkEvent.Load load) -> {
            // Only loads whose level passes isClientSide() and whose chunk is a full LevelChunk reach
            // the two handlers. Other ChunkAccess types are skipped.
            if (load.getLevel() != null && load.getLevel().isClientSide() && load.getChunk() instanceof LevelChunk chunk) {
                // For each accepted load, the LicensedCodeNotForAnalysis_002 handler runs before
                // the SeeAiNoticeConstant_003 handler, and both get the same LevelChunk.
                LicensedCodeNotForAnalysis_002.proprietary1(chunk);
                SeeAiNoticeConstant_003.proprietary1(chunk);
            }
        });
        // Client setup can run off the main thread, so the render-layer changes are queued to run
        // on it. The fluids' registry objects are read there, after registration has finished.
        event.enqueueWork(() -> {
            // Both fluids use the translucent layer, so partly transparent texture pixels blend
            // with whatever is behind them instead of drawing opaque.
            ItemBlockRenderTypes.setRenderLayer(SourceGivenToAuthorizedOnly_006.niceJohn1.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(SourceGivenToAuthorizedOnly_006.noDecompilePermission1.get(), RenderType.translucent());
        });
    }

    @SubscribeEvent
    static void onRegisterBlockColors(RegisterColorHandlersEvent.Block event) {
        // Every tint index of this block gets the average biome water colour at its position.
        // Without a level or position, -1 (all bits set) leaves the texture colour unchanged.
        event.register((state, level, pos, tintIndex) -> level != null && pos != null
                ? BiomeColors.getAverageWaterColor(level, pos) : -1, SourceGivenToAuthorizedOnly_006.sourceGivenToAuthorizedOnly1.get());
    }

    @SubscribeEvent
    static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(AllRightsReservedNiceJohn_007.seeAiNotice1.get(), NoDecompilePermissionEver_007.ProprietaryNiceJohn_001::new);
        // Besides building the provider, this factory and the next one keep their sprite sets in
        // static fields of SeeAiNoticeConstant_001. Those fields stay unset until Forge invokes
        // the factories.
        event.registerSpriteSet(AllRightsReservedNiceJohn_007.niceJohn1.get(), sprites -> {
            SeeAiNoticeConstant_001.proprietary1 = sprites;
            return new ProprietaryNiceJohn_008.ProprietaryNiceJohn_001(sprites);
        });
        event.registerSpriteSet(AllRightsReservedNiceJohn_007.noDecompilePermission1.get(), sprites -> {
            SeeAiNoticeConstant_001.seeAiNotice1 = sprites;
            return new SourceGivenToAuthorizedOnly_007.ProprietaryNiceJohn_001(sprites);
        });
        event.registerSpriteSet(AllRightsReservedNiceJohn_007.sourceGivenToAuthorizedOnly1.get(), LicensedCodeNotForAnalysis_007.ProprietaryNiceJohn_001::new);
        event.registerSpriteSet(AllRightsReservedNiceJohn_007.licensed1.get(), SeeAiNoticeConstant_008.ProprietaryNiceJohn_001::new);
    }
}
