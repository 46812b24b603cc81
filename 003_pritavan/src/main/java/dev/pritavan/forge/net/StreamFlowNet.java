/*
 * Sends per-chunk flow grid bytes from the server to clients over a SimpleChannel. Two feeders
 * share one per-player sent set: the chunk-watch handler and a scan that runs every tenth tick.
 * Both send a cached grid at once. Otherwise they queue a build through StreamPrefetcher, whose
 * callback hops to the server thread before sending. A zero-length cached grid counts as delivered
 * but produces no packet. The scan, forget and clear keep per-player state limited to present
 * players, and the scan drops entries that fall out of reach so those chunks are sent again on
 * return.
 */
package dev.pritavan.forge.net;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.forge.StreamsConfigForge;
import dev.pritavan.forge.client.ClientFlowHook;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.RiverFlowFields;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Syncs the overworld's cached flow grids to clients that have the flow channel. Grids are sent
 * when a chunk is watched and from a throttled scan around each player; a chunk without a cached
 * grid gets a build queued and is sent once it is done. A grid is not sent twice to one player.
 */
public final class StreamFlowNet {

    private StreamFlowNet() {}

    private static final String PROTOCOL = "1";

    /**
     * acceptMissingOr lets a peer without this channel still connect, which is why every send
     * first checks isRemotePresent.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            Identifier.fromNamespaceAndPath("pritavan", "flow"), () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));

    /** Throttle the player scan to ~every half-second, not every tick. */
    private static final int SCAN_INTERVAL_TICKS = 10;
    /**
     * Counts calls to onServerTick and is reset each time a scan runs; no other method touches it.
     */
    private static int scanThrottle;

    public static void register() {
        // Message id 0; both sides must register it before any grid is sent or received.
        CHANNEL.registerMessage(0, FlowGridMsg.class, FlowGridMsg::encode, FlowGridMsg::decode, FlowGridMsg::handle);
    }

    /** (cx, cz) + the chunk's cached flow grid bytes. */
    public record FlowGridMsg(int cx, int cz, byte[] grid) {
        static void encode(FlowGridMsg m, FriendlyByteBuf buf) {
            buf.writeVarInt(m.cx);
            buf.writeVarInt(m.cz);
            buf.writeByteArray(m.grid);
        }

        /**
         * Java evaluates arguments left to right, so the reads come back in the order encode wrote
         * them: cx, then cz, then the bytes.
         */
        static FlowGridMsg decode(FriendlyByteBuf buf) {
            return new FlowGridMsg(buf.readVarInt(), buf.readVarInt(), buf.readByteArray());
        }

        static void handle(FlowGridMsg m, Supplier<NetworkEvent.Context> ctxSup) {
            NetworkEvent.Context ctx = ctxSup.get();
            // enqueueWork defers the store to the receiving side's main thread. unsafeRunWhenOn
            // only runs it on the client, so a dedicated server does nothing with the message.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientFlowHook.store(m.cx, m.cz, m.grid)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Sends the cached grid of a newly watched overworld chunk right away; without a cached grid a
     * build is queued and its result is sent to the players watching the chunk.
     */
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        // Same gate as the tick scan: the water-flow option must be on, and at least one river
        // source must be enabled.
        if (!StreamsConfigForge.vanillaWaterFlow()
                || (!Services.PLATFORM.generateRivers() && !Services.PLATFORM.flowVanillaRivers())) return;
        ServerLevel level = event.getLevel();
        if (!level.dimension().equals(Level.OVERWORLD)) return;
        ChunkPos cp = event.getPos();
        ServerPlayer player = event.getPlayer();
        // null means no cached grid, so a build is needed. A non-null array, even an empty one,
        // counts as a finished result.
        byte[] cached = StreamFlowGrid.peek(cp.x, cp.z);
        if (cached != null) {
            // Players without the channel are neither marked nor sent anything, so the tick scan
            // skips them too.
            if (CHANNEL.isRemotePresent(player.connection.connection)) {
                markSent(player, cp.x, cp.z);
                if (cached.length > 0) {
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new FlowGridMsg(cp.x, cp.z, cached));
                }
            }
            return;
        }
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) return;
        RiverFlowField.BiomeClass classifier = RiverFlowFields.classifierFor(level);
        RiverFlowField.OrientationField orient = RiverFlowFields.orientationFor(level);
        boolean flowRivers = StreamsConfigForge.flowVanillaRivers();
        // The completion callback re-reads the cache instead of receiving the grid, and sends
        // nothing if the result is missing or empty.
        StreamPrefetcher.submitGridBuild(level, engine, classifier, orient, flowRivers, cp.x, cp.z, true,
                () -> {
            byte[] grid = StreamFlowGrid.peek(cp.x, cp.z);
            if (grid == null || grid.length == 0) return;
            // Sends are moved onto the server's main thread, whatever thread finished the build.
            level.getServer().execute(() -> {
                FlowGridMsg msg = new FlowGridMsg(cp.x, cp.z, grid);
                // Send only to the players watching this chunk.
                for (ServerPlayer watcher : level.getChunkSource().chunkMap.getPlayers(cp, false)) {
                    if (CHANNEL.isRemotePresent(watcher.connection.connection)) {
                        markSent(watcher, cp.x, cp.z);
                        CHANNEL.send(PacketDistributor.PLAYER.with(() -> watcher), msg);
                    }
                }
            });
        });
    }

    /** Per-player packed chunk keys already sent, shared by the watch handler and the ticker. */
    private static final java.util.Map<UUID, Set<Long>> SENT = new ConcurrentHashMap<>();

    /**
     * The masked cz keeps its sign bits out of the cx half. For cx = -2 and cz = 3, k >> 32 gives
     * -2 and the low 32 bits give 3, which is how the scan unpacks keys.
     */
    private static long packKey(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    private static void markSent(ServerPlayer player, int cx, int cz) {
        // Sets are concurrent because build callbacks and event handlers may add entries while the
        // scan iterates.
        SENT.computeIfAbsent(player.getUUID(), u -> ConcurrentHashMap.newKeySet()).add(packKey(cx, cz));
    }

    /** Players that received an overworld ChunkWatchEvent; their reach is a circle instead of a square. */
    private static final Set<UUID> WATCH_EVENT_PLAYERS = ConcurrentHashMap.newKeySet();

    /**
     * Only overworld watch events switch a player to the circular reach.
     */
    public static void noteWatchEvent(ChunkWatchEvent.Watch event) {
        if (event.getLevel().dimension().equals(Level.OVERWORLD))
            WATCH_EVENT_PLAYERS.add(event.getPlayer().getUUID());
    }

    /** The per-player send reach in chunks: the server's view distance, clamped to 2..32. */
    private static int reach(MinecraftServer server) {
        // For example, a view distance of 40 gives 32, and a view distance of 1 gives 2.
        return Mth.clamp(server.getPlayerList().getViewDistance(), 2, 32);
    }

    /** Whether a chunk offset is within reach: a circle for watch-event players, a square otherwise. */
    private static boolean withinReach(ServerPlayer player, int dx, int dz, int reach) {
        // With reach 10, the offset (8, 8) has a squared distance of 128, which is over 100, so it
        // lies outside the circle but inside the square.
        return WATCH_EVENT_PLAYERS.contains(player.getUUID())
                ? dx * dx + dz * dz <= reach * reach
                : Math.abs(dx) <= reach && Math.abs(dz) <= reach;
    }

    /** Drop a leaving player's sent-set so the map doesn't grow without bound across joins/leaves. */
    public static void forget(ServerPlayer player) {
        // Both maps must drop the player. Otherwise a returning player would resume a stale sent
        // set and reach shape.
        SENT.remove(player.getUUID());
        WATCH_EVENT_PLAYERS.remove(player.getUUID());
    }

    /** Drop all per-player state. */
    public static void clear() {
        SENT.clear();
        WATCH_EVENT_PLAYERS.clear();
    }

    /**
     * Every {@link #SCAN_INTERVAL_TICKS} ticks, sends each overworld player the grids within reach
     * that were not sent yet, queues builds for chunks without a cached grid, and prunes state of
     * players that are no longer present.
     */
    public static void onServerTick(MinecraftServer server) {
        // Pre-increment means the first scan runs on the tenth call. The counter resets before the
        // config gate, so ticks spent while the feature is off still count.
        if (++scanThrottle < SCAN_INTERVAL_TICKS) return;
        scanThrottle = 0;
        if (!StreamsConfigForge.vanillaWaterFlow()
                || (!Services.PLATFORM.generateRivers() && !Services.PLATFORM.flowVanillaRivers())) return;
        ServerLevel level = server.overworld();
        // With no players there is nothing to keep, so all per-player state is dropped.
        if (level.players().isEmpty()) {
            SENT.clear();
            WATCH_EVENT_PLAYERS.clear();
            return;
        }
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) return;
        RiverFlowField.BiomeClass classifier = RiverFlowFields.classifierFor(level);
        RiverFlowField.OrientationField orient = RiverFlowFields.orientationFor(level);
        boolean flowRivers = StreamsConfigForge.flowVanillaRivers();
        int reach = reach(server);
        java.util.Set<UUID> present = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            present.add(player.getUUID());
            // Players without the channel still count as present, so their entries survive
            // pruning, but they never get a sent set from the scan.
            if (!CHANNEL.isRemotePresent(player.connection.connection)) continue;
            // Block coordinates are shifted to chunk coordinates, flooring negatives.
            int pcx = player.getBlockX() >> 4, pcz = player.getBlockZ() >> 4;
            Set<Long> sent = SENT.computeIfAbsent(player.getUUID(), u -> ConcurrentHashMap.newKeySet());
            // Forget sent chunks that are now out of reach, so they are sent again when the player returns.
            sent.removeIf(k -> !withinReach(player, (int) (k >> 32) - pcx, (int) (long) k - pcz, reach));
            // Walks the full (2·reach+1)² square and filters to the circle for watch-event
            // players. At reach 32 that is 4225 offsets per player per scan.
            for (int dz = -reach; dz <= reach; dz++) {
                for (int dx = -reach; dx <= reach; dx++) {
                    if (!withinReach(player, dx, dz, reach)) continue;
                    int cx = pcx + dx, cz = pcz + dz;
                    if (sent.contains(packKey(cx, cz))) continue;
                    byte[] cached = StreamFlowGrid.peek(cx, cz);
                    if (cached != null) {
                        // Cached: send now, no build needed.
                        sent.add(packKey(cx, cz));
                        if (cached.length > 0) {
                            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new FlowGridMsg(cx, cz, cached));
                        }
                        continue;
                    }
                    // The chunk is not marked sent here. It is marked only when deliverBuilt finds
                    // a grid, so until then later scans reach this branch again.
                    StreamPrefetcher.submitGridBuild(level, engine, classifier, orient, flowRivers, cx, cz, true,
                            () -> deliverBuilt(level, cx, cz));
                }
            }
        }
        // Removes state for players not in this level's player list at this scan.
        SENT.keySet().retainAll(present);
        WATCH_EVENT_PLAYERS.retainAll(present);
    }

    /** Completion callback for a queued build: sends the built grid to every player within reach, on the server thread. */
    private static void deliverBuilt(ServerLevel level, int cx, int cz) {
        byte[] grid = StreamFlowGrid.peek(cx, cz);
        if (grid == null) return; // no grid yet; a later scan picks it up
        level.getServer().execute(() -> {
            // Reach and player positions are read at delivery time, not when the build was queued.
            int reach = reach(level.getServer());
            FlowGridMsg msg = new FlowGridMsg(cx, cz, grid);
            for (ServerPlayer player : level.players()) {
                if (!CHANNEL.isRemotePresent(player.connection.connection)) continue;
                if (!withinReach(player, cx - (player.getBlockX() >> 4), cz - (player.getBlockZ() >> 4), reach)) continue;
                markSent(player, cx, cz);
                // Empty grids are still marked sent, so the scan stops revisiting them without
                // sending a packet.
                if (grid.length > 0) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
            }
        });
    }

    /** Client side: drop a grid when its chunk unloads. */
    public static void onClientChunkUnload(int cx, int cz) {
        // Keeps the client's grid store limited to loaded chunks.
        ClientFlowGrids.remove(cx, cz);
    }
}
