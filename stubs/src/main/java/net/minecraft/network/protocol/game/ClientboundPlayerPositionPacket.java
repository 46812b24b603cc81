// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket, the server moving and turning the client's player (a teleport).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleMovePlayer(this);
    }
}
