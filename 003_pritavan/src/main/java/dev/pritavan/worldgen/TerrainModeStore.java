package dev.pritavan.worldgen;

import dev.pritavan.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persists the per-world terrain mode inside each dimension's save folder.
 *
 * <p>One file per dimension ({@code terrainmode.bin}), keyed by the world seed so a record for a
 * different world at the same path is ignored.
 */
final class TerrainModeStore {
    private TerrainModeStore() {}

    private static final int MAGIC = 0x5352544D;   // "SRTM"
    private static final int VERSION = 3;
    private static final String FILE_NAME = "terrainmode.bin";

    private static Path storePath(ServerLevel level) {
        // Both ':' and '/' become '_', so minecraft:the_nether is stored under
        // minecraft_the_nether.
        String dimensionKey = level.m_46472_().m_135782_().toString().replace(':', '_').replace('/', '_');
        return level.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("pritavan").resolve(dimensionKey).resolve(FILE_NAME);
    }

    /**
     * @return the persisted mode for THIS world, or {@code null} if no valid record exists
     */
    static Boolean readMode(ServerLevel level, long seed) {
        Path file;
        try {
            file = storePath(level);
        } catch (RuntimeException e) {
            return null;
        }
        // Every failure below, including a truncated file, yields null so the caller decides the
        // mode afresh.
        if (!Files.isRegularFile(file)) return null;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            // The record is 17 bytes: magic and version ints, seed long, mode boolean. Changing
            // VERSION makes existing records read as absent.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) return null;
            if (in.readLong() != seed) return null; // stale record for a different world at this path
            return in.readBoolean();
        } catch (Exception e) {
            return null; // treat as absent
        }
    }

    static void writeMode(ServerLevel level, long seed, boolean mode) {
        try {
            Path file = storePath(level);
            Files.createDirectories(file.getParent());
            // Replaces the whole record rather than appending, since newOutputStream truncates an
            // existing file by default.
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(seed);
                out.writeBoolean(mode);
            }
        } catch (Exception e) {
            // Failures are only logged; the caller carries on with the mode it already has.
            Constants.LOG.warn("Streams Reflowing: could not record this world's terrain mode ({}); it will be decided again next time.", e.toString());
        }
    }
}
