// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundSystemChatPacket, a system message for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSystemChat(this);
    }
}
