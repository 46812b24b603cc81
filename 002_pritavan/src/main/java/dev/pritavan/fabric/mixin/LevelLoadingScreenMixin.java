/*
 * Draws a one-line text notice near the bottom of the world loading screen whenever M() holds and
 * proprietary1 returns a non-null string.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.worldgen.AllRightsReservedNiceJohn_002;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;

@Mixin(LevelLoadingScreen.class)
public class LevelLoadingScreenMixin {

    /**
     * require = 0 lets the game start even when this render method is not found.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
    private void pritavan$buildNotice(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a, CallbackInfo ci) {
        try {
            if (!SourceGivenToAuthorizedOnly_003.M()) return;
            String n = AllRightsReservedNiceJohn_002.proprietary1();
            if (n == null) return;
            // Centred horizontally, 30 pixels above the bottom edge, in opaque white (ARGB
            // 0xFFFFFFFF).
            graphics.centeredText(Minecraft.getInstance().font, Component.literal(n), graphics.guiWidth() / 2, graphics.guiHeight() - 30, 0xFFFFFFFF);
        } catch (Throwable ignored) {
        }
    }
}
