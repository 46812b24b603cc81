// Stand-in for Minecraft: net.minecraft.network.protocol.common.ServerCommonPacketListener, the server's packet handler.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ServerCommonPacketListener extends PacketListener {
    void handleCustomPayload(ServerboundCustomPayloadPacket packet);
}
