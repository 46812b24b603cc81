// Stand-in for Fabric API: net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking,
// client-side payload receivers and sending to the server over the stand-in game's connection.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.InProcessNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    static {
        ClientPacketListener.PAYLOAD_RECEIVERS.add((listener, payload) -> InProcessNetworking.receiveOnClient(payload));
    }

    private ClientPlayNetworking() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return InProcessNetworking.CLIENT_RECEIVERS.putIfAbsent(type.id(),
                payload -> handler.receive((T) payload, Minecraft::getInstance)) == null;
    }

    /** True when the client is connected and the server receives this payload. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Minecraft.getInstance().getConnection() != null && InProcessNetworking.SERVER_RECEIVERS.containsKey(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
        CustomPacketPayload sent = InProcessNetworking.transmit(PayloadTypeRegistry.serverboundPlay(), payload,
                connection.registryAccess());
        connection.send(new ServerboundCustomPayloadPacket(sent));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's Context also offers player() and responseSender(); this one has only client(),
     * which receivers here get as Minecraft.getInstance.
     */
    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
