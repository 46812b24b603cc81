package dev.pritavan.worldgen;

import dev.pritavan.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Per-world record of the terrain mode decision, kept in the world's {@code pritavan} folder. The file carries a
 * magic number and a format version, so a different layout reads as a miss rather than a misparse, followed by a 64-bit
 * value that must match the caller's for the stored flag to count.
 */
final class TerrainModeStore {
    private static final int MAGIC = 0x5352544D; // "SRTM"
    private static final int FORMAT_VERSION = 3;
    private static final String FILE_NAME = "terrainmode.bin";

    private TerrainModeStore() {}

    private static Path modePath(ServerLevel level) {
        // The full id names the folder: minecraft:overworld gives "minecraft_overworld".
        var dim = level.dimension().identifier().toString().replace(':', '_').replace('/', '_');
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("pritavan").resolve(dim).resolve(FILE_NAME);
    }

    /**
     * The stored flag for this world, or null when nothing usable is stored (no world path, missing or unreadable file,
     * wrong magic or version, or a stored value that differs from {@code currentHost}) -- the caller then decides afresh.
     */
    static Boolean readMode(ServerLevel level, long currentHost) {
        Path file;
        try { file = modePath(level); } catch (RuntimeException e) { return null; } // no world path: nothing stored
        if (!Files.isRegularFile(file)) return null;
        // The read order must match the write order below: int, int, long, boolean. Any change to
        // the layout needs a new FORMAT_VERSION.
        try (var in = new DataInputStream(Files.newInputStream(file))) {
            if (in.readInt() != MAGIC) return null;
            if (in.readInt() != FORMAT_VERSION) return null;
            // A file stored under a different value counts as nothing stored.
            if (in.readLong() != currentHost) return null;
            // A truncated file throws on a short read and so gives null.
            return in.readBoolean();
        } catch (Exception e) {
            return null;
        }
    }

    static void writeMode(ServerLevel level, long currentHost, boolean morphUsesNoiseSettings) {
        try {
            var file = modePath(level);
            Files.createDirectories(file.getParent());
            // newOutputStream truncates an existing file, so each write replaces the whole record.
            try (var out = new DataOutputStream(Files.newOutputStream(file))) {
                out.writeInt(MAGIC);
                out.writeInt(FORMAT_VERSION);
                out.writeLong(currentHost);
                out.writeBoolean(morphUsesNoiseSettings);
            }
        } catch (Exception e) {
            // Best effort: a lost write is decided again next time.
            Constants.LOG.warn("Streams Reflowing: could not record this world's terrain mode ({}); it will be decided again next time.", e.toString());
        }
    }
}
