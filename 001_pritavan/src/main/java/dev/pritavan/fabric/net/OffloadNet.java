package dev.pritavan.fabric.net;

import dev.pritavan.offload.PlateOffload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Custom-payload registration for streams offload. */
public final class OffloadNet {

    private OffloadNet() {}

    /** Registers both payload types + the server-side receiver for {@link ToServer}, handled on the server thread. */
    public static void registerCommon() {
        // Both directions are registered here so the ids exist on client and server alike; canSend
        // in toClient only turns true once the client has announced ToClient.
        PayloadTypeRegistry.clientboundPlay().register(ToClient.TYPE, ToClient.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ToServer.TYPE, ToServer.CODEC);

        // The receiver fires off the server thread, so PlateOffload is handed the player and bytes
        // via execute() and never touches game state from the network thread.
        ServerPlayNetworking.registerGlobalReceiver(ToServer.TYPE, (payload, ctx) ->
                ctx.server().execute(() -> PlateOffload.onServerReceive(ctx.player(), payload.data())));
    }

    /** Server → one client: sends a frame. Returns false if the client lacks the channel. */
    public static boolean toClient(ServerPlayer player, byte[] frame) {
        // Clients that never registered the channel are skipped instead of sent a payload they
        // cannot decode.
        if (!ServerPlayNetworking.canSend(player, ToClient.TYPE)) return false;
        ServerPlayNetworking.send(player, new ToClient(frame));
        return true;
    }

    /** Server → client payload carrying a raw byte frame. */
    public static record ToClient(byte[] data) implements CustomPacketPayload {
        /**
         * The id must be identical on both sides, or the payload is not matched to this type.
         */
        public static final Type<ToClient> TYPE = new Type<>(Identifier.fromNamespaceAndPath("pritavan", "regions_to_client"));
        /**
         * Length-prefixed byte array; the reader must mirror the writer exactly.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ToClient> CODEC = StreamCodec.of(
                (buf, v) -> buf.writeByteArray(v.data()),
                buf -> new ToClient(buf.readByteArray()));
        @Override public Type<ToClient> type() { return TYPE; }
    }

    /** Client → server payload carrying a raw byte frame. */
    public static record ToServer(byte[] data) implements CustomPacketPayload {
        public static final Type<ToServer> TYPE = new Type<>(Identifier.fromNamespaceAndPath("pritavan", "regions_to_server"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ToServer> CODEC = StreamCodec.of(
                (buf, v) -> buf.writeByteArray(v.data()),
                buf -> new ToServer(buf.readByteArray()));
        @Override public Type<ToServer> type() { return TYPE; }
    }
}
