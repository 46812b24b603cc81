// Stand-in for Minecraft: net.minecraft.client.gui.components.ChatComponent, the chat box (its lines also go to standard output).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> allMessages = new ArrayList<>();

    public void addMessage(Component message) {
        allMessages.add(message);
        System.out.println("[CHAT] " + message.getString());
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        allMessages.clear();
    }

    /** Stand-in reader: every line shown in chat so far, oldest first. */
    public List<Component> messages() { return allMessages; }
}
