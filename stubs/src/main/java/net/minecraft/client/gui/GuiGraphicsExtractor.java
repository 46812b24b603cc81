// Stand-in for Minecraft: net.minecraft.client.gui.GuiGraphicsExtractor, collects what a screen draws (the stand-in draws nothing; it prints each line of text when the text at its place changes).
package net.minecraft.client.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    /** The text last drawn at each place (x in the high half, y in the low half). */
    private final Map<Long, String> shown = new HashMap<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    /** Prints the line when it is not the text already shown at that place. */
    private void show(String text, int x, int y) {
        if (!text.equals(shown.put((long) x << 32 | y & 0xFFFFFFFFL, text))) System.out.println("[Screen] " + text);
    }

    public void text(Font font, String text, int x, int y, int color) {
        show(text, x, y);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        show(text.getString(), x, y);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        StringBuilder line = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            line.appendCodePoint(codePoint);
            return true;
        });
        show(line.toString(), x, y);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        show(text.getString(), x, y);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
                                       int mouseX, int mouseY, boolean focused) {
    }
}
