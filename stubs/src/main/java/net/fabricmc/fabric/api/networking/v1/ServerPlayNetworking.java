// Stand-in for Fabric API: net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking, server-side
// payload receivers and sending to a player over the stand-in game's connection.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.InProcessNetworking;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return InProcessNetworking.SERVER_RECEIVERS.putIfAbsent(type.id(), (payload, player) -> handler.receive((T) payload, new Context() {
            @Override
            public MinecraftServer server() {
                return player.getServer();
            }

            @Override
            public ServerPlayer player() {
                return player;
            }
        })) == null;
    }

    /** True when a client is connected to {@code player} and receives this payload. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.hasChannel(type)
                && InProcessNetworking.CLIENT_RECEIVERS.containsKey(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload sent = InProcessNetworking.transmit(PayloadTypeRegistry.clientboundPlay(), payload,
                player.getServer().registryAccess());
        player.connection.send(new ClientboundCustomPayloadPacket(sent));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's Context also offers responseSender() for answering the player; this one has only
     * server() and player().
     */
    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
