package dev.pritavan.flow;

import dev.pritavan.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The world's saved raw flow tiles: one file {@code tiles.<rx>.<rz>.rft} per 32×32-chunk region in
 * the world's river directory. A file starts with a magic number and the river store's fingerprint;
 * a file from other settings is ignored and replaced. Tiles are appended, a later record of a chunk
 * wins.
 */
public final class RawFlowTileStore {
    private RawFlowTileStore() {}

    private static final int MAGIC = 0x52465431; // "RFT1"
    private static final int CELLS = 256;

    private static Path dir;
    private static long fingerprint;
    /** Regions kept loaded; the least recently used is dropped (its file stays). */
    private static final int MAX_REGIONS = 16;
    /** Loaded regions: region key to chunk key to tile. */
    private static final Map<Long, Map<Long, RawFlowTiles.Tile>> regions = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Map<Long, RawFlowTiles.Tile>> eldest) {
            return size() > MAX_REGIONS;
        }
    };

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Opens the store for a world's directory; tiles saved under another fingerprint are not used. */
    public static synchronized void initStore(Path directory, long storeFingerprint) {
        regions.clear();
        dir = directory;
        fingerprint = storeFingerprint;
    }

    /** Closes the store on level unload. */
    public static synchronized void close() {
        regions.clear();
        dir = null;
    }

    /** {regions loaded, tiles loaded, estimated bytes}. */
    public static synchronized long[] memoryStats() {
        long count = 0;
        for (Map<Long, RawFlowTiles.Tile> region : regions.values()) count += region.size();
        return new long[] {regions.size(), count, count * (16 + 2 * (16 + CELLS) + 2 * (16 + 2 * CELLS))};
    }

    static synchronized RawFlowTiles.Tile load(int cx, int cz) {
        Map<Long, RawFlowTiles.Tile> region = region(cx >> 5, cz >> 5);
        return region == null ? null : region.get(key(cx, cz));
    }

    static synchronized void save(int cx, int cz, RawFlowTiles.Tile tile) {
        Map<Long, RawFlowTiles.Tile> region = region(cx >> 5, cz >> 5);
        if (region == null) return;
        region.put(key(cx, cz), tile);
        Path file = fileOf(cx >> 5, cz >> 5);
        try {
            Files.createDirectories(dir);
            boolean fresh = !Files.exists(file) || Files.size(file) == 0;
            try (DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(Files.newOutputStream(file,
                    StandardOpenOption.CREATE, fresh ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND)))) {
                if (fresh) {
                    out.writeInt(MAGIC);
                    out.writeLong(fingerprint);
                }
                out.writeInt(cx);
                out.writeInt(cz);
                out.write(tile.dirX(), 0, CELLS);
                out.write(tile.dirZ(), 0, CELLS);
                for (int i = 0; i < CELLS; i++) out.writeShort(tile.surfaceY()[i]);
                for (int i = 0; i < CELLS; i++) out.writeShort(tile.bedY()[i]);
            }
        } catch (IOException e) {
            Constants.LOG.warn("Could not save raw flow tile {},{} ({})", cx, cz, e.toString());
        }
    }

    private static Path fileOf(int rx, int rz) {
        return dir.resolve("tiles." + rx + "." + rz + ".rft");
    }

    /** The region's tiles, read from its file on first use; null while the store is closed. */
    private static Map<Long, RawFlowTiles.Tile> region(int rx, int rz) {
        if (dir == null) return null;
        Map<Long, RawFlowTiles.Tile> region = regions.get(key(rx, rz));
        if (region != null) return region;
        region = new HashMap<>();
        regions.put(key(rx, rz), region);
        Path file = fileOf(rx, rz);
        if (!Files.isRegularFile(file)) return region;
        long valid = 0;
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC || in.readLong() != fingerprint) {
                // Other settings or another format: start the region afresh.
                Files.delete(file);
                return region;
            }
            valid = 12;
            while (true) {
                int cx;
                try {
                    cx = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                int cz = in.readInt();
                byte[] dirX = in.readNBytes(CELLS), dirZ = in.readNBytes(CELLS);
                short[] surface = new short[CELLS], bed = new short[CELLS];
                for (int i = 0; i < CELLS; i++) surface[i] = in.readShort();
                for (int i = 0; i < CELLS; i++) bed[i] = in.readShort();
                region.put(key(cx, cz), new RawFlowTiles.Tile(dirX, dirZ, surface, bed));
                valid += 8 + 2 * CELLS + 4 * CELLS;
            }
        } catch (IOException e) {
            // A truncated last record is dropped and cut from the file; the tiles read before it stay.
            Constants.LOG.debug("Raw flow tile file {} ends early ({})", file, e.toString());
            if (e instanceof EOFException) {
                try (java.nio.channels.SeekableByteChannel ch = Files.newByteChannel(file, StandardOpenOption.WRITE)) {
                    ch.truncate(valid);
                } catch (IOException t) {
                    Constants.LOG.warn("Could not trim raw flow tile file {} ({})", file, t.toString());
                }
            }
        }
        return region;
    }
}
