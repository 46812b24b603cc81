// Stand-in for Minecraft: net.minecraft.util.FormattedCharSink, receives the characters of a formatted text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
