// Stand-in for Minecraft: net.minecraft.network.chat.CommonComponents, texts the game uses everywhere.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component OPTION_ON = Component.literal("ON");
    public static final Component OPTION_OFF = Component.literal("OFF");

    private CommonComponents() {
    }
}
