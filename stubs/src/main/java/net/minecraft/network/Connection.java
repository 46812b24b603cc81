// Stand-in for Minecraft: net.minecraft.network.Connection, one end of an in-process link between server and client.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private Connection peer;
    private PacketListener packetListener;

    /** Stand-in: joins two ends in the same process (the real game links them through a local channel). */
    public static void connect(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    public void setListener(PacketListener listener) { this.packetListener = listener; }
    public boolean isConnected() { return peer != null; }

    /** Hands the packet to the listener at the other end, right away; dropped when nothing listens there. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(Packet<?> packet) {
        if (peer != null && peer.packetListener != null) ((Packet) packet).handle(peer.packetListener);
    }
}
