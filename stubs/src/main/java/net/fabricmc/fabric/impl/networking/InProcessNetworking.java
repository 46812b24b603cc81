// Stand-in for Fabric API's networking: the payload receivers of both sides, hooked into the stand-in
// game's in-process connection. Each payload is written with its registered codec and read back, as
// it would cross a real connection.
package net.fabricmc.fabric.impl.networking;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class InProcessNetworking {
    /** Receivers on the server side, by payload id; each takes the payload and the sending player. */
    public static final Map<Identifier, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    /** Receivers on the client side, by payload id. */
    public static final Map<Identifier, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    static {
        ServerGamePacketListenerImpl.PAYLOAD_RECEIVERS.add((listener, payload) -> {
            BiConsumer<CustomPacketPayload, ServerPlayer> receiver = SERVER_RECEIVERS.get(payload.type().id());
            if (receiver != null) receiver.accept(payload, listener.player);
        });
    }

    private InProcessNetworking() {
    }

    /** Hands a payload that reached the client to its receiver; false when none is registered. */
    public static boolean receiveOnClient(CustomPacketPayload payload) {
        Consumer<CustomPacketPayload> receiver = CLIENT_RECEIVERS.get(payload.type().id());
        if (receiver != null) receiver.accept(payload);
        return receiver != null;
    }

    /** Writes {@code payload} with the codec registered for its direction and reads it back. */
    public static <T extends CustomPacketPayload> T transmit(PayloadTypeRegistry<RegistryFriendlyByteBuf> direction, T payload,
                                                             RegistryAccess registryAccess) {
        Identifier id = payload.type().id();
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = direction.codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " was never registered for this direction");
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(registryAccess);
        codec.encode(out, payload);
        return codec.decode(new RegistryFriendlyByteBuf(out.array(), registryAccess));
    }
}
