/*
 * Saves and loads one river network per plate key as a binary file in a single directory. save
 * writes the magic number, version and settings fingerprint, then count-prefixed lists of
 * segments, lakes and sinks, then a terrain record or an absence marker. It writes to a temporary
 * file that is then moved over the real one. load reads the same layout back, bounding each count
 * by the file size, and hands the parts to NetworkTracer.assemble. Every failure in load yields
 * null, and the caller then traces the region again.
 */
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

/**
 * Persists finished river regions to disk so they are loaded instead of re-traced.
 * Corrupt files and files of an unreadable format version are discarded and rebuilt.
 *
 * The header carries a fingerprint of the generation settings; a region stored under
 * different settings is kept so existing land stays unchanged, and the difference is
 * reported once. Segments, lakes, sinks and the region's terrain record follow the header.
 */
public final class FileNetworkStore implements NetworkStore {
    private static final int MAGIC = 0x53524E31; // "SRN1"
    /**
     * save always writes this version, while load accepts anything from MIN_VERSION up to it; the
     * version checks in load decide which trailing records an older file carries.
     */
    private static final int VERSION = 31;       // terrain record per region (Relief on disk)
    private static final int MIN_VERSION = 29;   // oldest version still readable
    /** Block span from which the default sea-chain node count is derived. */
    private static final int SEA_CHAIN_SPAN = 50;
    /**
     * A config whose termination scope equals this default adds nothing to the hash. Likewise,
     * with the span of 50 and a grid spacing of 5, a sea-chain node count of 10 is the default and
     * is left out.
     */
    private static final int DEFAULT_MIN_LENGTH_SCOPE = 2;
    /** Revision of the settings hash, mixed in first. */
    private static final long HASH_REVISION = 6L;

    /**
     * The fingerprint is computed once here from the seed and the config as read at construction,
     * and every later save stamps that same value.
     */
    public FileNetworkStore(Path directory, long seed, StreamsConfig config) {
        this.directory = directory;
        this.config = config;
        this.fingerprint = settingsHash(seed, config);
    }

    /** This store's generation-settings fingerprint. */
    public long fingerprint() { return fingerprint; }

    /**
     * Returns null for a missing file, a wrong magic number, an unsupported version, an
     * implausible count or any read error. Null always means the caller must rebuild the region
     * rather than use it.
     */
    @Override
    public RiverNetwork load(PlateKey key) {
        Path file = directory.resolve(fileName(key));
        if (!Files.isRegularFile(file)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // The file size is the upper bound for every count prefix read below, so a corrupt
            // count cannot force a huge allocation.
            long fileBytes = Files.size(file);
            // A foreign or damaged header is rejected silently, unlike a version mismatch, which
            // is logged.
            if (in.readInt() != MAGIC) return null;
            int version = in.readInt();
            // The version message is logged at most once per store instance; later unreadable
            // files return null without logging.
            if (version < MIN_VERSION || version > VERSION) {
                if (!versionWarned) {
                    versionWarned = true;
                    Constants.LOG.warn("Streams Reflowing: some of this world's stored streams were saved by a version this one cannot read; those regions are being prepared again.");
                }
                return null;
            }
            long storedFingerprint = in.readLong();
            // A different fingerprint is only reported, once per store. Reading continues, so land
            // built under older settings keeps its stored rivers.
            if (storedFingerprint != fingerprint && !settingsWarned) {
                settingsWarned = true;
                Constants.LOG.info("Streams Reflowing: this world's streams were built under different settings; " +
                                "keeping them so existing land is unchanged. New settings apply to land not generated yet.");
            }
            int segmentCount = in.readInt();
            // Plausibility check before allocation: every length prefix is checked against
            // the file size.
            if (segmentCount < 0 || (long) segmentCount * SEGMENT_BYTES > fileBytes) return null;
            // Example: a 4,000-byte file allows at most 50 segments at 80 bytes each, so a count
            // of 51 returns null before any list is allocated. Each count is checked alone against
            // the whole file size.
            List<RiverSegment> segments = new ArrayList<>(segmentCount);
            for (int i = 0; i < segmentCount; i++) {
                // The ten doubles are read in exactly the order save writes them, so the field
                // order in both methods must change together.
                segments.add(new RiverSegment(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readDouble(), in.readDouble()));
            }
            int lakeCount = in.readInt();
            // A lake needs at least 32 bytes, seven ints plus its mask word count, so that minimum
            // bounds the lake count.
            if (lakeCount < 0 || (long) lakeCount * LAKE_MIN_BYTES > fileBytes) return null;
            List<Lake> lakes = new ArrayList<>(lakeCount);
            for (int i = 0; i < lakeCount; i++) {
                int level = in.readInt();
                int digDepth = in.readInt();
                int spacing = in.readInt();
                int cellMinX = in.readInt(), cellMinZ = in.readInt();
                int cellsWide = in.readInt(), cellsHigh = in.readInt();
                int words = in.readInt();
                // The mask length is checked per lake at 8 bytes a word; a 1,000-byte file permits
                // at most 125 words in any one lake.
                if (words < 0 || (long) words * 8 > fileBytes) return null;
                long[] mask = new long[words];
                for (int w = 0; w < words; w++) mask[w] = in.readLong();
                lakes.add(new Lake(level, digDepth, spacing, cellMinX, cellMinZ, cellsWide, cellsHigh, mask));
            }
            // Sink records exist from version 30 on.
            int sinkCount = version >= 30 ? in.readInt() : 0;
            // In a version 29 file the sink count is not read at all, so it stays 0 and the
            // network gets an empty sink list.
            if (sinkCount < 0 || (long) sinkCount * SINK_BYTES > fileBytes) return null;
            List<Sink> sinks = new ArrayList<>(sinkCount);
            for (int i = 0; i < sinkCount; i++) {
                // The six doubles match save's order: x, z, y, width, acc, chainLength.
                sinks.add(new Sink(in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readDouble(), in.readDouble(), in.readDouble()));
            }
            // Terrain records exist from version 31 on. An unreadable one is skipped and the
            // network loads without it.
            Relief relief = null;
            // Only an IOException from the terrain record is tolerated here. A RuntimeException
            // reaches the outer catch and discards the whole region.
            if (version >= 31) {
                try {
                    relief = Relief.read(in, fileBytes);
                } catch (IOException e) {
                    Constants.LOG.debug("Stored river region {} has an unreadable terrain record ({}); loaded without it",
                            key, e.toString());
                }
            }
            // The network is rebuilt from its stored parts with this store's config, not with any
            // config recorded in the file.
            RiverNetwork network = NetworkTracer.assemble(key, segments, lakes, sinks, relief, config);
            NetworkTracer.dumpLoadedSegments(key, segments, lakes);
            Constants.LOG.debug("Loaded river region {} from cache ({} segments, {} lakes)", key, segmentCount, lakeCount);
            return network;
        } catch (IOException | RuntimeException e) {
            // A truncated file ends here via EOFException; the region is logged and rebuilt.
            Constants.LOG.warn("Failed to read cached river region {} ({}); rebuilding", key, e.toString());
            return null;
        }
    }

    @Override
    public void save(PlateKey key, RiverNetwork network) {
        // A failed save is only logged. Because bytes go to the temporary file first, a failure
        // before the move leaves any earlier real file in place.
        try {
            ensureDirectory();
            Path file = directory.resolve(fileName(key));
            // The temporary name derives from the key, e.g. "r.1.2.srn.tmp", so each region has
            // one fixed scratch file.
            Path tmp = directory.resolve(fileName(key) + ".tmp");
            List<RiverSegment> segments = network.segments();
            // The stream closes at the end of this block, flushing all bytes before the move
            // below.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(fingerprint);
                // Each count is written immediately before its records, which is the layout load
                // reads back.
                out.writeInt(segments.size());
                for (RiverSegment s : segments) {
                    out.writeDouble(s.x1()); out.writeDouble(s.z1()); out.writeDouble(s.y1()); out.writeDouble(s.w1());
                    out.writeDouble(s.x2()); out.writeDouble(s.z2()); out.writeDouble(s.y2()); out.writeDouble(s.w2());
                    out.writeDouble(s.sp1()); out.writeDouble(s.sp2());
                }
                List<Lake> lakes = network.lakes();
                out.writeInt(lakes.size());
                for (Lake lake : lakes) {
                    out.writeInt(lake.level()); out.writeInt(lake.digDepth()); out.writeInt(lake.spacing());
                    out.writeInt(lake.cellMinX()); out.writeInt(lake.cellMinZ());
                    out.writeInt(lake.cellsWide()); out.writeInt(lake.cellsHigh());
                    long[] mask = lake.mask();
                    // The mask length precedes its words; load reads it back as the words count.
                    out.writeInt(mask.length);
                    for (long word : mask) out.writeLong(word);
                }
                List<Sink> sinks = network.sinks();
                out.writeInt(sinks.size());
                for (Sink s : sinks) {
                    out.writeDouble(s.x()); out.writeDouble(s.z()); out.writeDouble(s.y());
                    out.writeDouble(s.width()); out.writeDouble(s.acc()); out.writeDouble(s.chainLength());
                }
                // The terrain record, or a marker for its absence.
                Relief relief = network.relief();
                // A terrain slot is always written, because load reads one from every file of
                // version 31 or later.
                if (relief == null) Relief.writeAbsent(out); else relief.write(out);
            }
            // Written to a temporary file first, then moved over the real one.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // Errors are swallowed after logging, so the caller sees no failure and the region is
            // simply traced again on a later load.
            Constants.LOG.warn("Failed to persist river region {} ({})", key, e.toString());
        }
    }

    private void ensureDirectory() throws IOException {
        // createDirectories runs once per store; the flag skips the filesystem call on every later
        // save.
        if (!directoryReady) {
            Files.createDirectories(directory);
            directoryReady = true;
        }
    }

    /**
     * These minimum record sizes feed the plausibility checks in load and must follow any change
     * to the record layout.
     */
    private static final long LAKE_MIN_BYTES = 7 * 4 + 4; // a lake without mask words
    private static final long SEGMENT_BYTES = 10 * 8;     // ten doubles per record
    private static final long SINK_BYTES = 6 * 8;         // six doubles per record
    /** FNV-1a hash of the seed and the generation settings. */
    private static long settingsHash(long seed, StreamsConfig c) {
        // 64-bit FNV offset basis; mix uses the FNV prime and XORs each whole 64-bit value in one
        // step.
        long h = 0xCBF29CE484222325L;
        // Changing the revision changes every fingerprint, so existing worlds report the settings
        // note once but still load.
        h = mix(h, HASH_REVISION);
        h = mix(h, seed); h = mix(h, c.seaLevel());
        // Doubles enter as raw bit patterns, so even 0.0 and -0.0 give different fingerprints.
        h = mix(h, Double.doubleToLongBits(c.plateScale()));
        h = mix(h, Double.doubleToLongBits(c.plateJitter()));
        h = mix(h, c.gridSpacing()); h = mix(h, c.terrainSampleSpacing());
        h = mix(h, c.valleySnapRadius());
        h = mix(h, Double.doubleToLongBits(c.minRiverAccumulation()));
        h = mix(h, Double.doubleToLongBits(c.wetnessMultiplier()));
        h = mix(h, Double.doubleToLongBits(c.baseWidth()));
        h = mix(h, Double.doubleToLongBits(c.maxWidth()));
        h = mix(h, Double.doubleToLongBits(c.widthScale()));
        h = mix(h, Double.doubleToLongBits(c.borderMargin()));
        h = mix(h, c.smoothingPasses());
        h = mix(h, Double.doubleToLongBits(c.meanderStrength()));
        h = mix(h, c.seaLevelExtension());
        h = mix(h, Double.doubleToLongBits(c.reconnectRadius()));
        h = mix(h, Double.doubleToLongBits(c.wetnessDryCutoff()));
        h = mix(h, Double.doubleToLongBits(c.wetnessWetReference()));
        // Booleans enter as 1 or 0.
        h = mix(h, c.sinkRooted() ? 1 : 0);
        h = mix(h, c.growFromWater() ? 1 : 0);
        h = mix(h, Double.doubleToLongBits(c.growDensity()));
        h = mix(h, c.confineToBanks() ? 1 : 0);
        // Outlet biomes enter through their hashCode, with null mixed in as 0.
        h = mix(h, c.outletBiomes() == null ? 0 : c.outletBiomes().hashCode());
        // Only non-default sea-chain lengths enter the hash, so default configs keep
        // their fingerprint.
        if (c.minSeaChainNodes() != SEA_CHAIN_SPAN / c.gridSpacing()) h = mix(h, c.minSeaChainNodes());
        // Likewise only a non-default termination scope enters the hash.
        if (c.minLengthScope() != DEFAULT_MIN_LENGTH_SCOPE)
            h = mix(h, c.minLengthScope());
        // Hydraulic geometry enters the hash only when it shapes the network.
        HydraulicGeometry hy = c.hydraulics();
        // The four hydraulic values are mixed only when a geometry is present and shapes the
        // network; otherwise they leave the fingerprint untouched.
        if (hy != null && hy.shapesNetwork()) {
            h = mix(h, Double.doubleToLongBits(hy.widthSlope()));
            h = mix(h, Double.doubleToLongBits(hy.widthClimate()));
            h = mix(h, Double.doubleToLongBits(hy.widthVariation()));
            h = mix(h, Double.doubleToLongBits(hy.deltaMouths()));
        }
        return h;
    }
    private static long mix(long h, long v) { h ^= v; h *= 0x100000001B3L; return h; }

    private volatile boolean settingsWarned; // one settings note per store
    private volatile boolean versionWarned;

    /**
     * The name comes from the plate coordinates; a key with cx -2 and cz 3 maps to "r.-2.3.srn".
     */
    private static String fileName(PlateKey key) {
        return "r." + key.cx() + "." + key.cz() + ".srn";
    }

    private final Path directory;
    private final StreamsConfig config;
    private final long fingerprint;
    /**
     * Set after the first successful createDirectories and never reset.
     */
    private volatile boolean directoryReady;
}
