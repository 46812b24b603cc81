package dev.pritavan.forge.net;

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
import net.minecraft.resources.ResourceLocation;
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
 * Networking around pre-computed stream flow grids (Forge).
 *
 * <p>Grids are sent to clients when a chunk is first watched, and by a per-player catch-up
 * scan every {@value #SCAN_INTERVAL_TICKS} server ticks: for each overworld player, chunks
 * within reach that weren't sent yet are sent if their grid is built, and otherwise handed to
 * {@link StreamPrefetcher#submitGridBuild}, which delivers them once built. Nothing is sent
 * unless {@code vanillaWaterFlow} is on and rivers are generated or flowed.
 */
public final class StreamFlowNet {

    private StreamFlowNet() {}

    /**
     * Both sides accept a missing channel or this exact version, so a peer without the mod can
     * still connect. That is why every send below first checks isRemotePresent.
     */
    private static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("pritavan", "flow"), () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL),
            NetworkRegistry.acceptMissingOr(PROTOCOL));

    /** Register the (single) channel message. */
    public static void register() {
        // Id 0 must match on client and server. A second message type would need its own id.
        CHANNEL.registerMessage(0, FlowGridMsg.class,
                FlowGridMsg::encode, FlowGridMsg::decode, FlowGridMsg::handle);
    }

    /** S2C: flow grid for chunk ({@code cx}, {@code cz}). */
    public record FlowGridMsg(int cx, int cz, byte[] grid) {
        /**
         * The field order here (cx, cz, then grid) is the wire format, and decode must read in the
         * same order.
         */
        static void encode(FlowGridMsg m, FriendlyByteBuf buf) {
            buf.writeVarInt(m.cx);
            buf.writeVarInt(m.cz);
            buf.writeByteArray(m.grid);
        }
        static FlowGridMsg decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the three reads come back in the order
            // encode wrote them.
            return new FlowGridMsg(buf.readVarInt(), buf.readVarInt(), buf.readByteArray());
        }
        static void handle(FlowGridMsg m, Supplier<NetworkEvent.Context> ctxSup) {
            NetworkEvent.Context ctx = ctxSup.get();
            // ClientFlowHook is only reached on the client dist, so a dedicated server never
            // touches it. The store runs later on the queued work, not on the network thread.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ClientFlowHook.store(m.cx, m.cz, m.grid)));
            // The packet is marked handled on every dist, even where the store does nothing.
            ctx.setPacketHandled(true);
        }
    }

    /** Immediate fast-path: the send event fires when a chunk first enters a tracker's view. */
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        if (!StreamsConfigForge.vanillaWaterFlow()) return;
        if (!Services.PLATFORM.generateRivers() && !Services.PLATFORM.flowVanillaRivers()) return;
        ServerLevel level = event.getLevel();
        // Only the overworld gets grids. Watches in other levels return here.
        if (!level.dimension().equals(Level.OVERWORLD)) return;
        ChunkPos cp = event.getPos();
        ServerPlayer player = event.getPlayer();

        // A null result means no grid is stored yet. An empty array means the grid is built but
        // there is nothing to send.
        byte[] cached = StreamFlowGrid.peek(cp.x, cp.z);
        if (cached != null) {
            if (CHANNEL.isRemotePresent(player.connection.connection)) {
                // The chunk is marked even when the grid is empty, so the periodic scan stops
                // peeking it.
                markSent(player, cp.x, cp.z);
                if (cached.length > 0) {
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new FlowGridMsg(cp.x, cp.z, cached));
                }
            }
            // A cached result always ends here, even for a client without the channel. No build is
            // queued.
            return;
        }

        var engine = StreamsWorldgen.engine(level);
        if (engine == null) return;
        var classifier = RiverFlowFields.classifierFor(level);
        var orient = RiverFlowFields.orientationFor(level);
        boolean flowRivers = StreamsConfigForge.flowVanillaRivers();
        // The callback checks the stored grid again and queues the sends onto the server executor,
        // the same hop deliverBuilt makes.
        StreamPrefetcher.submitGridBuild(level, engine, classifier, orient, flowRivers,
                cp.x, cp.z, true, () -> {
                    byte[] grid = StreamFlowGrid.peek(cp.x, cp.z);
                    // A missing or empty grid is neither sent nor marked. The scan finds it cached
                    // later and marks it then.
                    if (grid == null || grid.length == 0) return;
                    level.getServer().execute(() -> {
                        FlowGridMsg msg = new FlowGridMsg(cp.x, cp.z, grid);
                        // Every player currently watching the chunk gets the grid, not only the
                        // one whose watch started the build.
                        for (ServerPlayer watcher : level.getChunkSource().chunkMap
                                .getPlayers(cp, false)) {
                            if (CHANNEL.isRemotePresent(watcher.connection.connection)) {
                                markSent(watcher, cp.x, cp.z);
                                CHANNEL.send(PacketDistributor.PLAYER.with(() -> watcher), msg);
                            }
                        }
                    });
                });
    }

    // -----------------------------------------------------------------------
    // Per-player send tracking (sent-set + catch-up scan)
    // -----------------------------------------------------------------------

    /** playerUUID → chunk keys already sent to them, so the periodic scan only sends new ones. */
    private static final Map<UUID, Set<Long>> SENT = new ConcurrentHashMap<>();

    private static long packKey(int cx, int cz) {
        // The high 32 bits hold cx and the low 32 bits hold cz. The mask stops a negative cz from
        // sign-extending over cx, e.g. (1, -1) packs to 0x00000001_FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    private static void markSent(ServerPlayer player, int cx, int cz) {
        // Creates the player's key set on first use.
        SENT.computeIfAbsent(player.getUUID(), u -> ConcurrentHashMap.newKeySet()).add(packKey(cx, cz));
    }

    /**
     * UUIDs of players that have received at least one overworld {@link ChunkWatchEvent.Watch}.
     * They get a circular scan window; the others keep the square one.
     */
    private static final Set<UUID> WATCH_EVENT_PLAYERS = ConcurrentHashMap.newKeySet();

    /** Mark a player as having passed through the Watch-event path (narrows their scan). */
    public static void noteWatchEvent(ChunkWatchEvent.Watch event) {
        // Watches in other levels never switch a player to the circular window.
        if (event.getLevel().dimension().equals(Level.OVERWORLD)) {
            WATCH_EVENT_PLAYERS.add(event.getPlayer().getUUID());
        }
    }

    /** Send radius in chunks: the server's view distance, clamped to 2..32. */
    private static int reach(MinecraftServer server) {
        // For example, a view distance of 40 becomes 32 and a view distance of 1 becomes 2.
        return Mth.clamp(server.getPlayerList().getViewDistance(), 2, 32);
    }

    /**
     * Per-player scan gate. Players who came in via a {@link ChunkWatchEvent.Watch}
     * get a circular reach; players who haven't yet get a square. Tracked by
     * {@link #WATCH_EVENT_PLAYERS}.
     */
    private static boolean withinReach(ServerPlayer player, int dx, int dz, int reach) {
        if (WATCH_EVENT_PLAYERS.contains(player.getUUID())) {
            // With reach 10, the circle admits 317 offsets where the square admits 441.
            return dx * dx + dz * dz <= reach * reach;
        }
        return Math.abs(dx) <= reach && Math.abs(dz) <= reach;
    }

    /** Drops all tracking for a player who left. */
    public static void forget(ServerPlayer player) {
        SENT.remove(player.getUUID());
        WATCH_EVENT_PLAYERS.remove(player.getUUID());
    }

    /** Drops all tracking state. */
    public static void clear() {
        SENT.clear();
        WATCH_EVENT_PLAYERS.clear();
    }

    // -----------------------------------------------------------------------
    // Idle catch-up — per-player scan of loaded chunks
    // -----------------------------------------------------------------------

    private static final int SCAN_INTERVAL_TICKS = 10; // 0.5 s
    private static int scanThrottle;

    public static void onServerTick(MinecraftServer server) {
        // The counter resets before the gates below are checked, so the scan runs at most once
        // every 10 ticks, even while those gates return early.
        if (++scanThrottle < SCAN_INTERVAL_TICKS) return;
        scanThrottle = 0;
        if (!StreamsConfigForge.vanillaWaterFlow()) return;
        if (!Services.PLATFORM.generateRivers() && !Services.PLATFORM.flowVanillaRivers()) return;

        // Only players in this level are scanned, and only they count as present below.
        ServerLevel level = server.overworld();
        // Dropping all tracking means anyone who arrives later is sent every in-reach grid again.
        if (level.players().isEmpty()) { SENT.clear(); WATCH_EVENT_PLAYERS.clear(); return; } // nobody here, skip the scan

        var engine = StreamsWorldgen.engine(level);
        if (engine == null) return;
        var classifier = RiverFlowFields.classifierFor(level);
        var orient = RiverFlowFields.orientationFor(level);
        boolean flowRivers = StreamsConfigForge.flowVanillaRivers();
        int reach = reach(server);

        // Players still here; used to retire entries of those who logged out.
        Set<UUID> present = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            present.add(player.getUUID());
            // A player without the channel still counts as present but gets no sends.
            if (!CHANNEL.isRemotePresent(player.connection.connection)) continue;
            // The shift floors, so negative coordinates land in the right chunk: block -1 gives
            // chunk -1, and block -17 gives chunk -2.
            int pcx = player.getBlockX() >> 4;
            int pcz = player.getBlockZ() >> 4;
            Set<Long> sent = SENT.computeIfAbsent(player.getUUID(), u -> ConcurrentHashMap.newKeySet());
            // Forget sent entries that fell out of reach (player moved / view shrank)
            // so they re-send when they return — keeps the set small as they travel.
            sent.removeIf(key -> {
                // This reverses packKey. The cast to int keeps the low 32 bits, so a negative cz
                // comes back intact.
                int kcx = (int) (key >> 32);
                int kcz = (int) (long) key;
                // This uses the current reach, so a shrunken view distance also prunes the set.
                return !withinReach(player, kcx - pcx, kcz - pcz, reach);
            });
            // The loops walk the full square. withinReach then trims it to a circle for players on
            // the Watch-event path.
            for (int dz = -reach; dz <= reach; dz++)
                for (int dx = -reach; dx <= reach; dx++) {
                    if (!withinReach(player, dx, dz, reach)) continue;
                    int cx = pcx + dx, cz = pcz + dz;
                    long key = packKey(cx, cz);
                    // Keys for empty grids are in the set too, so those chunks are skipped here.
                    if (sent.contains(key)) continue;
                    byte[] cached = StreamFlowGrid.peek(cx, cz);
                    if (cached != null) {
                        // The key is marked before sending, and only while the chunk stays in
                        // reach. Once it leaves reach, the removeIf above clears the mark.
                        sent.add(key);
                        if (cached.length > 0) {
                            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                    new FlowGridMsg(cx, cz, cached));
                        }
                    } else {
                        // Queue a grid build; deliverBuilt sends it once it's stored.
                        final int fcx = cx, fcz = cz;
                        // Nothing is marked here, so every scan submits this chunk again until
                        // peek returns a grid.
                        StreamPrefetcher.submitGridBuild(level, engine, classifier, orient,
                                flowRivers, cx, cz, true,
                                () -> deliverBuilt(level, fcx, fcz));
                    }
                }
        }
        // Drop bookkeeping for players that have logged out.
        SENT.keySet().retainAll(present);
        WATCH_EVENT_PLAYERS.retainAll(present);
    }

    /** After a grid build is stored, send it on the server thread to every player in reach. */
    private static void deliverBuilt(ServerLevel level, int cx, int cz) {
        byte[] grid = StreamFlowGrid.peek(cx, cz);
        // Unlike the onChunkWatch callback, an empty grid continues, so in-reach players get it
        // marked without a send.
        if (grid == null) return;
        level.getServer().execute(() -> {
            // Reach is read again at delivery time, because the view distance may have changed
            // since the build was submitted.
            int reach = reach(level.getServer());
            FlowGridMsg msg = new FlowGridMsg(cx, cz, grid);
            for (ServerPlayer player : level.players()) {
                if (!CHANNEL.isRemotePresent(player.connection.connection)) continue;
                int pcx = player.getBlockX() >> 4;
                int pcz = player.getBlockZ() >> 4;
                // Players out of reach now stay unmarked. A later scan sends the grid if they come
                // closer.
                if (!withinReach(player, cx - pcx, cz - pcz, reach)) continue;
                markSent(player, cx, cz);
                if (grid.length > 0) {
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
                }
            }
        });
    }

    /** Drops the client's stored grid for an unloaded chunk. */
    public static void onClientChunkUnload(int cx, int cz) {
        ClientFlowGrids.remove(cx, cz);
    }
}
