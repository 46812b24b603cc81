// Stand-in for Minecraft: net.minecraft.client.gui.GuiGraphicsExtractor, collects what a screen draws (the stand-in draws nothing).
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    public void text(Font font, String text, int x, int y, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
                                       int mouseX, int mouseY, boolean focused) {
    }
}
