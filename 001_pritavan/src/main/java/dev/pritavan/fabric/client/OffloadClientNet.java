package dev.pritavan.fabric.client;

import dev.pritavan.fabric.net.OffloadNet;
import dev.pritavan.offload.OffloadClient;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client networking for the offload path: sends frames to the server and feeds received
 *  payloads back to {@link OffloadClient} on the client thread. */
public final class OffloadClientNet {
    private OffloadClientNet() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(OffloadNet.ToClient.TYPE,
                (OffloadNet.ToClient payload, ClientPlayNetworking.Context context) ->
                        context.client().execute(() -> OffloadClient.onReceive(payload.data())));
    }

    /** Send a serialized frame to the server, if the server accepts the channel. */
    public static void toServer(byte[] frame) {
        // If the server has not registered the channel, the frame is dropped; nothing is queued or
        // retried.
        if (ClientPlayNetworking.canSend(OffloadNet.ToServer.TYPE)) {
            ClientPlayNetworking.send(new OffloadNet.ToServer(frame));
        }
    }
}
