package dev.pritavan.core.terrain;

import dev.pritavan.Constants;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Per-chunk surface heights for one level. On a single-block lattice a chunk
 * is filled whole once it has been read often enough to pay for the fill;
 * on a coarser lattice only the cell corners are kept, filled by one corner
 * batch per chunk. Both caches together hold up to
 * {@value #MAX_CACHED_CHUNKS} chunks and drop the oldest first.
 */
public final class ChunkHeightCache {

    /** Reads of a chunk before it is filled: calibrated from timings, or set
     * by {@code pritavan.chunkfillafter}. */
    private volatile int chunkFillThreshold = Integer.MAX_VALUE;
    /** Measured fill cost in reads (stats, not logic). */
    private volatile double fillCostRatio = 2.13;
    /** Corner reads of a chunk before a corner batch: calibrated from timings,
     * or set by {@code pritavan.cornerfillafter}. Unset until then. */
    private volatile int cornerFillThreshold = Integer.MAX_VALUE;
    /** When corner batches open: {@code pritavan.cornerfillafter=N}
     * after N corner reads of a chunk (1 = first), disabling the corner
     * calibration. Unset = the calibration picks the point. */
    private static final Integer cornerFillOverride = Integer.getInteger("pritavan.cornerfillafter");

    /** Marks a corner whose height is not known yet. */
    private static final short EMPTY_HEIGHT = Short.MIN_VALUE;
    /** Per-chunk corner heights; an array sized for another cell size is not used. */
    private final ConcurrentHashMap<Long, short[]> cornerCache = new ConcurrentHashMap<>();
    /** Chunks whose corners were already filled by a batch. */
    private final Set<Long> cornerKeys = ConcurrentHashMap.newKeySet();
    /** Corner statistics for {@link #report}. */
    private static final java.util.concurrent.atomic.LongAdder cornerBatches = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder streamCornerBatches = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder memoryAnswers = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder singleCornerReads = new java.util.concurrent.atomic.LongAdder();
    /**
     * Counters are static, so one report covers every level's cache together; a line is skipped
     * when nothing of its kind happened.
     */
    public static void report(final String reason) {
        final long batches = cornerBatches.sum();
        if (batches > 0 || singleCornerReads.sum() > 0) {
            Constants.LOG.info(
                "[SR-CORNERHEIGHTS] {} -- {} corner batches ({} for stream chunks, {} ms each), {} single corner reads, {} reads answered from memory",
                reason, batches, streamCornerBatches.sum(),
                String.format(java.util.Locale.ROOT, "%.2f", batches == 0 ? 0 : cornerBatchNanos.sum() / 1e6 / batches),
                singleCornerReads.sum(), memoryAnswers.sum());
        }
        final long fills = chunkFills.sum();
        final long filled = fillColumns.sum();
        final long ordinary = ordinaryReads.sum();
        if (fills == 0 && ordinary == 0) return; // no terrain heights were read
        final double requests = filled + ordinary;
        // Each fill is priced at the mean calibrated ratio; e.g. 100 ordinary reads and 10 fills
        // at 2.5 cost 125 reads' worth, set against 100 plus the columns answered from fills.
        final double cost = ordinary + fills * fillCostSum.sum() / Math.max(1, calibrations.sum());
        Constants.LOG.info(
            "[SR-CHUNKHEIGHTS] {} -- {} columns from {} fills, {} read the ordinary way"
                + " | {} reads' worth of work instead of {} ({}%)",
            reason, filled, fills, ordinary, Math.round(cost), Math.round(requests),
            requests <= 0 ? 0 : Math.round(100 * (requests - cost) / requests));
    }
    private static final java.util.concurrent.atomic.LongAdder ordinaryReads = new java.util.concurrent.atomic.LongAdder();
    /**
     * Static: every level's cache adds its ratio here, and report averages them over calibrations.
     */
    private static final java.util.concurrent.atomic.DoubleAdder fillCostSum = new java.util.concurrent.atomic.DoubleAdder();
    private static final java.util.concurrent.atomic.LongAdder calibrations = new java.util.concurrent.atomic.LongAdder();
    /** {@code pritavan.chunkfillafter=N} sets the fill threshold
     * directly and skips the chunk-fill calibration. */
    private static final Integer chunkFillOverride = Integer.getInteger("pritavan.chunkfillafter");
    private static final int MAX_CACHED_CHUNKS = 8192; // chunks kept across the caches

    private final ServerLevel level;
    /** Filled chunks' heights, indexed {@code z * 16 + x}. */
    private final ConcurrentHashMap<Long, short[]> heightCache = new ConcurrentHashMap<>();
    /**
     * Reads per chunk, shared by the column and corner paths; dropped with the chunk on eviction,
     * so an evicted chunk counts from zero again. Chunks read too rarely to be cached are never
     * evicted, so all counts are dropped once they outnumber {@value #MAX_CACHED_CHUNKS}.
     */
    private final ConcurrentHashMap<Long, AtomicInteger> readCounts = new ConcurrentHashMap<>();
    /**
     * Chunks in the order they entered either cache; the oldest is evicted first.
     */
    private final ConcurrentLinkedQueue<Long> evictionOrder = new ConcurrentLinkedQueue<>();

    private static final java.util.concurrent.atomic.LongAdder chunkFills = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder fillColumns = new java.util.concurrent.atomic.LongAdder();

    /**
     * Both thresholds stay at Integer.MAX_VALUE until an override or the calibration sets them, so
     * until then no fill or corner batch happens.
     */
    public ChunkHeightCache(final ServerLevel level) {
        this.level = level;
        // Overrides are clamped: a corner batch needs at least 1 read, a chunk fill at least 2.
        if (cornerFillOverride != null) this.cornerFillThreshold = Math.max(1, cornerFillOverride);
        if (chunkFillOverride != null) {
            this.chunkFillThreshold = Math.max(2, chunkFillOverride);
            // An externally known fill size still maps to a ratio for stats.
            this.fillCostSum.add(fillCostRatio);
            this.calibrations.increment();
            if (cornerFillOverride != null) return; // both overrides known: nothing to calibrate
        }
        // Calibration runs on its own daemon thread, so building the cache does not wait on timed
        // fills and the thread cannot keep the JVM alive. With only the chunk override set, it
        // still runs for the corner calibration.
        Thread calibration = new Thread(() -> calibrateChunkFill(level), "sr-chunkfill-calibrate");
        calibration.setDaemon(true);
        calibration.start();
    }

    /** Times chunk fills against single reads on this machine and this
     * generator to set the fill threshold; runs the corner calibration first. */
    private void calibrateChunkFill(final ServerLevel level) {
        try {
            final ChunkGenerator generator = level.getChunkSource().getGenerator();
            final RandomState random = level.getChunkSource().randomState();
            long fillNanos = 0, readNanos = 0;
            int fills = 0, reads = 0;
            // Corner calibration runs first, even when the chunk-fill override makes the rest
            // moot.
            calibrateCornerFill(level, generator, random);
            if (chunkFillOverride != null) return;
            for (int i = 0; i < 4; i++) {
                // Chunks far from the origin, stepped so no two rounds share one.
                final int chunkX = 512 + i * 37, chunkZ = 512 + i * 53; // distinct chunks
                final long start = System.nanoTime();
                final int[] fill = ChunkHeightFill.heights(level, new net.minecraft.world.level.ChunkPos(chunkX, chunkZ));
                final long done = System.nanoTime();
                if (fill == null) return; // shape this generator cannot serve: ordinary reads stand
                fillNanos += done - start;
                fills++;
                for (int j = 0; j < 4; j++) {
                    // Probe columns sit 2048 blocks (128 chunks) off the filled chunk and are
                    // spread by the j steps, so every read lands in a different column.
                    final int x = (chunkX << 4) + 2048 + j * 149, z = (chunkZ << 4) + 2048 + j * 211;
                    final long readStart = System.nanoTime();
                    generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                    readNanos += System.nanoTime() - readStart;
                    reads++;
                }
            }
            final double fillMillis = fillNanos / 1e6 / Math.max(1, fills);
            final double readMillis = readNanos / 1e6 / Math.max(1, reads);
            if (readMillis <= 0 || fillMillis <= 0) return;
            // E.g. a 6.4 ms fill against 3 ms reads gives 2.13, so the threshold is 3.
            final double ratio = fillMillis / readMillis;
            // Fill once a chunk has been read about as often as a fill costs, kept within 2..8 reads.
            final int threshold = Math.max(2, Math.min(8, (int) Math.ceil(ratio)));
            fillCostRatio = ratio;
            chunkFillThreshold = threshold;
            fillCostSum.add(ratio);
            calibrations.increment();
            Constants.LOG.info("Streams Reflowing: a chunk's heights cost {} reads here, so chunks are filled after {} reads ({} ms a fill, {} ms a read).",
                String.format(java.util.Locale.ROOT, "%.2f", ratio), threshold,
                String.format(java.util.Locale.ROOT, "%.1f", fillMillis), String.format(java.util.Locale.ROOT, "%.1f", readMillis));
        } catch (final Throwable ex) {
            // calibration is an optimization: its failure leaves ordinary reads standing
        }
    }

    /** Times corner batches against single reads to set the corner threshold:
     * a batch pays off after about {@code fillMillis / readMillis} corner reads.
     * The first two rounds only warm up and are not counted. */
    private void calibrateCornerFill(final ServerLevel level, final ChunkGenerator generator, final RandomState random) {
        if (cornerFillOverride != null || !ReadLattice.CORNER_BATCH) return; // override already took, or corner batches are off
        try {
            long fillNanos = 0, readNanos = 0;
            int fills = 0, reads = 0;
            // Negative rounds run in full, but the i >= 0 test below drops their times.
            for (int i = -2; i < 6; i++) {
                final int chunkX = -600 + i * 41, chunkZ = 700 + i * 29;
                final long fillStart = System.nanoTime();
                final int[] corners = ChunkHeightFill.cornerHeights(level, new ChunkPos(chunkX, chunkZ));
                final long done = System.nanoTime();
                if (corners == null) return; // not a cell-aligned shape: ordinary reads stand
                long probeNanos = 0;
                for (int k = 0; k < 4; k++) {
                    // Probes sit 9 chunks off the batched chunk and step 7 and 5 chunks apart, so
                    // none reads a batched column.
                    final int x = ((chunkX + 9) << 4) + k * 16 * 7;
                    final int z = ((chunkZ - 9) << 4) + k * 16 * 5;
                    final long readStart = System.nanoTime();
                    generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                    probeNanos += System.nanoTime() - readStart;
                }
                if (i >= 0) {
                    fillNanos += done - fillStart;
                    fills++;
                    readNanos += probeNanos;
                    reads += 4;
                }
            }
            final double fillMillis = fillNanos / 1e6 / Math.max(1, fills);
            final double readMillis = readNanos / 1e6 / Math.max(1, reads);
            if (fillMillis <= 0 || readMillis <= 0) return;
            final double cornerReads = fillMillis / readMillis;
            // At least 2 reads, with no upper clamp, unlike the chunk-fill threshold; e.g. 1.3
            // gives 2.
            cornerFillThreshold = Math.max(2, (int) Math.ceil(cornerReads));
            Constants.LOG.info("Streams Reflowing: a chunk's corner heights cost {} corner reads here ({} ms a batch, {} ms a read).",
                String.format(java.util.Locale.ROOT, "%.2f", cornerReads), String.format(java.util.Locale.ROOT, "%.2f", fillMillis), String.format(java.util.Locale.ROOT, "%.2f", readMillis));
        } catch (final Throwable ex) {
            // calibration is an optimization: its failure leaves corner batches off
        }
    }

    private static final LongAdder cornerBatchNanos = new LongAdder();

    /**
     * The surface height at the column, or NaN when it is to be read the
     * ordinary way -- filling the chunk once it has been read often enough.
     */
    public double heightOrNaN(final int x, final int z) {
        // The cell is read once, so one call sees one mode even if set changes it meanwhile.
        final int cell = ReadLattice.cell();
        if (cell > 1) {
            return cornerHeight(x, z, cell); // served from corner heights
        }
        // The arithmetic shift floors: x = -1 is chunk -1, local column 15.
        final long key = chunkKey(x >> 4, z >> 4);
        final short[] column = heightCache.get(key);
        if (column != null) {
            fillColumns.increment();
            // Index z * 16 + x; e.g. x = -1, z = 17 gives 1 * 16 + 15 = 31.
            return column[((z & 15) << 4) | (x & 15)];
        }
        // The count keeps rising past the threshold, so every read of an unfilled chunk at or past
        // it tries the fill.
        if (readCounts.size() > MAX_CACHED_CHUNKS) readCounts.clear();
        if (readCounts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet() < chunkFillThreshold) {
            ordinaryReads.increment();
            return Double.NaN; // not yet warm: answer the ordinary way, exactly like any other read
        }
        try {
            int[] cols = ChunkHeightFill.heights(level, new ChunkPos(x >> 4, z >> 4));
            if (cols == null) {
                ordinaryReads.increment();
                return Double.NaN; // the shape this generator cannot serve: ordinary reads stand
            }
            chunkFills.increment();
            final short[] packed = new short[256];
            for (int i = 0; i < 256; i++) packed[i] = (short) cols[i];
            // Only the first fill of a chunk is kept and queued for eviction, so a racing fill
            // cannot queue the key twice.
            final short[] keptCol = heightCache.putIfAbsent(key, packed);
            final short[] kept = keptCol != null ? keptCol : packed; // a racing fill's data is equally true
            if (keptCol == null) {
                evictionOrder.offer(key);
                // This bound counts filled chunks only; trimCaches counts both caches.
                while (heightCache.size() > MAX_CACHED_CHUNKS) {
                    final Long victim = evictionOrder.poll();
                    if (victim == null) break;
                    heightCache.remove(victim);
                    cornerCache.remove(victim);
                    cornerKeys.remove(victim);
                    readCounts.remove(victim);
                }
            }
            fillColumns.increment();
            return kept[((z & 15) << 4) | (x & 15)];
        } catch (final Throwable ex) {
            ordinaryReads.increment();
            return Double.NaN;
        }
    }

    private static boolean isValidCellSize(int cell) {
        return cell > 1 && cell <= 16 && (16 % cell == 0);
    }

    /**
     * Serve a height off the chunk's corner heights when the lattice puts
     * this point on a corner: batch-fill at the threshold, NaN until then
     * and for off-corner points.
     */
    private double cornerHeight(final int x, final int z, final int cell) {
        // The mask test proves alignment only for a power-of-two cell; e.g. cell 4 admits x = 8
        // and x = -4, not 6.
        if (!isValidCellSize(cell) || (x & (cell - 1)) != 0 || (z & (cell - 1)) != 0 || Integer.bitCount(cell) != 1) {
            ordinaryReads.increment();
            return Double.NaN;
        }
        final int cornerWidth = 16 / cell;
        // E.g. cell 4 gives 4 corners per side; x = 8, z = 12 gives 3 * 4 + 2 = 14.
        final int cornerIdx = ((z & 15) / cell) * cornerWidth + ((x & 15) / cell);
        long key = chunkKey(x >> 4, z >> 4);
        short[] cornerArr = cornerCache.get(key);
        // An array of another length was built for another cell size and is ignored; EMPTY_HEIGHT
        // marks a corner not yet remembered.
        if (cornerArr != null && cornerArr.length == cornerWidth * cornerWidth && cornerArr[cornerIdx] != EMPTY_HEIGHT) {
            memoryAnswers.increment();
            return cornerArr[cornerIdx];
        }
        // A batched chunk is never batched again, even when this corner is not in memory; its
        // reads go the ordinary way.
        if (cornerKeys.contains(key)) return Double.NaN; // this chunk was already batched
        // Stream-chunk work batches on the first corner read and skips the count, but only once a
        // corner threshold exists from an override or calibration.
        final boolean stream = ReadLattice.inStreamChunks() && cornerFillThreshold != Integer.MAX_VALUE;
        if (readCounts.size() > MAX_CACHED_CHUNKS) readCounts.clear();
        if (!stream && readCounts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet() < cornerFillThreshold) {
            return Double.NaN;
        }
        try {
            final int chunkX = x >> 4, chunkZ = z >> 4;
            final long startTime = System.nanoTime();
            int[] coarse = ChunkHeightFill.cornerHeights(level, new net.minecraft.world.level.ChunkPos(chunkX, chunkZ));
            // A null or wrongly sized result (the generator's cell differs from the lattice cell)
            // records nothing, so a later read tries again.
            if (coarse == null || coarse.length != cornerWidth * cornerWidth) return Double.NaN;
            cornerBatchNanos.add(System.nanoTime() - startTime);
            cornerBatches.increment();
            if (stream) streamCornerBatches.increment();
            short[] packed = new short[cornerWidth * cornerWidth];
            for (int i = 0; i < packed.length; i++) packed[i] = (short)coarse[i];
            // put replaces any partial array from remember; only a new key is queued for eviction.
            if (cornerCache.put(key, packed) == null) trimCaches(key);
            // Marked after the array is stored, so a marked chunk has its corners in memory until
            // evicted.
            cornerKeys.add(key);
            memoryAnswers.increment(); return packed[cornerIdx];
        } catch (Throwable ex) { return Double.NaN; }
    }

    /** Remember one corner height for free (never triggers a fill). */
    public void remember(final int x, final int z, final double y) {
        final int cell = ReadLattice.cell();
        // remember never counts reads or starts a batch; it only stores a corner on the current
        // lattice.
        if (!isValidCellSize(cell)) return;
        final int cellExponent = Integer.bitCount(cell);
        // A bitCount of 1 means a power-of-two cell, which the mask alignment test needs.
        if (cellExponent != 1 || (x & (cell - 1)) != 0 || (z & (cell - 1)) != 0) return;
        singleCornerReads.increment();
        final int cornerWidth = 16 / cell;
        long key = chunkKey(x >> 4, z >> 4);
        short[] cornerArr = cornerCache.get(key);
        if (cornerArr == null || cornerArr.length != (cornerWidth * cornerWidth)) {
            short[] filled = new short[cornerWidth * cornerWidth];
            java.util.Arrays.fill(filled, EMPTY_HEIGHT);
            // If another thread made the array first, the height goes into theirs; only the
            // creator queues the key.
            short[] prev = cornerCache.putIfAbsent(key, filled);
            if (prev != null) cornerArr = prev;
            else { cornerArr = filled; trimCaches(key); }
        }
        // prev may have been sized for another cell; then the height is dropped.
        if (cornerArr.length == cornerWidth * cornerWidth) {
            // Rounded to the nearest block; e.g. 63.6 is stored as 64.
            cornerArr[((z & 15) / cell) * cornerWidth + ((x & 15) / cell)] = (short)Math.round(y);
        }
    }

    /** Bound both lazily-grown caches together (evict oldest keys). */
    private void trimCaches(long key) {
        evictionOrder.offer(key);
        // A victim is dropped from every map, so its heights, corners, batch mark and count go
        // together.
        while (cornerCache.size() + heightCache.size() > MAX_CACHED_CHUNKS) {
            final Long victim = evictionOrder.poll();
            if (victim == null) break;
            heightCache.remove(victim);
            cornerCache.remove(victim);
            cornerKeys.remove(victim);
            readCounts.remove(victim);
        }
    }

    private static long chunkKey(final int chunkX, final int chunkZ) {
        // Packs x into the high and z into the low 32 bits, one key per chunk; e.g. chunk (1, -1)
        // packs to 0x00000001FFFFFFFF.
        long k = (((long) chunkX) << 32) ^ (chunkZ & 0xFFFFFFFFL);
        // Each xor-shift and odd multiply is invertible, so the mix keeps keys distinct while
        // spreading nearby chunks apart.
        k = (k ^ (k >>> 33)) * 0xFF51AFD7ED558CCDl;
        k = (k ^ (k >>> 33)) * 0xC4CEB9FE1A85EC53l;
        return k ^ (k >>> 33);
    }
}
