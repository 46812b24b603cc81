package dev.pritavan.command;

import dev.pritavan.Constants;
import dev.pritavan.worldgen.RiverCarverFeature;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Forced regeneration of already-generated terrain. The chunks are wiped from the region files
 * before the level uses them, and normal generation then fills them again. Everything in the
 * wiped chunks, built structures included, is lost.
 *
 * Flow: {@code /streams regen} in the world records an intent file; on the NEXT world open
 * {@link #applyAtBoot} zeroes the recorded chunks' entries in the region, entities and poi
 * {@code .mca} files and arms a focused carve trace, then deletes the intent.
 */
public final class RegenPending {

    private RegenPending() {}

    /**
     * Intents live in a file under the root passed in, so they survive the quit that has to happen
     * before applyAtBoot runs.
     */
    private static Path pendingFile(Path worldRoot) {
        return worldRoot.resolve("pritavan").resolve("regen_pending.txt");
    }

    /** Records a regen intent (append). Throws if the world dir cannot be resolved/written. */
    public static void mark(ServerLevel level, int x, int z, int radiusChunks) throws IOException {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        Path file = pendingFile(root);
        Files.createDirectories(file.getParent());
        StringBuilder sb = new StringBuilder();
        // Appends to earlier marks, so several regens recorded before the next open are all
        // applied. Only the last trace line is kept at boot, though.
        if (Files.exists(file)) sb.append(Files.readString(file, StandardCharsets.UTF_8));
        // a trace for the center, then every chunk of the square to wipe
        sb.append("trace ").append(x).append(' ').append(z)
          .append(' ').append(8 + radiusChunks * 16).append('\n');
        // Arithmetic shift floors, so negative blocks map correctly: x = -1 gives chunk -1, not 0.
        // Radius 1 writes a 3x3 square (9 chunk lines) and a trace radius of 8 + 16 = 24 blocks.
        int ccx = x >> 4, ccz = z >> 4;
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                sb.append("chunk ").append(ccx + dx).append(' ').append(ccz + dz).append('\n');
            }
        }
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    /** Boot hook: apply pending regens (wipe chunks, arm trace override), delete the intent. */
    public static void applyAtBoot(MinecraftServer server) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path file = pendingFile(root);
        if (!Files.exists(file)) return;
        List<int[]> chunks = new ArrayList<>();
        int[] trace = null;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Blank or unknown lines fall through both branches and are ignored.
                String[] p = line.trim().split("\\s+");
                if (p.length == 4 && p[0].equals("trace")) {
                    trace = new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])};
                } else if (p.length == 3 && p[0].equals("chunk")) {
                    chunks.add(new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2])});
                }
            }
        } catch (IOException | NumberFormatException e) {
            Constants.LOG.warn("[SR-REGEN] unreadable regen_pending.txt; ignoring", e);
            return;
        }
        // zero each chunk's region-file entry offsets in terrain (+ matching POI/entity files)
        int wiped = 0;
        for (String dir : new String[]{"region", "entities", "poi"}) {
            Map<Path, List<int[]>> byRegion = new HashMap<>();
            for (int[] c : chunks) {
                // Each region file spans 32x32 chunks, so >> 5 gives the region; chunk -1 lands in
                // r.-1, chunk 32 in r.1.
                Path mca = root.resolve(dir).resolve("r." + (c[0] >> 5) + "." + (c[1] >> 5) + ".mca");
                // A missing file means nothing was ever saved there for that folder, so there is
                // nothing to clear.
                if (Files.exists(mca)) byRegion.computeIfAbsent(mca, k -> new ArrayList<>()).add(c);
            }
            for (Map.Entry<Path, List<int[]>> e : byRegion.entrySet()) {
                try (RandomAccessFile raf = new RandomAccessFile(e.getKey().toFile(), "rw")) {
                    for (int[] c : e.getValue()) {
                        // The & 31 keeps the local index in 0..31 for negative chunks too. Chunk
                        // (-1, 33) becomes local (31, 1), so idx = 63 and the location entry sits
                        // at byte 252.
                        int idx = (c[0] & 31) + (c[1] & 31) * 32;
                        raf.seek(idx * 4L);
                        raf.writeInt(0); // offset/len entry -> chunk reads as "not generated"
                        // The second 4 KiB table holds the timestamps, one 4-byte slot per chunk
                        // at the same index.
                        raf.seek(4096L + idx * 4L);
                        raf.writeInt(0); // timestamp
                        // Only terrain entries are counted; entities and poi wipes for the same
                        // chunk are not.
                        if (dir.equals("region")) wiped++;
                    }
                } catch (IOException ex) {
                    // A failure skips the rest of that one file only. The intent is still deleted
                    // below, so those chunks are not retried.
                    Constants.LOG.warn("[SR-REGEN] failed wiping {} -- skipped", e.getKey(), ex);
                }
            }
        }
        // The trace is armed only after the wipes, since generation of the wiped chunks is what it
        // traces.
        if (trace != null) {
            RiverCarverFeature.armTraceOverride(trace[0], trace[1], trace[2]);
        }
        try {
            // If deletion fails, the same wipe is applied again at the next open.
            Files.delete(file);
        } catch (IOException ignored) {
        }
        Constants.LOG.info("[SR-REGEN] wiped {} chunk(s) for regeneration; carve trace armed{}",
                wiped, trace == null ? "" : " at (" + trace[0] + "," + trace[1] + ") r=" + trace[2]);
    }
}
