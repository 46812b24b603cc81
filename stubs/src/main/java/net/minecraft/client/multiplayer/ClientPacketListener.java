// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientPacketListener, the client's end of its link to the server.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

public class ClientPacketListener implements ClientGamePacketListener {
    /**
     * Stand-in hook: where the loader stand-ins plug in their client-side payload receivers (the real
     * loaders hook handleCustomPayload themselves).
     */
    public static final List<BiConsumer<ClientPacketListener, CustomPacketPayload>> PAYLOAD_RECEIVERS =
            new CopyOnWriteArrayList<>();

    private final Minecraft minecraft;
    private final Connection connection;
    private final RegistryAccess registryAccess;

    public ClientPacketListener(Minecraft minecraft, Connection connection, RegistryAccess registryAccess) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.registryAccess = registryAccess;
        connection.setListener(this);
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** Sends a command (without its slash) to the server to run as this player. */
    public void sendCommand(String command) {
        send(new ServerboundChatCommandPacket(command));
    }

    /** Payloads are handled on the client thread, as the game does. */
    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        minecraft.execute(() -> {
            for (BiConsumer<ClientPacketListener, CustomPacketPayload> r : PAYLOAD_RECEIVERS) r.accept(this, packet.payload());
        });
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        minecraft.execute(() -> {
            if (minecraft.player != null) minecraft.player.displayClientMessage(packet.content(), packet.overlay());
        });
    }

    /** The server teleported the player: it moves there and turns, and tells the server it has. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        minecraft.execute(() -> {
            if (minecraft.player == null) return;
            minecraft.player.setPos(packet.x(), packet.y(), packet.z());
            minecraft.player.setYRot(packet.yRot());
            minecraft.player.setXRot(packet.xRot());
            send(new ServerboundMovePlayerPacket(packet.x(), packet.y(), packet.z(), false));
        });
    }

    /** The server changed the player's abilities (its game mode): the client's player flies and may fly as told. */
    @Override
    public void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
        minecraft.execute(() -> {
            if (minecraft.player == null) return;
            minecraft.player.getAbilities().flying = packet.isFlying();
            minecraft.player.getAbilities().mayfly = packet.canFly();
        });
    }
}
