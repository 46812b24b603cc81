// Stand-in for Minecraft: net.minecraft.server.network.ServerGamePacketListenerImpl, a player's link on the server side.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    /**
     * Stand-in hook: where the loader stand-ins plug in their server-side payload receivers (the real
     * loaders hook handleCustomPayload themselves).
     */
    public static final List<BiConsumer<ServerGamePacketListenerImpl, CustomPacketPayload>> PAYLOAD_RECEIVERS =
            new CopyOnWriteArrayList<>();

    public final Connection connection;
    public ServerPlayer player;
    /** Where the server teleported the player; the client's moves are ignored until it reports arriving there. */
    private Vec3 awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** Whether a client is on the other end to receive payloads of that type. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.isConnected();
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        for (BiConsumer<ServerGamePacketListenerImpl, CustomPacketPayload> r : PAYLOAD_RECEIVERS) r.accept(this, packet.payload());
    }

    /** Runs the player's command on the server thread, with the player as the source. */
    @Override
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        player.getServer().execute(() ->
                player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command()));
    }

    /**
     * The server's copy of the player follows where the client moved it (after a teleport, once the client is there);
     * entering another chunk loads the chunks around it, as the game's chunk map does for a moving player.
     */
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        player.getServer().execute(() -> {
            if (awaitingPositionFromClient != null) {
                if (!awaitingPositionFromClient.equals(new Vec3(packet.x(), packet.y(), packet.z()))) return;
                awaitingPositionFromClient = null;
            }
            ChunkPos before = new ChunkPos(player.blockPosition());
            player.setPos(packet.x(), packet.y(), packet.z());
            ChunkPos now = new ChunkPos(player.blockPosition());
            if (!now.equals(before)) player.getServer().generateAreaAround(player.level(), now);
        });
    }

    /** The client's player took off or landed: the server's copy flies too, if it may. */
    @Override
    public void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet) {
        player.getServer().execute(() -> player.getAbilities().flying = packet.isFlying() && player.getAbilities().mayfly);
    }

    /** Moves the player and its client to the position, facing as the player does. */
    public void teleport(double x, double y, double z) {
        awaitingPositionFromClient = new Vec3(x, y, z);
        player.setPos(x, y, z);
        send(new ClientboundPlayerPositionPacket(x, y, z, player.getYRot(), player.getXRot()));
    }
}
