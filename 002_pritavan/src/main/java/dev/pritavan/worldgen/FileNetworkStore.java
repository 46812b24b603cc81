/*
 * Caches traced river networks on disk so a region does not have to be traced again, with one
 * binary file per region key. The constructor reduces the world seed and the river-shaping config
 * values to a 64-bit fingerprint once; every blob starts with the magic, the version and that
 * fingerprint. The save method writes segments and then lakes, field by field, and the load method
 * reads them back in the same order and hands them to NetworkTracer.assemble to rebuild the
 * network. Any read that fails or finds a header mismatch counts as a cache miss.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.cache.NetworkStore;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.NetworkTracer;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSegment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File-backed {@link NetworkStore}: persists each {@link RiverNetwork} as a binary blob of raw {@code double} and
 * {@code int} values, one file per region.
 *
 * <p>A blob is validated by a magic, a version and a fingerprint of the world seed and the generation-affecting
 * config values. Any mismatch, truncation or corruption makes {@link #load} return {@code null} and the region is
 * rebuilt. Writes go to a temp file that is then moved into place.
 */
public final class FileNetworkStore implements NetworkStore {

    private static final int MAGIC = 0x53524E31; // "SRN1"
    /** On-disk format version; blobs of any other version are not loaded. */
    private static final int VERSION = 18;
    /** Sanity ceilings against a corrupt length field. */
    private static final int MAX_SEGMENTS = 20_000_000;
    private static final int MAX_LAKES = 1_000_000;
    private static final int MAX_MASK_LONGS = 4_000_000;

    private final Path dir;
    private final StreamsConfig cfg;
    /**
     * Computed once here, so a config change after construction is only picked up by a new store;
     * blobs from any other seed or config then fail the header check in load.
     */
    private final long fingerprint;
    /**
     * Set only after createDirectories succeeds. Two threads may both see false and both create
     * the directory, which is harmless because createDirectories does not fail when the directory
     * already exists.
     */
    private volatile boolean dirReady;

    public FileNetworkStore(Path dir, long worldSeed, StreamsConfig cfg) {
        this.dir = dir;
        this.cfg = cfg;
        this.fingerprint = fingerprint(worldSeed, cfg);
    }

    @Override
    public RiverNetwork load(PlateKey key) {
        Path file = dir.resolve(fileName(key));
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // Checked in the same order that save writes them, so a blob from another world,
            // config or format stops here before any length field is trusted.
            if (in.readInt() != MAGIC || in.readInt() != VERSION || in.readLong() != fingerprint) {
                return null; // different config, world or format -> rebuild
            }
            int n = in.readInt();
            // Rejecting an absurd count before the ArrayList is sized keeps a corrupt length from
            // forcing a huge allocation; a truncated file instead ends in an EOFException, which
            // the catch below turns into a miss.
            if (n < 0 || n > MAX_SEGMENTS) {
                return null;
            }
            List<RiverSegment> segments = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // The eight doubles are passed in stream order, which is the order save writes
                // them: x1, z1, y1, w1, x2, z2, y2, w2.
                segments.add(new RiverSegment(
                        in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()));
            }
            int al = in.readInt();
            if (al < 0 || al > MAX_LAKES) {
                return null;
            }
            List<Lake> lakes = new ArrayList<>(al);
            for (int i = 0; i < al; i++) {
                // These eight ints must stay in the exact order of the writes in save; any change
                // to either side needs a VERSION bump.
                int surfaceY = in.readInt();
                int thalwegY = in.readInt();
                int spacing = in.readInt();
                int cellMinX = in.readInt();
                int cellMinZ = in.readInt();
                int cellsWide = in.readInt();
                int cellsHigh = in.readInt();
                int maskLen = in.readInt();
                if (maskLen < 0 || maskLen > MAX_MASK_LONGS) {
                    return null;
                }
                long[] mask = new long[maskLen];
                for (int w = 0; w < maskLen; w++) {
                    mask[w] = in.readLong();
                }
                lakes.add(new Lake(surfaceY, thalwegY, spacing, cellMinX, cellMinZ, cellsWide, cellsHigh, mask));
            }
            // Only segments and lakes are stored, so everything else in the network is derived
            // again from them using the current config.
            RiverNetwork net = NetworkTracer.assemble(key, segments, lakes, cfg);
            NetworkTracer.dumpLoadedSegments(key, segments, lakes);
            Constants.LOG.debug("Loaded river region {} from cache ({} segments, {} lakes)", key, n, al);
            return net;
        } catch (IOException | RuntimeException e) {
            // Corrupt/truncated blob -> miss and rebuild.
            Constants.LOG.warn("Failed to read cached river region {} ({}); rebuilding", key, e.toString());
            return null;
        }
    }

    @Override
    public void save(PlateKey key, RiverNetwork network) {
        try {
            ensureDir();
            Path file = dir.resolve(fileName(key));
            // The blob is written fully to this temp path first, so the final name only ever
            // receives a file that was completely written and closed.
            Path tmp = dir.resolve(fileName(key) + ".tmp");
            List<RiverSegment> segments = network.segments();
            // Closing the stream at the end of this block flushes the buffer before the move;
            // moving while the stream is still open could publish a short file.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(fingerprint);
                out.writeInt(segments.size());
                for (RiverSegment s : segments) {
                    out.writeDouble(s.x1());
                    out.writeDouble(s.z1());
                    out.writeDouble(s.y1());
                    out.writeDouble(s.w1());
                    out.writeDouble(s.x2());
                    out.writeDouble(s.z2());
                    out.writeDouble(s.y2());
                    out.writeDouble(s.w2());
                }
                List<Lake> lakes = network.lakes();
                out.writeInt(lakes.size());
                for (Lake l : lakes) {
                    out.writeInt(l.level());
                    out.writeInt(l.digDepth());
                    out.writeInt(l.spacing());
                    out.writeInt(l.cellMinX());
                    out.writeInt(l.cellMinZ());
                    out.writeInt(l.cellsWide());
                    out.writeInt(l.cellsHigh());
                    long[] mask = l.mask();
                    out.writeInt(mask.length);
                    for (long w : mask) {
                        out.writeLong(w);
                    }
                }
            }
            // REPLACE_EXISTING overwrites an older blob for the same region, such as one from an
            // outdated version or fingerprint.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // Best-effort persistence: a failed write only costs a future rebuild.
            Constants.LOG.warn("Failed to persist river region {} ({})", key, e.toString());
        }
    }

    private void ensureDir() throws IOException {
        if (!dirReady) {
            Files.createDirectories(dir);
            dirReady = true;
        }
    }

    /**
     * For example, key (3, -2) gives "r.3.-2.srn", so negative coordinates keep their sign and
     * every key maps to its own name.
     */
    private static String fileName(PlateKey key) {
        return "r." + key.cx() + "." + key.cz() + ".srn";
    }

    /** FNV-style mix over the world seed and the config values that change generated rivers. */
    private static long fingerprint(long worldSeed, StreamsConfig cfg) {
        // The order of these mixes is part of the format: reordering them or adding a value
        // changes every fingerprint, so every existing blob misses. Doubles go in as their bit
        // patterns, so 0.0 and -0.0 count as different configs, and booleans go in as 1 or 0.
        long h = 1469598103934665603L;
        h = mix(h, worldSeed);
        h = mix(h, cfg.seaLevel());
        h = mix(h, Double.doubleToLongBits(cfg.plateScale()));
        h = mix(h, Double.doubleToLongBits(cfg.plateJitter()));
        h = mix(h, cfg.gridSpacing());
        h = mix(h, cfg.terrainSampleSpacing());
        h = mix(h, cfg.valleySnapRadius());
        h = mix(h, Double.doubleToLongBits(cfg.minRiverAccumulation()));
        h = mix(h, Double.doubleToLongBits(cfg.wetnessMultiplier()));
        h = mix(h, Double.doubleToLongBits(cfg.baseWidth()));
        h = mix(h, Double.doubleToLongBits(cfg.maxWidth()));
        h = mix(h, Double.doubleToLongBits(cfg.widthScale()));
        h = mix(h, Double.doubleToLongBits(cfg.borderMargin()));
        h = mix(h, cfg.smoothingPasses());
        h = mix(h, Double.doubleToLongBits(cfg.meanderStrength()));
        h = mix(h, cfg.seaLevelExtension());
        h = mix(h, Double.doubleToLongBits(cfg.reconnectRadius()));
        h = mix(h, Double.doubleToLongBits(cfg.wetnessDryCutoff()));
        h = mix(h, Double.doubleToLongBits(cfg.wetnessWetReference()));
        h = mix(h, cfg.sinkRooted() ? 1L : 0L);
        h = mix(h, cfg.growFromWater() ? 1L : 0L);
        h = mix(h, Double.doubleToLongBits(cfg.growDensity()));
        h = mix(h, cfg.confineToBanks() ? 1L : 0L);
        return h;
    }

    private static long mix(long h, long v) {
        // Each step XORs the whole 64-bit value into the hash and then multiplies, with the
        // product wrapping on overflow as Java long arithmetic does.
        return (h ^ v) * 0x100000001B3L;
    }
}
