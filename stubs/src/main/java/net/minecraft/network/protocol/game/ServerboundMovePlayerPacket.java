// Stand-in for Minecraft: net.minecraft.network.protocol.game.ServerboundMovePlayerPacket, where the client's player now is.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundMovePlayerPacket(double x, double y, double z, boolean onGround) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleMovePlayer(this);
    }
}
