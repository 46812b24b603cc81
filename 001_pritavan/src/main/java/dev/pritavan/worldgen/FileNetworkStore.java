package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.Relief;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.cache.NetworkStore;
import dev.pritavan.core.config.HydraulicGeometry;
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
import java.util.function.Predicate;

/**
 * Persists river networks as one binary {@code .srn} file per plate in a directory, so rivers survive
 * restarts. Writes go to a {@code .tmp} sibling and are moved into place so a crash mid-write never
 * leaves a half-file. A magic + version header and a bounds check on every counted section make the
 * loader robust to corruption: a bad file is treated as a cache miss and the plate is rebuilt. The
 * header also carries a settings fingerprint; a mismatch is logged once but the file is still used.
 */
public final class FileNetworkStore implements NetworkStore {

    /**
     * Files whose first int differs from this are rejected silently, without a log line, and
     * treated as a cache miss.
     */
    private static final int MAGIC = 0x53524E31; // "SRN1"

    /** Sea-chain node floor, in blocks before dividing by the grid spacing, that is not mixed into the fingerprint. */
    private static final int DEFAULT_SEA_CHAIN_NODES = 50;
    /** Minimum length scope that is not mixed into the fingerprint. */
    private static final int DEFAULT_MIN_LENGTH_SCOPE = 2;
    /**
     * v32 appends, after the lake section and the terrain record, one int per lake: its rounding.
     * A file older than v32 loads its lakes without it.<br>
     * v31 appended the optional {@link Relief terrain} record after the sinks; an unreadable record
     * loads the network with terrain = null.<br>
     * v30 appended the sinks section; v29 files load with no sinks.<br>
     * The writer always emits the current version. The loader reads any version from
     * {@link #MIN_FORMAT_VERSION} up to this one.
     */
    private static final int FORMAT_VERSION = 32;
    private static final int MIN_FORMAT_VERSION = 29;

    /**
     * Ten doubles, 80 bytes, matching the ten readDouble calls per segment.
     */
    private static final long SEGMENT_RECORD_BYTES = 10L * Double.BYTES;
    /**
     * Covers only the eight fixed ints of a lake record; the mask words that follow are bounded
     * separately.
     */
    private static final long LAKE_RECORD_BYTES = 8L * Integer.BYTES;
    private static final long SINK_RECORD_BYTES = 6L * Double.BYTES;

    /** Mixed in first, ahead of the seed and the settings. */
    private static final long FINGERPRINT_REVISION = 6L;

    private final Path directory;
    private final StreamsConfig config;
    private final long settingsFingerprint;

    private volatile boolean directoryReady;
    private volatile boolean settingsMismatchWarned;
    private volatile boolean versionMismatchWarned;

    public FileNetworkStore(Path directory, long worldSeed, StreamsConfig config) {
        this.directory = directory;
        this.config = config;
        // Computed once; later changes to the config are not reflected in written files.
        this.settingsFingerprint = computeFingerprint(worldSeed, config);
    }

    /** The settings fingerprint written into stored files. */
    public long fingerprint() {
        return settingsFingerprint;
    }

    @Override
    public RiverNetwork load(PlateKey region) {
        // Returns null when the file is missing or unreadable.
        return readNetwork(directory.resolve(fileName(region)), region);
    }

    /**
     * Where {@code region}'s network file lives (existing or not).
     */
    public Path fileOf(PlateKey region) {
        return directory.resolve(fileName(region));
    }

    /**
     * Adopts stored bytes for this region: they are written to a {@code .in} staging file,
     * trial-loaded and checked with {@code nothingOverBuilt}; only then are they moved into place.
     * Returns null if a file for the region already exists or the bytes do not pass.
     */
    public RiverNetwork adopt(PlateKey region, byte[] bytes,
            Predicate<RiverNetwork> nothingOverBuilt) {
        Path inDocument = directory.resolve(fileName(region));
        Path staged = directory.resolve(fileName(region) + ".in");
        try {
            ensureDirectory();
            if (Files.exists(inDocument)) return null; // an existing file wins
            Files.write(staged, bytes);
            RiverNetwork network = readNetwork(staged, region);
            // A rejected network is never moved into place; the finally block removes its staging
            // file.
            if (network == null || !nothingOverBuilt.test(network)) return null;
            // Without REPLACE_EXISTING, a file that appeared since the exists check makes the move
            // throw, and the catch returns null.
            Files.move(staged, inDocument);
            return network;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // After a successful move the staging file is gone, so this delete does nothing.
            try {
                Files.deleteIfExists(staged);
            } catch (IOException ignored) {
                // leftover staging file is harmless
            }
        }
    }

    private RiverNetwork readNetwork(Path file, PlateKey region) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            long fileSize = Files.size(file);
            if (in.readInt() != MAGIC) {
                return null; // not one of ours — rebuild
            }
            int version = in.readInt();
            // Versions outside the supported range are rebuilt; only the first one is warned
            // about.
            if (version < MIN_FORMAT_VERSION || version > FORMAT_VERSION) {
                if (!versionMismatchWarned) {
                    versionMismatchWarned = true;
                    Constants.LOG.warn("Streams Reflowing: some of this world's stored streams were saved by a version this one cannot read; those regions are being prepared again.");
                }
                return null;
            }
            long storedFingerprint = in.readLong();
            // A differing fingerprint never rejects the file; the flag limits the notice to the
            // first mismatch seen by this store.
            if (storedFingerprint != settingsFingerprint && !settingsMismatchWarned) {
                settingsMismatchWarned = true;
                Constants.LOG.info("Streams Reflowing: this world's streams were built under different settings; keeping them so existing land is unchanged. New settings apply to land not generated yet.");
            }

            int segmentCount = in.readInt();
            if (!countOk(segmentCount, SEGMENT_RECORD_BYTES, fileSize)) return null;
            List<RiverSegment> segments = new ArrayList<>(segmentCount);
            for (int i = 0; i < segmentCount; i++) {
                segments.add(new RiverSegment(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readDouble(), in.readDouble()));
            }

            int lakeCount = in.readInt();
            if (!countOk(lakeCount, LAKE_RECORD_BYTES, fileSize)) return null;
            List<Lake> lakes = new ArrayList<>(lakeCount);
            for (int i = 0; i < lakeCount; i++) {
                int level = in.readInt();
                int digDepth = in.readInt();
                int spacing = in.readInt();
                int cellMinX = in.readInt();
                int cellMinZ = in.readInt();
                int cellsWide = in.readInt();
                int cellsHigh = in.readInt();
                int words = in.readInt();
                // The cast to long keeps a large word count from wrapping in int arithmetic; e.g.
                // 300000000 words give 2.4e9 bytes, which exceeds int range.
                if (words < 0 || words * (long) Long.BYTES > fileSize) return null;
                long[] mask = new long[words];
                for (int w = 0; w < words; w++) mask[w] = in.readLong();
                lakes.add(new Lake(level, digDepth, spacing, cellMinX, cellMinZ, cellsWide, cellsHigh, mask));
            }

            // v30: sinks section.
            int sinkCount = version >= 30 ? in.readInt() : 0; // v29 files carry none
            // For files older than v30 the count is 0, which always passes the check.
            if (!countOk(sinkCount, SINK_RECORD_BYTES, fileSize)) return null;
            List<Sink> sinks = new ArrayList<>(sinkCount);
            for (int i = 0; i < sinkCount; i++) {
                sinks.add(new Sink(in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readDouble(), in.readDouble(), in.readDouble()));
            }

            // v31: the terrain record. An unreadable record loses only the terrain, never the
            // rivers around it.
            Relief relief = null;
            if (version >= 31) {
                try {
                    // Only IOException is caught here; a RuntimeException from the terrain read
                    // falls through to the outer catch and drops the whole network.
                    relief = Relief.read(in, fileSize);
                } catch (IOException readFailure) {
                    Constants.LOG.debug("Stored river region {} has an unreadable terrain record ({}); loaded without it",
                            region, readFailure.toString());
                }
            }

            // v32: per-lake rounding. An unreadable section or a count that does not match the lakes
            // leaves every lake as read above; only positive values replace a lake.
            if (version >= 32) {
                try {
                    int recorded = in.readInt();
                    // A count that does not match leaves its ints unread, which is harmless
                    // because nothing is read after this section.
                    if (recorded == lakes.size()) {
                        for (int i = 0; i < recorded; i++) {
                            int rounding = in.readInt();
                            Lake l = lakes.get(i);
                            // A value of zero or less keeps the lake built by the eight-argument
                            // constructor.
                            if (rounding > 0) {
                                lakes.set(i, new Lake(l.level(), l.digDepth(), l.spacing(), l.cellMinX(), l.cellMinZ(),
                                        l.cellsWide(), l.cellsHigh(), l.mask(), rounding));
                            }
                        }
                    }
                } catch (IOException readFailure) {
                    Constants.LOG.debug("Stored river region {} has an unreadable lake rounding record ({}); its lakes keep the original shoreline",
                            region, readFailure.toString());
                }
            }

            // The current config is passed in, even when the file was written under a different
            // fingerprint.
            RiverNetwork network = NetworkTracer.assemble(region, segments, lakes, sinks, relief, config);
            NetworkTracer.dumpLoadedSegments(region, segments, lakes);
            Constants.LOG.debug("Loaded river region {} from cache ({} segments, {} lakes)",
                    region, segmentCount, lakeCount);
            return network;
        } catch (IOException | RuntimeException e) {
            // Truncated files and bad field values that throw while loading end up here as a
            // rebuild.
            Constants.LOG.warn("Failed to read cached river region {} ({}); rebuilding", region, e.toString());
            return null;
        }
    }

    @Override
    public void save(PlateKey region, RiverNetwork network) {
        try {
            ensureDirectory();
            Path target = directory.resolve(fileName(region));
            Path tmp = directory.resolve(fileName(region) + ".tmp");
            List<RiverSegment> segments = network.segments();
            // The stream must be closed, and so flushed, before the move below, or a partial file
            // could be moved into place.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                out.writeInt(MAGIC);
                out.writeInt(FORMAT_VERSION);
                out.writeLong(settingsFingerprint);

                // Field order here must mirror readNetwork exactly, section by section.
                out.writeInt(segments.size());
                for (RiverSegment s : segments) {
                    out.writeDouble(s.x1()); out.writeDouble(s.z1()); out.writeDouble(s.y1()); out.writeDouble(s.w1());
                    out.writeDouble(s.x2()); out.writeDouble(s.z2()); out.writeDouble(s.y2()); out.writeDouble(s.w2());
                    out.writeDouble(s.sp1()); out.writeDouble(s.sp2());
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
                    for (long w : mask) out.writeLong(w);
                }

                List<Sink> sinks = network.sinks();
                out.writeInt(sinks.size());
                for (Sink s : sinks) {
                    out.writeDouble(s.x()); out.writeDouble(s.z()); out.writeDouble(s.y());
                    out.writeDouble(s.width()); out.writeDouble(s.acc()); out.writeDouble(s.chainLength());
                }

                Relief relief = network.relief();
                if (relief == null) {
                    Relief.writeAbsent(out);
                } else {
                    relief.write(out);
                }
                // v32: per-lake rounding, in the same order as the lake section.
                out.writeInt(lakes.size());
                for (Lake l : lakes) {
                    out.writeInt(l.rounding());
                }
            }
            // REPLACE_EXISTING lets a re-save overwrite the previous file; failures are only
            // logged and never reach the caller.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            Constants.LOG.warn("Failed to persist river region {} ({})", region, e.toString());
        }
    }

    private void ensureDirectory() throws IOException {
        if (!directoryReady) {
            // Tolerates an existing directory, so concurrent first calls are harmless.
            Files.createDirectories(directory);
            directoryReady = true;
        }
    }

    private static String fileName(PlateKey region) {
        // E.g. cx = 3, cz = -2 gives "r.3.-2.srn".
        return "r." + region.cx() + "." + region.cz() + ".srn";
    }

    /**
     * A deterministic hash of the seed and the {@link StreamsConfig} fields that shape the generated
     * network. Computed by hand so it is fixed across JVMs. A mismatch means the file came from
     * different settings; it is still loaded (keeping existing land unchanged) and the first mismatch
     * is logged.
     */
    private static long computeFingerprint(long worldSeed, StreamsConfig config) {
        // Mix order matters; reordering or inserting a field changes every fingerprint. Doubles
        // mix by their bits, so 0.0 and -0.0 differ.
        long h = 1469598103934665603L;
        h = mixHash(h, FINGERPRINT_REVISION);
        h = mixHash(h, worldSeed);
        h = mixHash(h, config.seaLevel());
        h = mixHash(h, Double.doubleToLongBits(config.plateScale()));
        h = mixHash(h, Double.doubleToLongBits(config.plateJitter()));
        h = mixHash(h, config.gridSpacing());
        h = mixHash(h, config.terrainSampleSpacing());
        h = mixHash(h, config.valleySnapRadius());
        h = mixHash(h, config.terrainFit());
        h = mixHash(h, config.lakeSampleSpacing());
        h = mixHash(h, config.legacyShaping() ? 1L : 0L);
        h = mixHash(h, config.adaptiveGridRead() ? 1L : 0L);
        h = mixHash(h, Double.doubleToLongBits(config.minRiverAccumulation()));
        h = mixHash(h, Double.doubleToLongBits(config.wetnessMultiplier()));
        h = mixHash(h, Double.doubleToLongBits(config.baseWidth()));
        h = mixHash(h, Double.doubleToLongBits(config.maxWidth()));
        h = mixHash(h, Double.doubleToLongBits(config.widthScale()));
        h = mixHash(h, Double.doubleToLongBits(config.borderMargin()));
        h = mixHash(h, config.smoothingPasses());
        h = mixHash(h, Double.doubleToLongBits(config.meanderStrength()));
        h = mixHash(h, config.seaLevelExtension());
        h = mixHash(h, Double.doubleToLongBits(config.reconnectRadius()));
        h = mixHash(h, Double.doubleToLongBits(config.wetnessDryCutoff()));
        h = mixHash(h, Double.doubleToLongBits(config.wetnessWetReference()));
        h = mixHash(h, config.sinkRooted() ? 1L : 0L);
        h = mixHash(h, config.growFromWater() ? 1L : 0L);
        h = mixHash(h, Double.doubleToLongBits(config.growDensity()));
        h = mixHash(h, config.confineToBanks() ? 1L : 0L);
        // The outlet-biome override; absent counts as 0.
        h = mixHash(h, config.outletBiomes() == null ? 0 : config.outletBiomes().hashCode());
        // Default values skip the mix, leaving the fingerprint as it is without them.
        if (config.minSeaChainNodes() != DEFAULT_SEA_CHAIN_NODES / config.gridSpacing()) {
            h = mixHash(h, config.minSeaChainNodes());
        }
        if (config.minLengthScope() != DEFAULT_MIN_LENGTH_SCOPE) {
            h = mixHash(h, config.minLengthScope());
        }
        // The hydraulic width rules are folded in only when they shape the network.
        HydraulicGeometry hydraulics = config.hydraulics();
        // A null or non-shaping hydraulics config yields the same fingerprint as having none.
        if (hydraulics != null && hydraulics.shapesNetwork()) {
            h = mixHash(h, Double.doubleToLongBits(hydraulics.widthSlope()));
            h = mixHash(h, Double.doubleToLongBits(hydraulics.widthClimate()));
            h = mixHash(h, Double.doubleToLongBits(hydraulics.widthVariation()));
            h = mixHash(h, Double.doubleToLongBits(hydraulics.deltaMouths()));
        }
        return h;
    }

    private static long mixHash(long h, long v) {
        // The multiplication wraps in 64 bits, which is intended for hashing.
        return (h ^ v) * 0x100000001b3L;
    }

    private static boolean countOk(int count, long recordBytes, long fileSize) {
        // The int count is widened to long by recordBytes, so the product cannot overflow; e.g.
        // 1000 segments need 1000 * 80 = 80000 bytes. This bounds a count by the whole file size
        // only, so a count that passes can still run past the end, and the resulting EOFException
        // lands in the outer catch.
        return count >= 0 && count * recordBytes <= fileSize;
    }
}
