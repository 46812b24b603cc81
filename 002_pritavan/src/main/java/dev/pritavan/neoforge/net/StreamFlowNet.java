/*
 * Carries per-chunk flow grid bytes from the server to clients and turns received grids into chunk
 * rebuilds. When a chunk is sent to a player, onChunkSent either forwards a grid already in the
 * StreamFlowGrid cache or submits a build to StreamPrefetcher. The build's callback reads the
 * cache again and, on the server thread, sends the grid to every player watching that chunk. On
 * the client, handleClient stores the grid and queues the chunk. clientDrainTick empties that
 * queue once per tick by marking the chunks' sections dirty, and onClientChunkUnload drops a
 * chunk's stored grid.
 */
package dev.pritavan.neoforge.net;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.FlowRemeshQueue;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.StreamPrefetcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sends per-chunk flow grids from the server to clients and queues the affected chunks for a remesh.
 */
public final class StreamFlowNet {

    private StreamFlowNet() {}

    /**
     * Chunk coordinates plus the grid bytes, which are sent exactly as the cache holds them.
     */
    public record FlowGridPayload(int cx, int cz, byte[] grid) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FlowGridPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("pritavan", "flow_grid"));
        /**
         * Writes cx and cz as VarInts and then the grid as a length-prefixed byte array; the
         * reader must consume them in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FlowGridPayload> CODEC =
                StreamCodec.of(
                        (buf, p) -> { buf.writeVarInt(p.cx()); buf.writeVarInt(p.cz()); buf.writeByteArray(p.grid()); },
                        buf -> new FlowGridPayload(buf.readVarInt(), buf.readVarInt(), buf.readByteArray()));

        @Override public Type<FlowGridPayload> type() { return TYPE; }
    }

    /**
     * Registers under protocol version "1", in the server-to-client direction only, with
     * handleClient as the receiver.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // optional: players without the mod can still join, they just get no grids
        event.registrar("1").optional().playToClient(FlowGridPayload.TYPE, FlowGridPayload.CODEC,
                StreamFlowNet::handleClient);
    }

    /** Sends the chunk's flow grid to the watching player, building it first if it isn't cached yet. */
    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        // Returns early unless the vanilla-water-flow setting is on and at least one of river
        // generation or vanilla river flow is enabled.
        if (!StreamsConfigNeo.vanillaWaterFlow()
                || !(Services.PLATFORM.generateRivers() || Services.PLATFORM.flowVanillaRivers())) return;
        ServerLevel level = event.getLevel();
        if (!level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD)) return;
        ChunkPos cp = event.getPos();
        ServerPlayer player = event.getPlayer();
        RiverEngine engine = dev.pritavan.worldgen.StreamsWorldgen.engine(level);
        if (engine == null) return;
        dev.pritavan.core.river.RiverFlowField.BiomeClass classifier =
                dev.pritavan.worldgen.RiverFlowFields.classifierFor(level);
        dev.pritavan.core.river.RiverFlowField.OrientationField orient =
                dev.pritavan.worldgen.RiverFlowFields.orientationFor(level);
        boolean flowRivers = StreamsConfigNeo.flowVanillaRivers();
        // A null result means nothing is cached and a build is needed. A cached empty array sends
        // nothing and also returns without starting a build.
        byte[] cached = StreamFlowGrid.peek(cp.x(), cp.z());
        if (cached != null) {
            // Clients that never registered the optional channel are skipped, so connections
            // without the mod get no grids.
            if (cached.length > 0 && canReceive(player)) {
                PacketDistributor.sendToPlayer(player, new FlowGridPayload(cp.x(), cp.z(), cached));
            }
            return;
        }
        StreamPrefetcher.submitGridBuild(level, engine, classifier, orient, flowRivers, cp.x(), cp.z(), true, () -> {
            // The callback gets no grid argument, so it reads the cache again and gives up if the
            // grid is still missing or empty.
            byte[] grid = StreamFlowGrid.peek(cp.x(), cp.z());
            if (grid == null || grid.length == 0) return;
            // execute queues the send on the server thread, so the watcher list is read there
            // whatever thread runs the callback.
            level.getServer().execute(() -> {
                FlowGridPayload payload = new FlowGridPayload(cp.x(), cp.z(), grid);
                // Sends to every current watcher, not only the player that triggered the build,
                // since others may have received the chunk while the build was pending; false asks
                // for all watchers rather than only those at the view edge.
                for (ServerPlayer watcher : level.getChunkSource().chunkMap.getPlayers(cp, false)) {
                    if (canReceive(watcher)) PacketDistributor.sendToPlayer(watcher, payload);
                }
            });
        });
    }

    private static boolean canReceive(ServerPlayer player) {
        return player.connection.hasChannel(FlowGridPayload.TYPE);
    }

    /** Stores the received grid on the client and queues the chunk for a remesh if it changed. */
    private static void handleClient(FlowGridPayload payload, IPayloadContext context) {
        // enqueueWork runs the store and the queueing on the client's main thread.
        context.enqueueWork(() -> {
            if (ClientFlowGrids.put(payload.cx(), payload.cz(), payload.grid())) {
                FlowRemeshQueue.enqueue(payload.cx(), payload.cz());
            }
        });
    }

    /** Client tick: marks every section of the queued chunks dirty so they are rebuilt. */
    public static void clientDrainTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        // With no level loaded, pending chunks are dropped so they are not remeshed in the next
        // world.
        if (lvl == null) { FlowRemeshQueue.clear(); return; }
        FlowRemeshQueue.drain((cx, cz) -> {
            // Shifting by 4 turns block Y into section Y and floors negatives; for example, min Y
            // -64 gives section -4 and max Y 319 gives section 19.
            int minSec = lvl.getMinY() >> 4;
            int maxSec = (lvl.getMaxY() + 1 - 1) >> 4;
            lvl.setSectionRangeDirty(cx, minSec, cz, cx, maxSec, cz);
        });
    }

    /**
     * Forgets the stored grid for a chunk the client has unloaded.
     */
    public static void onClientChunkUnload(int cx, int cz) {
        ClientFlowGrids.remove(cx, cz);
    }
}
