// Stand-in for Minecraft: net.minecraft.network.PacketListener, the receiving end of a connection.
package net.minecraft.network;

public interface PacketListener {
}
