package dev.pritavan.offload;

import dev.pritavan.Constants;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.platform.Services;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;

// - The helper side (a player opting into helpPrepareRegions): receive the world once, then build the
//   river regions the server asks for.
public final class OffloadClient {
    private OffloadClient() {
    }

    // Diagnostic logging, on only when the pritavan.caldiag system property is set.
    private static void trace(String msg, Object... args) {
        if (TRACE) Constants.LOG.info("[SR-OFFLOAD] " + msg, args);
    }

    /**
     * accept returns null while a message is still being assembled from frames.
     */
    private static final OffloadWire.Assembler IN = new OffloadWire.Assembler();
    // Regions taken back by the server — skip the build when their turn comes.
    private static final Set<Integer> CANCELLED = ConcurrentHashMap.newKeySet();
    /**
     * worldId is the token a build ask must match, so asks meant for an earlier world are not
     * built.
     */
    private static volatile int worldId;
    private static volatile WorldSnapshot.World world;
    private static volatile boolean said;

    /**
     * A single thread runs world rebuilds and closes one at a time, in the order they were queued.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pritavan-helper");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    // A small pool of low-priority daemon threads; how many regions to build at once (helpRegionsAtOnce,
    // 1 to 3) is reported in the reply to the server's ask.
    private static final ExecutorService BUILDS = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "pritavan-helper-region");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    private static final boolean TRACE = System.getProperty("pritavan.caldiag") != null;

    // Platform entry: route one server→client frame into its handler.
    public static void onReceive(byte[] frame) {
        byte[] msg = IN.accept(frame);
        if (msg == null || msg.length == 0) return;
        try {
            DataInputStream in = OffloadWire.reader(msg);
            byte type = in.readByte();
            // Types 1, 3, 5 and 7 are the server's ask, world, build and take-back. The replies
            // are 2, 4 and 6.
            if (type == 1) {
                int proto = in.readInt();
                String version = in.readUTF();
                // A new ask: throw away whatever the last connection left behind.
                drop();
                // A reply goes out even when not willing, so the server always gets an answer.
                // Willing needs the setting, protocol 2 and the same mod version.
                boolean willing = Services.PLATFORM.helpPrepareRegions()
                        && proto == 2
                        && version.equals(PlateOffload.modVersion());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(2);
                out.writeInt(2);
                out.writeUTF(PlateOffload.modVersion());
                out.writeBoolean(willing);
                // This clamps the value to 1 to 3. For example, 0 becomes 1 and 5 becomes 3.
                out.writeInt(Math.max(1, Math.min(3, Services.PLATFORM.helpRegionsAtOnce())));
                send(bytes.toByteArray());
            } else if (type == 3) {
                int id = in.readInt();
                byte[] packed = in.readAllBytes();
                // The replayed ids must resolve against THIS connection's synced registries — capture
                // them here, on the receiving thread, before the async rebuild.
                RegistryAccess local = localRegistries();
                trace("the server sent its world ({} KB)", packed.length / 1024);
                WORK.execute(() -> takeWorld(id, packed, local));
            } else if (type == 5) {
                int token = in.readInt();
                int id = in.readInt();
                PlateKey region = new PlateKey(in.readInt(), in.readInt());
                // The count is clamped to 0 to 4096. A negative count reads no pairs, and a larger
                // one reads only 4096.
                int n = Math.max(0, Math.min(in.readInt(), 4096));
                int[] xs = new int[n];
                int[] zs = new int[n];
                for (int i = 0; i < n; i++) {
                    xs[i] = in.readInt();
                    zs[i] = in.readInt();
                }
                trace("asked to prepare region {}", region);
                BUILDS.execute(() -> build(token, id, region, xs, zs));
            } else if (type == 7) {
                int id = in.readInt();
                CANCELLED.add(id);
            }
        } catch (IOException | RuntimeException | Error e) {
            // A mangled message from the other side must end this round, not crash the client.
            trace("a message from the server could not be handled: {}", e.toString());
        }
    }

    // The current connection's registry access, or null when not in a world.
    private static RegistryAccess localRegistries() {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        return conn == null ? null : conn.registryAccess();
    }

    private static void takeWorld(int id, byte[] packed, RegistryAccess local) {
        String error = "";
        WorldSnapshot.World made = null;
        try {
            if (local == null) {
                error = "not in a world";
            } else {
                made = WorldSnapshot.restore(packed, local);
            }
        } catch (Throwable t) {
            // When there is no message, the throwable's own text is used. It is cut to 200
            // characters so the reply stays small and within writeUTF's limit.
            error = String.valueOf(t.getMessage() == null ? t : t.getMessage());
            if (error.length() > 200) error = error.substring(0, 200);
        }
        trace("the server's world {}: {}", made != null ? "is rebuilt here" : "could not be rebuilt", error);
        // This discards the previous world and any pending take-backs before the new world is
        // installed. Its close is queued behind this task on the same thread.
        drop();
        world = made;
        worldId = id;
        // said is never reset, so the notice is logged at most once per game session.
        if (made != null && !said) {
            said = true;
            Constants.LOG.info("Streams Reflowing: helping this server prepare streams for the land you explore. (Setting: helpPrepareRegions.)");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(4);
            out.writeInt(id);
            out.writeBoolean(made != null);
            out.writeUTF(error);
            send(bytes.toByteArray());
        } catch (IOException neverHappensOnMemory) {
        }
    }

    private static void build(int token, int id, PlateKey region, int[] xs, int[] zs) {
        WorldSnapshot.World w = world;
        boolean ok = false;
        int[] tops = new int[0];
        byte[] plate = new byte[0];
        // A take-back seen here stays in the set, so the check below sees it and nothing is sent.
        if (w != null && token == worldId && !CANCELLED.contains(id)) {
            try {
                tops = new int[xs.length];
                for (int i = 0; i < xs.length; i++) tops[i] = w.groundAt(xs[i], zs[i]);
                plate = OffloadWire.deflate(w.build(region));
                ok = true;
            } catch (Throwable t) {
                // Never fatal for the client. Send an unprepared result so the server stops waiting.
                Constants.LOG.debug("Could not prepare river region {} for the server ({})", region, t.toString());
            }
        }
        // Taken back while building: the result is no longer wanted, so nothing is sent.
        if (CANCELLED.remove(id)) {
            trace("region {} was taken back by the server", region);
            return;
        }
        trace("region {} {} ({} KB to send)", region, ok ? "prepared" : "could not be prepared", plate.length / 1024);
        try {
            // The 64 extra bytes leave room for the header in front of the plate.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(plate.length + 64);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(6);
            out.writeInt(id);
            out.writeBoolean(ok);
            // Without success the count is 0, and no heights or plate follow.
            out.writeInt(ok ? tops.length : 0);
            if (ok) {
                for (int top : tops) out.writeInt(top);
                out.write(plate);
            }
            send(bytes.toByteArray());
        } catch (IOException neverHappensOnMemory) {
        }
    }

    // Send one message to the server, split into frames.
    private static void send(byte[] message) {
        for (byte[] frame : OffloadWire.frames(message)) {
            Services.PLATFORM.offloadToServer(frame);
        }
    }

    private static void drop() {
        WorldSnapshot.World old = world;
        world = null;
        CANCELLED.clear();
        // The close runs on the rebuild thread, after any rebuild already queued, not on the
        // thread that received the message.
        if (old != null) WORK.execute(old::close);
    }

}
