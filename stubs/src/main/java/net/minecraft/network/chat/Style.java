// Stand-in for Minecraft: net.minecraft.network.chat.Style, how text is drawn (the stand-in keeps no style).
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }
}
