/*
 * Lets willing players' games build river regions for the server and checks their work before it
 * is used. Every 20 ticks the server offers the job to online players (message type 1), and a
 * matching type 2 reply marks a player willing. The first region aimed at a player sends a world
 * snapshot instead (type 3); once a type 4 reply confirms that snapshot, offer sends build
 * requests (type 5) and records each one as Pending. Answers (type 6) are parsed on receipt and
 * checked on the WORK thread in settle. Meanwhile onServerTick gives up on regions whose player
 * left or whose deadline passed, and reclaim takes one back on demand. PEERS, PENDING and the Peer
 * and Pending fields are changed only under the class lock, and finish hands out each entry's
 * waiting work once, for the caller to run after releasing the lock.
 */
package dev.pritavan.offload;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSegment;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.FileNetworkStore;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Hands region preparation to willing players' games.
 *
 * <p>A player's game first receives a snapshot of the world, then is asked to build single regions. Every answer is
 * checked on the server: a handful of ground heights must match this world's generator and the returned region must
 * lie around the requested domain before it is adopted. A player whose answer is refused, or whose game cannot copy
 * the world, is not asked again; the server then prepares the regions itself.
 */
public final class PlateOffload {

    /** how long a region may be out before the server stops waiting for it and prepares the region itself. */
    private static final long BUILD_NANOS = 240_000_000_000L;
    /** ground heights a player is asked to reproduce before a region is accepted -- columns chosen at random in it. */
    private static final int CHECK_COLUMNS = 12;
    /** how many regions one player may have out at once. */
    public static final int MAX_AT_ONCE = 3;
    /** upper bound on the unpacked size of a region sent by a player. */
    private static final int MAX_REGION_BYTES = 67108864;

    /**
     * Only static members are used; no instance is ever made.
     */
    private PlateOffload() {
    }

    /**
     * Identifies a handed-out region by engine and key. Record equality compares both components,
     * so the new Ref built in reclaim finds the entry stored by offer.
     */
    private record Ref(RiverEngine engine, PlateKey key) {
    }

    /**
     * One region handed to one player. id ties the request (type 5) to its answer (type 6) and any
     * cancel (type 7). xs and zs are the columns whose heights the answer must reproduce. then is
     * the caller's work, released through finish. done marks the entry as settled, so that a
     * timeout, a disconnect, a reclaim and a late answer act on it only once.
     */
    private static final class Pending {
        int id;
        Ref ref;
        UUID player;
        ServerLevel level;
        int[] xs;
        int[] zs;
        long deadline;
        long started;
        Runnable then;
        boolean done;
    }

    /**
     * Per-player state, kept only while the player is online. offerTries caps offer attempts.
     * willing and atOnce come from the type 2 reply. distrusted stops all further requests to that
     * player. worldSent, worldId and worldReady track the snapshot, and worldReady becomes true
     * only through a type 4 reply that names the current worldId.
     */
    private static final class Peer {
        /**
         * Each player has their own assembler, so frames from different players never mix; a null
         * or empty result is ignored by onServerReceive.
         */
        final OffloadWire.Assembler in = new OffloadWire.Assembler();
        boolean offered;
        int offerTries;
        boolean willing;
        boolean distrusted;
        ResourceKey<Level> worldSent;
        int worldId;
        boolean worldReady;
        /**
         * Stays 1 unless a protocol 2 reply sets it, clamped to 1..MAX_AT_ONCE.
         */
        int atOnce = 1;
        final List<Pending> pending = new ArrayList<>();
    }

    /**
     * The server thread, the WORK thread and the receiving path all touch these maps, so they are
     * read and written only under the PlateOffload class lock.
     */
    private static final Map<UUID, Peer> PEERS = new HashMap<>();
    private static final Map<Ref, Pending> PENDING = new HashMap<>();
    /**
     * Incremented before use, so the first id is 1; world ids and region ids are drawn from this
     * one sequence.
     */
    private static int nextId;
    /**
     * Counts calls to onServerTick. The body runs on every 20th call, and the self-test waits
     * until the count reaches at least 100.
     */
    private static int tick;

    /**
     * When set, holds "x,z" block coordinates. On the fifth working pass (tick 100) the self-test
     * runs once there and the server halts after logging the result.
     */
    private static final String AUTO_TEST = System.getProperty("pritavan.offloadtest");
    private static boolean autoTested;
    /**
     * single daemon thread for sending world snapshots, checking answers and running self-tests.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pritavan-offload");
        t.setDaemon(true);
        return t;
    });

    /**
     * Tracing is on whenever the pritavan.caldiag property is present, whatever its value.
     */
    private static final boolean TRACE = System.getProperty("pritavan.caldiag") != null;

    private static void trace(String what, Object... args) {
        if (TRACE) Constants.LOG.info("[SR-OFFLOAD] " + what, args);
    }

    /**
     * Consulted on each call rather than cached, so a change to the platform setting takes effect
     * at the next tick or offer.
     */
    private static boolean enabled() {
        return Services.PLATFORM.offloadRegionBuilds();
    }

    /**
     * On every 20th call: offers the job to online players not yet offered, settles entries whose
     * player left or whose deadline passed, and then forgets peers of players who are no longer
     * online.
     */
    public static void onServerTick(MinecraftServer server) {
        if (++tick % 20 != 0) return;
        // autoTested is set before the test is queued, so it runs only once; the part before the
        // comma is x and the part after it is z, each trimmed and parsed as an int.
        if (AUTO_TEST != null && tick >= 100 && !autoTested) {
            autoTested = true;
            String[] at = AUTO_TEST.split(",");
            selfTest(server.overworld(), Integer.parseInt(at[0].trim()), Integer.parseInt(at[1].trim()),
                    line -> {
                        // This consumer runs on the server thread, because selfTest hands the
                        // result back through server.execute.
                        Constants.LOG.info("[SR-OFFLOAD] {}", line);
                        server.halt(false);
                    });
        }
        // completions are collected under the lock and run after it is released.
        List<Runnable> after = new ArrayList<>();
        synchronized (PlateOffload.class) {
            // With offloading turned off, peers left over from before still get their pending
            // regions settled; the tick is skipped only once none remain.
            if (!enabled() && PEERS.isEmpty()) return;
            Set<UUID> online = new HashSet<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                online.add(player.getUUID());
                // Every online player gets a Peer here, whether willing or not.
                Peer peer = PEERS.computeIfAbsent(player.getUUID(), u -> new Peer());
                // The offer is retried on later passes until send reports success, up to 15
                // attempts. An IOException while writing sets offerTries to 99, which ends retries
                // for that player.
                if (enabled() && !peer.offered && peer.offerTries < 15) {
                    peer.offerTries++;
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        // Offer layout: type byte 1, protocol int 2, then the mod version as
                        // length-prefixed modified UTF-8.
                        out.writeByte(1);
                        out.writeInt(2);
                        out.writeUTF(modVersion());
                        peer.offered = send(player, bytes.toByteArray());
                    } catch (IOException e) {
                        peer.offerTries = 99;
                    }
                }
            }
            long now = System.nanoTime();
            // Iterates over a copy because finish removes entries from PENDING during the loop.
            for (Pending p : new ArrayList<>(PENDING.values())) {
                if (!online.contains(p.player)) {
                    after.add(finish(p)); // player gone: the region is prepared here.
                    continue;
                }
                // A timed-out region is also cancelled on the player's side. An answer arriving
                // later finds no live entry in the peer's list and is dropped.
                if (now > p.deadline) {
                    ServerPlayer player = server.getPlayerList().getPlayer(p.player);
                    if (player != null) cancel(player, p.id);
                    trace("region {} was not back in time; preparing it here", p.ref.key());
                    after.add(finish(p));
                }
            }
            // Peers of departed players are removed here, so a returning player starts with a
            // fresh Peer: offered again, and no longer distrusted.
            PEERS.keySet().retainAll(online);
        }
        after.forEach(Runnable::run);
    }

    /**
     * asks a willing player's game to prepare a region, preferring the player nearest to it. returns false when no
     * player can take it; the caller then builds the region itself.
     */
    public static boolean offer(RiverEngine engine, PlateKey key, Runnable then) {
        // Declines when offloading is off, when the engine has no level, when plainTerrain is
        // false, when there is no network store, or when the region's file already exists.
        if (!enabled()) return false;
        ServerLevel level = StreamsWorldgen.levelOf(engine);
        if (level == null || !StreamsWorldgen.plainTerrain(engine)) return false;
        if (engine.networkStore() == null) return false;
        if (engine.networkStore() instanceof FileNetworkStore stored && Files.exists(stored.fileOf(key))) {
            return false;
        }
        // The domain supplies the centre used to pick the nearest player and the bounds used for
        // the check columns.
        PlateDomain domain = new PlateDomain(engine.lattice(), key);
        synchronized (PlateOffload.class) {
            ServerPlayer best = null;
            Peer bestPeer = null;
            double bestDist = Double.MAX_VALUE;
            // Only players in the engine's level count, and each must be willing, not distrusted,
            // and below their own atOnce limit. Nearest is by squared horizontal distance to the
            // domain centre: a player 30 blocks east and 40 south scores 2500. On a tie, the first
            // player found is kept.
            for (ServerPlayer player : level.players()) {
                Peer peer = PEERS.get(player.getUUID());
                if (peer == null || !peer.willing || peer.distrusted) continue;
                if (peer.pending.size() >= peer.atOnce) continue;
                double dx = player.getX() - domain.centerX;
                double dz = player.getZ() - domain.centerZ;
                double d = dx * dx + dz * dz;
                if (d < bestDist) {
                    bestDist = d;
                    best = player;
                    bestPeer = peer;
                }
            }
            if (best == null) return false;
            // worldSent is null for a new Peer, so the first region aimed at a player sends a
            // snapshot; a region from a different dimension sends a new one.
            if (!level.dimension().equals(bestPeer.worldSent)) {
                // the player's game first needs a copy of this world.
                bestPeer.worldSent = level.dimension();
                bestPeer.worldReady = false;
                // Each snapshot gets a fresh id, so that a type 4 reply about an older snapshot
                // cannot set worldReady.
                int worldId = ++nextId;
                bestPeer.worldId = worldId;
                ServerPlayer target = best;
                trace("sending this world to {}", target.getScoreboardName());
                // The snapshot is captured and sent on WORK, outside the lock and off the caller's
                // thread.
                WORK.execute(() -> sendWorld(target, level, engine, worldId));
                return false; // regions wait until the copy is ready; the caller prepares this one itself.
            }
            // While the snapshot is still unconfirmed, or after it was reported unusable, no
            // request is sent and the caller builds the region.
            if (!bestPeer.worldReady) return false;
            Pending p = new Pending();
            p.id = ++nextId;
            p.ref = new Ref(engine, key);
            p.player = best.getUUID();
            p.level = level;
            p.then = then;
            p.started = System.nanoTime();
            // BUILD_NANOS is 240 seconds, so the region is given back to the server four minutes
            // after it is handed out.
            p.deadline = p.started + BUILD_NANOS;
            p.xs = new int[CHECK_COLUMNS];
            p.zs = new int[CHECK_COLUMNS];
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            // Columns are drawn uniformly over the domain's inclusive bounds, hence maxX + 1 as
            // the exclusive limit; the same column can be drawn twice.
            for (int i = 0; i < CHECK_COLUMNS; i++) {
                p.xs[i] = rnd.nextInt(domain.minX, domain.maxX + 1);
                p.zs[i] = rnd.nextInt(domain.minZ, domain.maxZ + 1);
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Request layout: type 5, world id, region id, key cx and cz, column count, then
                // one x,z pair per column.
                out.writeByte(5);
                out.writeInt(bestPeer.worldId);
                out.writeInt(p.id);
                out.writeInt(key.cx());
                out.writeInt(key.cz());
                out.writeInt(CHECK_COLUMNS);
                for (int i = 0; i < CHECK_COLUMNS; i++) {
                    out.writeInt(p.xs[i]);
                    out.writeInt(p.zs[i]);
                }
                // If any frame fails to send, nothing is recorded and the caller builds the
                // region.
                if (!send(best, bytes.toByteArray())) return false;
            } catch (IOException e) {
                return false;
            }
            // The peer's list counts toward atOnce and is where answers are matched; PENDING is
            // what the tick scans for timeouts and what reclaim looks up by Ref.
            bestPeer.pending.add(p);
            PENDING.put(p.ref, p);
            trace("region {} handed to {}", key, best.getScoreboardName());
            return true;
        }
    }

    /** takes a handed-out region back because a chunk needs it now; true if it was still pending. */
    public static boolean reclaim(RiverEngine engine, PlateKey key) {
        synchronized (PlateOffload.class) {
            // Unlike finish, this does not return then: the caller builds the region itself.
            Pending p = PENDING.remove(new Ref(engine, key));
            // Returns false when the region was never handed out or has already been settled
            // elsewhere.
            if (p == null || p.done) return false;
            p.done = true;
            Peer peer = PEERS.get(p.player);
            if (peer != null) peer.pending.remove(p);
            // The player is found through the level's server; a missing server or an offline
            // player skips only the cancel.
            MinecraftServer server = p.level.getServer();
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(p.player);
            if (player != null) cancel(player, p.id);
            trace("region {} taken back: a chunk needs it now", key);
            return true;
        }
    }

    /**
     * Handles one incoming frame. Assembly happens under the lock, parsing outside it, and each
     * state update retakes the lock. Type 2 answers the offer, type 4 reports on the snapshot,
     * type 6 carries a region, and other types are ignored.
     */
    public static void onServerReceive(ServerPlayer player, byte[] frame) {
        Peer peer;
        byte[] message;
        synchronized (PlateOffload.class) {
            // A frame from a player not yet in PEERS creates a Peer for them.
            peer = PEERS.computeIfAbsent(player.getUUID(), u -> new Peer());
            message = peer.in.accept(frame);
        }
        if (message == null || message.length == 0) return;
        try {
            DataInputStream in = OffloadWire.reader(message);
            byte type = in.readByte();
            if (type == 2) {
                int protocol = in.readInt();
                String version = in.readUTF();
                boolean willing = in.readBoolean();
                // The atOnce field exists only in protocol 2 replies; any other protocol leaves
                // the player unwilling anyway.
                int atOnce = protocol == 2 ? in.readInt() : 1;
                synchronized (PlateOffload.class) {
                    // willing only if the protocol and the mod version match.
                    peer.willing = willing && protocol == 2 && version.equals(modVersion());
                    // A reply of 0 or less gives 1, and a reply of 10 gives 3.
                    peer.atOnce = Math.max(1, Math.min(MAX_AT_ONCE, atOnce));
                }
                trace("{} answered the offer: willing={} protocol={} version={} regions at once={}",
                        player.getScoreboardName(), willing, protocol, version, atOnce);
            } else if (type == 4) {
                int worldId = in.readInt();
                boolean ok = in.readBoolean();
                String reason = in.readUTF();
                synchronized (PlateOffload.class) {
                    // A report about an older snapshot is ignored.
                    if (worldId == peer.worldId) {
                        peer.worldReady = ok;
                        if (!ok) peer.distrusted = true; // this player is asked for no more regions.
                    }
                }
                trace("{} has this world: ready={} {}", player.getScoreboardName(), ok, reason);
                if (!ok) {
                    Constants.LOG.info("Streams Reflowing: {}'s game cannot prepare regions for this world ({}); the server prepares them.",
                            player.getScoreboardName(), reason);
                }
            } else if (type == 6) {
                int id = in.readInt();
                boolean ok = in.readBoolean();
                int n = in.readInt();
                // The count comes from the player and is clamped to 0..4096 before allocating;
                // whatever bytes follow the heights are taken as the packed region.
                int[] heights = new int[Math.max(0, Math.min(n, 4096))];
                for (int i = 0; i < heights.length; i++) heights[i] = in.readInt();
                byte[] packed = in.readAllBytes();
                Pending p = null;
                synchronized (PlateOffload.class) {
                    // Matches the id only among this player's own live entries, so one player's
                    // answer cannot settle another player's region.
                    for (Pending candidate : peer.pending) {
                        if (candidate.id == id && !candidate.done) p = candidate;
                    }
                }
                if (p == null) return; // already reclaimed or settled.
                Pending settled = p;
                String name = player.getScoreboardName();
                // The heights are checked and the region adopted on WORK. The entry may be settled
                // elsewhere meanwhile, and finish then returns nothing to run.
                WORK.execute(() -> settle(settled, name, ok, heights, packed));
            }
        } catch (IOException | RuntimeException e) {
            // malformed traffic from a peer is ignored.
        }
    }

    /**
     * Checks in order: the player's own failure flag, then the height count, then each height
     * against the generator's OCEAN_FLOOR_WG base height at the same column, stopping at the first
     * mismatch, then unpacking and adoption. Any refusal marks the peer distrusted. Both the early
     * failure path and the end of the method go through finish.
     */
    private static void settle(Pending p, String name, boolean ok, int[] heights, byte[] packed) {
        String refused = null;
        try {
            if (!ok) {
                // the player's game could not prepare this region: it is prepared here.
                trace("region {} could not be prepared by {}'s game; preparing it here", p.ref.key(), name);
                finish(p).run();
                return;
            }
            // A count other than CHECK_COLUMNS, for example one capped at 4096 or a short reply,
            // is refused.
            if (heights.length != p.xs.length) {
                refused = "the answer was incomplete";
            } else {
                // the player's heights must match this world's generator.
                ChunkGenerator generator = p.level.getChunkSource().getGenerator();
                RandomState randomState = p.level.getChunkSource().randomState();
                for (int i = 0; i < heights.length && refused == null; i++) {
                    int ours = generator.getBaseHeight(p.xs[i], p.zs[i], Heightmap.Types.OCEAN_FLOOR_WG,
                            p.level, randomState);
                    if (ours != heights[i]) refused = "its terrain differs from this world's";
                }
            }
            // When the engine already has the region cached, the packed bytes are neither unpacked
            // nor adopted, and the answer stands as accepted once its heights have passed.
            if (refused == null && !p.ref.engine().isPlateCached(p.ref.key())) {
                // MAX_REGION_BYTES, 64 MiB, is passed as the limit on the unpacked size; an
                // IOException or RuntimeException from here on refuses the answer.
                byte[] region = OffloadWire.inflate(packed, MAX_REGION_BYTES);
                FileNetworkStore store = (FileNetworkStore) p.ref.engine().networkStore();
                // accept only a network that lies around this region's domain.
                RiverNetwork net = store.adopt(p.ref.key(), region, candidate -> liesIn(candidate, p));
                if (net == null) {
                    // not adopted: refused unless the region is already present.
                    if (!p.ref.engine().isPlateCached(p.ref.key()) && !Files.exists(store.fileOf(p.ref.key()))) {
                        refused = "what it sent does not read as a region for that place";
                    }
                } else {
                    trace("region {} prepared by {}'s game in {} ms ({} segments, {} KB sent)",
                            p.ref.key(), name, (System.nanoTime() - p.started) / 1_000_000,
                            net.segments().size(), packed.length / 1024);
                }
            }
        } catch (IOException | RuntimeException e) {
            refused = "what it sent could not be read";
        }
        if (refused != null) {
            Constants.LOG.info("Streams Reflowing: not using a region from {}'s game ({}); the server prepares regions for that player from here on.", name, refused);
        }
        Runnable then;
        // The peer is distrusted and the entry removed under the lock, but then runs only after
        // the lock is released.
        synchronized (PlateOffload.class) {
            if (refused != null) {
                Peer peer = PEERS.get(p.player);
                if (peer != null) peer.distrusted = true;
            }
            then = finish(p);
        }
        then.run();
    }

    /**
     * whether every segment lies within one domain extent past each side of the region's domain and near the level's
     * height range.
     */
    private static boolean liesIn(RiverNetwork net, Pending p) {
        // reach is the longer side of the domain, and the accepted box grows the domain by that
        // much on every side. For a domain 0..511 by 0..255, reach is 511, so x may run from -511
        // to 1022 and z from -511 to 766.
        PlateDomain domain = new PlateDomain(p.ref.engine().lattice(), p.ref.key());
        double reach = Math.max(domain.maxX - domain.minX, domain.maxZ - domain.minZ);
        double minX = domain.minX - reach, maxX = domain.maxX + reach;
        double minZ = domain.minZ - reach, maxZ = domain.maxZ + reach;
        // Heights may run from one below getMinY to two above getMaxY: if these are -64 and 319,
        // y1 and y2 must lie in -65..321.
        int low = p.level.getMinY() - 1;
        int high = p.level.getMaxY() + 1 + 1;
        // The first segment outside the box or the height range rejects the whole network; a
        // network with no segments passes.
        for (RiverSegment s : net.segments()) {
            if (s.minX() < minX || s.maxX() > maxX || s.minZ() < minZ || s.maxZ() > maxZ) return false;
            if (s.y1() < low || s.y1() > high || s.y2() < low || s.y2() > high) return false;
        }
        return true;
    }

    /** settles a pending entry: removes it and returns the work to run, once. */
    private static Runnable finish(Pending p) {
        // The first call marks the entry done, removes it and returns then; every later call gets
        // a no-op, so the work never runs twice.
        synchronized (PlateOffload.class) {
            if (p.done) return () -> {	};
            p.done = true;
            // Removes only if the Ref still maps to this very entry, since Pending does not
            // override equals; a newer entry for the same region stays.
            PENDING.remove(p.ref, p);
            Peer peer = PEERS.get(p.player);
            if (peer != null) peer.pending.remove(p);
            return p.then;
        }
    }

    /**
     * Runs on WORK. Snapshot layout: type 3, world id, then the captured bytes. If capture or send
     * throws, Errors included, the player is distrusted. A send that returns false is only traced,
     * and worldReady stays false, so offer keeps declining for that player.
     */
    private static void sendWorld(ServerPlayer player, ServerLevel level, RiverEngine engine, int worldId) {
        try {
            byte[] world = WorldSnapshot.capture(level, engine);
            // Sized for the snapshot plus its five header bytes, with room to spare.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(world.length + 16);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(3);
            out.writeInt(worldId);
            out.write(world);
            boolean sent = send(player, bytes.toByteArray());
            trace("this world is {} KB; sent to {}: {}", world.length / 1024, player.getScoreboardName(), sent);
        } catch (IOException | RuntimeException | Error e) {
            Constants.LOG.info("Streams Reflowing: this world's generator cannot be shared with players' games ({}); the server prepares every region.", e.toString());
            synchronized (PlateOffload.class) {
                Peer peer = PEERS.get(player.getUUID());
                if (peer != null) peer.distrusted = true;
            }
        }
    }

    /**
     * Cancel layout: type 7 and the region id. A send failure is ignored, because the entry is
     * settled on the server either way.
     */
    private static void cancel(ServerPlayer player, int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(7);
            out.writeInt(id);
            send(player, bytes.toByteArray());
        } catch (IOException ignored) {
        }
    }

    /** splits a message into frames and sends them; false as soon as one cannot be sent. */
    private static boolean send(ServerPlayer player, byte[] message) {
        // Frames go out in order; a false return can come after some earlier frames were already
        // sent.
        for (byte[] frame : OffloadWire.frames(message)) {
            if (!Services.PLATFORM.offloadToClient(player, frame)) return false;
        }
        return true;
    }

    /**
     * Compared with the version in a player's type 2 reply; any mismatch leaves that player
     * unwilling.
     */
    static String modVersion() {
        return Services.PLATFORM.modVersion("pritavan");
    }

    /** forgets all peers and pending regions. */
    public static void clear() {
        // Pending entries are dropped without their then work being run.
        synchronized (PlateOffload.class) {
            PEERS.clear();
            PENDING.clear();
        }
    }

    /**
     * copies the world and rebuilds one region from the copy as a player's game would, compared byte for byte against
     * the server's own. runs on the background thread and reports the result on the server thread.
     */
    public static void selfTest(ServerLevel level, int x, int z, Consumer<String> say) {
        // The result line is passed back through server.execute, so say runs on the server thread.
        WORK.execute(() -> {
            String line = selfTestNow(level, x, z);
            level.getServer().execute(() -> say.accept(line));
        });
    }

    /**
     * Builds the region at x,z the server's way and times it. Then it captures and restores a
     * snapshot and counts how many of 64 random ground heights differ from the generator's.
     * Finally it builds the region from the copy and compares those bytes with the server's stored
     * file. A failure of any kind, Errors included, returns a message instead of throwing.
     */
    private static String selfTestNow(ServerLevel level, int x, int z) {
        RiverEngine engine = StreamsWorldgen.engine(level);
        try {
            long s0 = System.nanoTime();
            // Built first, so the server's build time and its stored region are both at hand for
            // the comparison.
            engine.baseFor(engine.plateAt(x, z)); // reference: the server builds this region its normal way.
            long serverMs = (System.nanoTime() - s0) / 1_000_000;
            // Checked after the server's build, so an unsupported world still gets its region
            // built.
            if (!StreamsWorldgen.plainTerrain(engine)) {
                return "This world's terrain cannot be reproduced on a player's machine.";
            }
            long t0 = System.nanoTime();
            byte[] packed = WorldSnapshot.capture(level, engine);
            long t1 = System.nanoTime();
            WorldSnapshot.World copy = WorldSnapshot.restore(packed, level.registryAccess());
            long t2 = System.nanoTime();
            try {
                PlateKey key = engine.plateAt(x, z);
                PlateDomain domain = new PlateDomain(engine.lattice(), key);
                int differ = 0;
                final int checked = 64;
                ChunkGenerator generator = level.getChunkSource().getGenerator();
                RandomState randomState = level.getChunkSource().randomState();
                ThreadLocalRandom rnd = ThreadLocalRandom.current();
                // Unlike settle, every one of the 64 columns is checked and mismatches are
                // counted, rather than stopping at the first.
                for (int i = 0; i < checked; i++) {
                    int cx = rnd.nextInt(domain.minX, domain.maxX + 1);
                    int cz = rnd.nextInt(domain.minZ, domain.maxZ + 1);
                    if (copy.groundAt(cx, cz) != generator.getBaseHeight(cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState)) {
                        differ++;
                    }
                }
                // Boolean.getBoolean is true only when the pritavan.offloaddiag property equals
                // "true", ignoring case.
                if (Boolean.getBoolean("pritavan.offloaddiag")) {
                    int dx = (domain.minX + domain.maxX) / 2, dz = (domain.minZ + domain.maxZ) / 2;
                    Constants.LOG.info("[SR-OFFLOAD] at {},{} server: {} h={}", dx, dz,
                            WorldSnapshot.fields(randomState, dx, dz),
                            generator.getBaseHeight(dx, dz, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState));
                    Constants.LOG.info("[SR-OFFLOAD] at {},{} copy:   {} h={}", dx, dz,
                            copy.fieldsAt(dx, dz), copy.groundAt(dx, dz));
                }
                long t3 = System.nanoTime();
                byte[] theirs = copy.build(key);
                long t4 = System.nanoTime();
                // t5 is t4 plus the server's build time, so the reported (t5 - t4) equals
                // serverMs.
                long t5 = t4 + serverMs * 1_000_000;
                FileNetworkStore store = (FileNetworkStore) engine.networkStore();
                byte[] ours = Files.readAllBytes(store.fileOf(key));
                // same holds only when both arrays have equal length and equal bytes; the KB sent
                // figure is the copy's bytes passed through OffloadWire.deflate.
                boolean same = Arrays.equals(ours, theirs);
                return String.format(Locale.ROOT,
                        "World snapshot %d KB (packed in %d ms, unpacked in %d ms). Terrain: %d of %d columns differ. Region %d,%d: copy %d ms / %d KB (%d KB sent), server %d ms / %d KB -- %s.",
                        packed.length / 1024, (t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000,
                        differ, checked, key.cx(), key.cz(),
                        (t4 - t3) / 1_000_000, theirs.length / 1024, OffloadWire.deflate(theirs).length / 1024,
                        (t5 - t4) / 1_000_000, ours.length / 1024, same ? "identical" : "DIFFERENT");
            } finally {
                // The copy is closed whether the comparison returns normally or throws.
                copy.close();
            }
        } catch (IOException | RuntimeException | Error e) {
            Constants.LOG.info("[SR-OFFLOAD] self-test failed", e);
            return "The world could not be copied: " + e;
        }
    }
}
