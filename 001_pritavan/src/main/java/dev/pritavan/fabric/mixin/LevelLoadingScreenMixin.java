package dev.pritavan.fabric.mixin;

import dev.pritavan.config.StreamsSettings;
import dev.pritavan.worldgen.LoadingNotice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends a small notice to the level-loading screen while {@link LoadingNotice} has text to show. Appends after the
 * vanilla render rather than wrapping it. Kill switch: {@code loadingNotice}.
 */
@Mixin(LevelLoadingScreen.class)
public class LevelLoadingScreenMixin {

    /**
     * Injected at TAIL so the notice is drawn over the finished vanilla frame. require = 0 lets
     * the screen load unchanged if the method is not found.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
    private void pritavan$buildNotice(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Any Throwable is swallowed, so a failing setting read, notice lookup or draw only drops
        // the notice for that frame.
        try {
            if (!StreamsSettings.loadingNotice()) {
                return;
            }
            // Null means there is nothing to show, and then nothing is drawn.
            String text = LoadingNotice.currentText();
            if (text == null) {
                return;
            }
            // The text is centred 30 px above the bottom edge. 0xFFFFFFFF is opaque white in ARGB.
            gfx.centeredText(Minecraft.getInstance().font, Component.literal(text),
                    gfx.guiWidth() / 2, gfx.guiHeight() - 30, 0xFFFFFFFF);
        } catch (Throwable t) {
            // never let the notice break the screen
        }
    }

}
