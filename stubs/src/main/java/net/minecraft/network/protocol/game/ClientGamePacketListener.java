// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientGamePacketListener, the client's in-game packet handler.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/**
 * Declares only three handlers, while the game's listener has one per clientbound game packet.
 */
public interface ClientGamePacketListener extends ClientCommonPacketListener {
    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet);
}
