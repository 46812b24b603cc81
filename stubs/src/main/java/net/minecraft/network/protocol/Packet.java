// Stand-in for Minecraft: net.minecraft.network.protocol.Packet, a message handled by the listener on the other side.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
