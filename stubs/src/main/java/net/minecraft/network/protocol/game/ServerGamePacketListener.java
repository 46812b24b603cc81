// Stand-in for Minecraft: net.minecraft.network.protocol.game.ServerGamePacketListener, the server's in-game packet handler.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

/**
 * Declares only three handlers, while the game's listener has one per serverbound game packet.
 */
public interface ServerGamePacketListener extends ServerCommonPacketListener {
    void handleChatCommand(ServerboundChatCommandPacket packet);

    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet);
}
