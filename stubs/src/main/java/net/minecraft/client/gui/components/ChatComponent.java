// Stand-in for Minecraft: net.minecraft.client.gui.components.ChatComponent, the chat box (its lines also go to standard output).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    /** Lines kept, as in the game's chat history. */
    private static final int MAX_CHAT_HISTORY = 100;
    private final List<Component> allMessages = new ArrayList<>();

    public void addMessage(Component message) {
        if (allMessages.size() >= MAX_CHAT_HISTORY) allMessages.remove(0);
        allMessages.add(message);
        System.out.println("[CHAT] " + message.getString());
    }
}
