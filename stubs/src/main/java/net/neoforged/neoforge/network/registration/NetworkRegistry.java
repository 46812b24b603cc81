// Stand-in for NeoForge: NetworkRegistry, the payload types mods registered, with their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** One registered clientbound payload type. */
    public record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean optional) {}

    private static final Map<Identifier, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void registerToClient(CustomPacketPayload.Type<T> type, Registration<T> registration) {
        if (TO_CLIENT.putIfAbsent(type.id(), registration) != null)
            throw new IllegalStateException("Payload type registered twice: " + type.id());
    }

    /** Encodes the payload with its codec and decodes it again, as it would cross the wire. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T roundTrip(T payload, RegistryFriendlyByteBuf buffer) {
        Registration<T> r = (Registration<T>) TO_CLIENT.get(payload.type().id());
        if (r == null) throw new IllegalStateException("Payload type not registered: " + payload.type().id());
        r.codec().encode(buffer, payload);
        return r.codec().decode(buffer);
    }

    /** Client side: hands a received payload to its handler; returns false for a type nobody registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean handleClientbound(T payload, Player localPlayer) {
        Registration<T> r = (Registration<T>) TO_CLIENT.get(payload.type().id());
        if (r == null) return false;
        r.handler().handle(payload, (IPayloadContext) () -> localPlayer);
        return true;
    }
}
