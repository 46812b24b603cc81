/*
 * Delivers per-chunk water-flow grids from the server to clients that have the flow channel. Two
 * paths feed it: a scan every ten ticks walks a square of chunks around each overworld player, and
 * a hook runs each time an overworld chunk is sent to a player. Both paths end in deliver, which
 * sends a cached grid at once or submits a forced build whose callback broadcasts the finished
 * grid to the chunk's watchers on the server thread. Per-player sets of packed chunk keys in
 * STATES record what was already handled, so each chunk is sent once while it stays near the
 * player.
 */
package dev.pritavan.fabric.net;

import dev.pritavan.config.StreamsSettings;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.RiverFlowFields;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/** Custom-payload registration + the server-side per-tick water-flow delivery scanner. */
public final class StreamFlowNet {

    private StreamFlowNet() {}

    /** server → client: one live chunk's water-flow grid. */
    public record FlowGridPayload(int cx, int cz, byte[] grid) implements CustomPacketPayload {
        public static final Type<FlowGridPayload> TYPE = new Type<>(
                StreamFlowNet.FLOW_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, FlowGridPayload> CODEC = StreamCodec.of(
                (buf, v) -> {
                    // Wire order is cx, cz as VarInts, then the length-prefixed grid bytes; the
                    // reader below must consume them in the same order.
                    buf.writeVarInt(v.cx()); buf.writeVarInt(v.cz()); buf.writeByteArray(v.grid());
                },
                buf -> new FlowGridPayload(buf.readVarInt(), buf.readVarInt(), buf.readByteArray()));
        @Override public Type<FlowGridPayload> type() { return TYPE; }
    }
    public static final Identifier FLOW_ID =
            Identifier.fromNamespaceAndPath("pritavan", "flow_grid");

    public static void registerCommon() {
        PayloadTypeRegistry.clientboundPlay().register(FlowGridPayload.TYPE, FlowGridPayload.CODEC);
    }

    // -------------------------------------------------------------------
    // Delivery: per-player ring scan over the grid store.
    // -------------------------------------------------------------------

    private static long packKey(int x, int z) {
        // x fills the high 32 bits and z the low 32; masking z stops a negative z from
        // sign-extending over x. Example: x=1, z=-1 gives 0x00000001FFFFFFFF, and the eviction
        // loop recovers 1 with (int)(k >> 32) and -1 with (int)k.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    static boolean canReceive(ServerPlayer player) {
        // False for clients that never registered the flow payload, such as unmodded ones.
        return ServerPlayNetworking.canSend(player, FlowGridPayload.TYPE);
    }

    static void sendGrid(ServerPlayer player, int cx, int cz, byte[] grid) {
        // Re-checked here because the build callback broadcasts to every watcher, not only to the
        // player the chunk was scanned for.
        if (ServerPlayNetworking.canSend(player, FlowGridPayload.TYPE)) {
            ServerPlayNetworking.send(player, new FlowGridPayload(cx, cz, grid));
        }
    }

    /** Per-player delivery state. */
    private static final class PlayerFlow {
        /**
         * Packed keys of chunks whose cached grid was sent, or found empty, for this player; a
         * chunk still being built is not added, so later scans peek the cache again.
         */
        final java.util.Set<Long> sent = new java.util.HashSet<>();
    }

    /**
     * Keyed by player UUID and pruned on each scan to the players currently in the overworld, so a
     * player who leaves and returns starts empty and gets every grid again.
     */
    private static final java.util.Map<java.util.UUID, PlayerFlow> STATES =
            new java.util.concurrent.ConcurrentHashMap<>();

    private static final int GRID_READY_MARGIN = 24;

    /**
     * Counts only ticks that pass the enable and engine checks; it resets to 0 when the interval
     * is reached.
     */
    private static int scanThrottle = 0;

    private static final int SCAN_RADIUS_CAP = 16;
    private static final int SCAN_INTERVAL_TICKS = 10;

    /** scan every {@link #SCAN_INTERVAL_TICKS}: per-player ring walk, deliver cached grids, build missing ones. */
    public static void onServerTick(MinecraftServer server) {
        if (!StreamsSettings.vanillaWaterFlow()) return;
        // Engaged when the mod generates rivers or flows vanilla rivers.
        if (!Services.PLATFORM.generateRivers() && !Services.PLATFORM.flowVanillaRivers()) return;
        ServerLevel level = server.overworld();
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) return;
        // With an interval of 10, nine of every ten eligible ticks return here and the tenth
        // scans.
        if (++scanThrottle < SCAN_INTERVAL_TICKS) return;
        scanThrottle = 0;

        dev.pritavan.core.river.RiverFlowField.BiomeClass classifier =
                RiverFlowFields.classifierFor(level);
        dev.pritavan.core.river.RiverFlowField.OrientationField orient =
                RiverFlowFields.orientationFor(level);
        boolean flowRivers = StreamsSettings.flowVanillaRivers();

        // The ring radius is the server view distance clamped to 2..16 chunks; a view distance of
        // 32 scans 16, which is 33×33 = 1089 chunks per player.
        int view = Mth.clamp(server.getPlayerList().getViewDistance(), 2, SCAN_RADIUS_CAP);
        java.util.Set<java.util.UUID> present = new java.util.HashSet<>();
        for (ServerPlayer player : level.players()) {
            present.add(player.getUUID());
            scanPlayer(level, engine, classifier, orient, flowRivers, view, player);
        }
        // Drops state for anyone not in the overworld this scan, including players who left the
        // server.
        STATES.keySet().retainAll(present);
    }

    private static void scanPlayer(ServerLevel level, RiverEngine engine,
                                   dev.pritavan.core.river.RiverFlowField.BiomeClass classifier,
                                   dev.pritavan.core.river.RiverFlowField.OrientationField orient,
                                   boolean flowRivers, int view, ServerPlayer player) {
        // Arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1, not 0.
        int cx = player.getBlockX() >> 4, cz = player.getBlockZ() >> 4;
        PlayerFlow st = STATES.computeIfAbsent(player.getUUID(), u -> new PlayerFlow());

        // Evict anything outside (view + 2) so it is delivered again when the player returns.
        int keep = view + 2;
        java.util.Iterator<Long> it = st.sent.iterator();
        while (it.hasNext()) {
            long k = it.next();
            if (Math.abs((int) (k >> 32) - cx) > keep || Math.abs((int) k - cz) > keep) it.remove();
        }

        for (int dx = -view; dx <= view; dx++) {
            for (int dz = -view; dz <= view; dz++) {
                int x = cx + dx, z = cz + dz;
                if (st.sent.contains(packKey(x, z))) continue;
                deliver(player, st, level, engine, classifier, orient, flowRivers, x, z);
            }
        }
    }

    private static void deliver(ServerPlayer player, PlayerFlow st, ServerLevel level, RiverEngine engine,
                                dev.pritavan.core.river.RiverFlowField.BiomeClass classifier,
                                dev.pritavan.core.river.RiverFlowField.OrientationField orient,
                                boolean flowRivers, int cx, int cz) {
        // Returns before marking anything, so a client without the channel is re-checked on every
        // scan.
        if (!canReceive(player)) return; // vanilla client
        long key = packKey(cx, cz);
        // Null means no grid is built yet; an empty array means the chunk was built and has no
        // flow to send.
        byte[] cached = StreamFlowGrid.peek(cx, cz);
        if (cached != null) {
            st.sent.add(key);
            if (cached.length > 0) sendGrid(player, cx, cz, cached);
            // Known-empty ([] cached): nothing to send, mark sent for good.
            return;
        }
        // Forced build; the callback sends the finished grid to the chunk's watchers.
        StreamPrefetcher.submitGridBuild(level, engine, classifier, orient, flowRivers, cx, cz, true, () -> {
            byte[] grid = StreamFlowGrid.peek(cx, cz);
            if (grid == null || grid.length == 0) return; // empty grids stay unmarked
            // The callback may run off the server thread, so sending is handed to the server
            // thread with execute.
            level.getServer().execute(() -> {
                // Broadcast to all watchers of the chunk.
                for (ServerPlayer watcher : level.getChunkSource().chunkMap.getPlayers(new ChunkPos(cx, cz), false)) {
                    sendGrid(watcher, cx, cz, grid);
                }
            });
        });
    }

    /** Client: a flow chunk unloaded — evict its grid. */
    public static void onClientChunkUnload(int cx, int cz) {
        // Client side: removes the chunk's grid from the client store.
        ClientFlowGrids.remove(cx, cz);
    }

    /** server: one overworld chunk just sent — deliver its grid to that player unless already sent. */
    public static void onChunkSentToPlayer(ServerPlayer player, ServerLevel level, int cx, int cz) {
        // Same checks as the tick scan, plus an overworld check because this hook is called for
        // chunk sends in any dimension.
        if (!StreamsSettings.vanillaWaterFlow()) return;
        if (!Services.PLATFORM.generateRivers() && !Services.PLATFORM.flowVanillaRivers()) return;
        if (!level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD)) return;
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) return;
        // May create the player's state before the first tick scan, which then reuses it.
        PlayerFlow st = STATES.computeIfAbsent(player.getUUID(), u -> new PlayerFlow());
        if (st.sent.contains(packKey(cx, cz))) return;
        dev.pritavan.core.river.RiverFlowField.BiomeClass classifier =
                RiverFlowFields.classifierFor(level);
        dev.pritavan.core.river.RiverFlowField.OrientationField orient =
                RiverFlowFields.orientationFor(level);
        deliver(player, st, level, engine, classifier, orient, StreamsSettings.flowVanillaRivers(), cx, cz);
    }
}
