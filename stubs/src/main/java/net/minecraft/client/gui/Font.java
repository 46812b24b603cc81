// Stand-in for Minecraft: net.minecraft.client.gui.Font, text measuring and line wrapping (a fixed 6 px per character).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every glyph in the stand-in, spacing included. */
    private static final int CHAR_WIDTH = 6;

    public int width(String text) { return text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(Component text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((pos, style, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * CHAR_WIDTH;
    }

    /** Wraps the text at spaces (or mid-word when a word is too long) into lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), Style.EMPTY));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, Style.EMPTY));
        }
        return lines;
    }
}
