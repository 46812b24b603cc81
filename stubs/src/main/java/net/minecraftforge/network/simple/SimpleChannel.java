// Stand-in for Forge: SimpleChannel, a channel of indexed messages. In this host a message sent to a
// player is encoded, decoded again and handled by the in-process client at the other end of the
// player's connection.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Unlike Forge, the handler runs synchronously inside send, with no network hop, and the context's
 * sender is null. isRemotePresent tests the channel's own version against its client predicate
 * rather than a handshake result, and serverAcceptedVersions is ignored.
 */
public class SimpleChannel {
    private record Message<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final Identifier name;
    private final String version;
    private final Predicate<String> clientAcceptedVersions;
    private final Map<Class<?>, Message<?>> messages = new ConcurrentHashMap<>();

    public SimpleChannel(Identifier name, String version, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        messages.put(type, new Message<>(index, encoder, decoder, handler));
    }

    /** Whether the other end of the connection has this channel: the in-process client has the same mods. */
    public boolean isRemotePresent(Connection connection) {
        return connection != null && connection.isConnected() && clientAcceptedVersions.test(version);
    }

    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<M> m = (Message<M>) messages.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Message not registered on " + name + ": " + message.getClass().getName());
        for (ServerPlayer player : target.players()) {
            if (!isRemotePresent(player.connection.connection)) continue;
            FriendlyByteBuf buf = new FriendlyByteBuf();
            buf.writeVarInt(m.index());
            m.encoder().accept(message, buf);
            int index = buf.readVarInt();
            Message<M> received = (Message<M>) messages.values().stream().filter(x -> x.index() == index).findFirst().orElseThrow();
            NetworkEvent.Context context = new NetworkEvent.Context(null);
            received.handler().accept(received.decoder().apply(buf), () -> context);
        }
    }
}
