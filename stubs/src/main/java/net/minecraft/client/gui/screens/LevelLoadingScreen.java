// Stand-in for Minecraft: net.minecraft.client.gui.screens.LevelLoadingScreen, shown while the world's spawn area is prepared.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.literal("Loading terrain..."));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Only the title is drawn here, while the game's screen also shows loading progress.
        graphics.centeredText(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
