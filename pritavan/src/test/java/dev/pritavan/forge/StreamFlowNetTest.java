/*
 * Registers the Forge flow channel and makes two server players on one server, linking only one of
 * their connections to a client connection. The same FlowGridMsg for chunk (-9, 4) is then sent to
 * each player in turn. The unlinked player's send must leave the client grid store empty, and the
 * linked player's send must deliver the bytes unchanged.
 */
package dev.pritavan.forge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.forge.net.StreamFlowNet;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Forge flow sync: a grid sent on the channel arrives intact in the client's grid store, and only where a client is connected. */
class StreamFlowNetTest {

    @Test
    void flowGridCrossesTheChannelToTheConnectedClient(@TempDir Path world) {
        FMLEnvironment.dist = Dist.CLIENT;
        StreamFlowNet.register();
        MinecraftServer server = new MinecraftServer(3L, world);
        ServerPlayer watcher = new ServerPlayer(server, server.overworld(), "Watcher", UUID.randomUUID());
        ServerPlayer noClient = new ServerPlayer(server, server.overworld(), "Alone", UUID.randomUUID());
        // Only the watcher's connection is linked to a fresh client connection; the player named
        // Alone stays unlinked.
        Connection.connect(watcher.connection.connection, new Connection());
        // The grid holds a positive value, -1, zero and both byte extremes, so any sign or width
        // error in the message would change the grid that arrives.
        byte[] grid = {5, -1, 0, 127, -128};

        StreamFlowNet.CHANNEL.send(PacketDistributor.PLAYER.with(() -> noClient), new StreamFlowNet.FlowGridMsg(-9, 4, grid));
        // This is checked before the second send, so a grid here could only have come from the
        // unlinked player's packet.
        assertNull(ClientFlowGrids.gridAt(-9, 4));
        StreamFlowNet.CHANNEL.send(PacketDistributor.PLAYER.with(() -> watcher), new StreamFlowNet.FlowGridMsg(-9, 4, grid));
        // The array must arrive with the same length and bytes under the same chunk key.
        assertArrayEquals(grid, ClientFlowGrids.gridAt(-9, 4));
    }
}
