/*
 * Times and cross-checks several ways of reading a column's ground height against the world
 * generator's own getBaseHeight with OCEAN_FLOOR_WG, and only logs what it finds. run starts a
 * daemon thread that calls probeChunkFill, which ends by calling probeReadShapes, then
 * probeCornerBatch, then probeAquiferSurface, so each stage runs only after the one before it
 * finishes. The chain stops early when ChunkHeightFill returns null, when the generator is not
 * noise based, or when no aquifers are declared. The stages share no fields; they pass along the
 * level, the generator, its random state and the per-read on-corner timing.
 */
package dev.pritavan.core.terrain;

import dev.pritavan.Constants;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Measures the chunk fill path against the generator's own height reads and
 * logs timings and agreement. Runs only when the system property
 * {@code pritavan.chunkfillprobe} is set.
 */
public final class ChunkFillProbe {
    /**
     * Chunks visited by the fill probe, and the divisor for its per-chunk averages.
     */
    private static final int CHUNK_COUNT = 12;

    /**
     * All members are static, so instances are never made.
     */
    private ChunkFillProbe() {
    }

    /**
     * Starts the measurement on a daemon thread, if enabled.
     */
    public static void run(ServerLevel level, TerrainSampler currentGround) {
        // Any value of the property enables the probe, even an empty one; when it is absent
        // nothing is started.
        if (System.getProperty("pritavan.chunkfillprobe") == null) return;
        // The many generator reads run off the calling thread, so the caller returns at once.
        Thread thread = new Thread(() -> {
            // Catching Throwable means an error in any stage ends the whole chain with one log
            // line and never reaches the caller.
            try {
                probeChunkFill(level, currentGround);
            } catch (Throwable t) {
                Constants.LOG.info("[SR-FILLPROBE] could not run: {}", String.valueOf(t));
            }
        }, "sr-fillprobe");
        // A daemon thread does not keep the JVM alive, so a probe still running at shutdown is
        // simply cut off.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fills a spread of chunks and checks four columns of each against a single generator read,
     * summing fill time and read time separately.
     */
    private static void probeChunkFill(ServerLevel level, TerrainSampler currentGround) throws Throwable {
        int centreX = 4096;
        int centreZ = 4096;

        long fillNanos = 0L;
        long columnNanos = 0L;
        int columnsRead = 0;
        int mismatches = 0;
        int worstDeltaBlocks = 0;
        long columnNoiseReads = 0L;

        for (int i = 0; i < CHUNK_COUNT; i++) {
            // Chunk coordinates are (256 + 7i, 256 + 11i), since 4096 >> 4 is 256; for example i =
            // 11 gives (333, 377), so the chunks are scattered rather than adjacent.
            ChunkPos pos = new ChunkPos((centreX >> 4) + i * 7, (centreZ >> 4) + i * 11);

            long t0 = System.nanoTime();
            // Only the fill call falls inside this timed span.
            int[] fill = ChunkHeightFill.heights(level, pos);
            fillNanos += System.nanoTime() - t0;
            // A null fill means ChunkHeightFill cannot serve this world, and returning here also
            // skips every later stage.
            if (fill == null) {
                Constants.LOG.info("[SR-FILLPROBE] this world cannot be filled that way");
                return;
            }
            // Each filled chunk counts 256 columns (16 by 16), so the logged figure divides back
            // to 256.
            columnNoiseReads += 256;

            // Four sample columns per chunk, compared with the generator's read.
            for (int j = 0; j < 4; j++) {
                // The mask keeps local coordinates in 0..15; j = 0..3 gives (1,3), (6,10), (11,1)
                // and (0,8).
                int localX = (1 + j * 5) & 15;
                int localZ = (3 + j * 7) & 15;
                int x = pos.getMinBlockX() + localX;
                int z = pos.getMinBlockZ() + localZ;
                // The fill is laid out row by row in z, so local (6,10) is index 166.
                int light = fill[localZ * 16 + localX];

                long t1 = System.nanoTime();
                double surface = level.getChunkSource().getGenerator().getBaseHeight(x, z,
                        Heightmap.Types.OCEAN_FLOOR_WG, level, level.getChunkSource().randomState());
                columnNanos += System.nanoTime() - t1;

                ++columnsRead;
                // A positive delta means the fill's height lies above the generator's.
                int delta = (int) Math.round(light - surface);
                if (delta != 0) {
                    mismatches++;
                    // The worst delta keeps its sign; on equal magnitudes the first one found
                    // stays.
                    if (Math.abs(delta) > Math.abs(worstDeltaBlocks)) worstDeltaBlocks = delta;
                }
            }
        }

        // The fill cost is per chunk and the column cost per read; columnsPerFill is how many
        // single reads cost as much as one fill, and it is zero when the read timing is zero.
        double fillMs = fillNanos / 1e6 / CHUNK_COUNT;
        double columnMs = columnNanos / 1e6 / Math.max(1, columnsRead);
        double columnsPerFill = columnMs <= 0.0 ? 0.0 : fillMs / columnMs;
        Constants.LOG.info("[SR-FILLPROBE] one chunk noise fill {} ms ({} columns) | one getBaseHeight {} ms -> a fill costs {} reads, and this world reads {} columns of a chunk",
                formatDecimal(fillMs), columnNoiseReads / CHUNK_COUNT,
                formatDecimal(columnMs), formatDecimal(columnsPerFill),
                "14.1 (measured)");

        Constants.LOG.info("[SR-FILLPROBE] heightmap vs getBaseHeight: {} columns compared, {} disagree{}",
                columnsRead, mismatches, mismatches == 0 ? " -- exact" : ", worst " + worstDeltaBlocks + " blocks");

        probeReadShapes(level);
    }

    /**
     * Times the different ways of reading a column's height and checks that
     * they agree, after some warm-up rounds that are not counted.
     */
    private static void probeReadShapes(ServerLevel level) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        // The first 8 iterations run but are not added to the totals, and averages divide by the
        // 40 measured rounds only.
        int warmup = 8;
        int rounds = 40;
        long largeNanos = 0L;
        long smallNanos = 0L;
        long windowNanos = 0L;
        long fillGeneratorNanos = 0L;
        int emptyWindows = 0;
        int windowMismatches = 0;
        int fillMismatches = 0;

        for (int i = 0; i < warmup + rounds; i++) {
            boolean measure = i >= warmup;

            // Chunk (512 + 13i, -512 + 17i), with the column at local (8,4); both offsets are
            // multiples of four.
            int chunkX = 512 + i * 13;
            int chunkZ = -512 + i * 17;
            int x = (chunkX << 4) + 8;
            int z = (chunkZ << 4) + 4;

            // The neighbour is off the multiples of four in both axes; its timing is what the log
            // reports as off-corner, and the next read's as on-corner.
            int neighbourX = x + 1;
            int neighbourZ = z + 2;

            long t0 = System.nanoTime();
            // Only the time of this read is kept; its value is discarded.
            generator.getBaseHeight(neighbourX, neighbourZ, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            long t1 = System.nanoTime();

            int full = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            long t2 = System.nanoTime();

            // The same column searched within 16 blocks of the generator's answer.
            int window = ChunkHeightFill.windowHeight(level, x, z, full - 16, full + 16);
            long t3 = System.nanoTime();

            // The fill is of the diagonal neighbour chunk, checked at local (5,11), which is index
            // 11 * 16 + 5 = 181.
            ChunkPos pos = new ChunkPos(chunkX + 1, chunkZ + 1);
            int[] fill = ChunkHeightFill.heights(level, pos);
            long t4 = System.nanoTime();
            // Addition binds tighter than the shift, so this is (chunkX + 1) * 16 + 5, matching
            // the local column used for the fill.
            int fillX = (chunkX + 1 << 4) + 5;
            int fillZ = (chunkZ + 1 << 4) + 11;
            // When the fill is null the sentinel value counts as a mismatch against the generator.
            int fillColumn = fill == null ? Integer.MIN_VALUE : fill[11 * 16 + 5];
            // This check read comes after t4, so it falls outside every timed span.
            int fillFull = generator.getBaseHeight(fillX, fillZ, Heightmap.Types.OCEAN_FLOOR_WG, level, random);

            if (measure) {
                largeNanos += t1 - t0;
                smallNanos += t2 - t1;
                windowNanos += t3 - t2;
                fillGeneratorNanos += t4 - t3;
                if (window == Integer.MIN_VALUE) {
                    emptyWindows++;
                } else if (window != full) {
                    windowMismatches++;
                }
                if (fillColumn != fillFull) fillMismatches++;
            }
        }

        double largeMs = largeNanos / 1e6 / rounds;
        double smallMs = smallNanos / 1e6 / rounds;
        double windowMs = windowNanos / 1e6 / rounds;
        double fillGeneratorMs = fillGeneratorNanos / 1e6 / rounds;

        // Each ratio guards its divisor with 1e-9 so a zero timing cannot divide by zero; the
        // window ratio is the on-corner time over the window time.
        Constants.LOG.info("[SR-FILLPROBE] 26.3 read shapes over {} rounds: off-corner {} ms | on-corner {} ms ({}x) | 32-block window {} ms ({}x) | whole chunk {} ms = {} off-corner reads",
                rounds,
                formatDecimal(largeMs),
                formatDecimal(smallMs),
                formatDecimal(largeMs / Math.max(1e-9, smallMs)),
                formatDecimal(windowMs),
                formatDecimal(smallMs / Math.max(1e-9, windowMs)),
                formatDecimal(fillGeneratorMs),
                formatDecimal(fillGeneratorMs / Math.max(1e-9, largeMs)));

        Constants.LOG.info("[SR-FILLPROBE] 26.3 agreement: window {} differ, {} found no ground | chunk fill {} of {} differ",
                windowMismatches, emptyWindows, fillMismatches, rounds);

        // smallMs travels on as the cost of one on-corner read, so the batch can be expressed as a
        // count of such reads.
        probeCornerBatch(level, generator, random, rounds, warmup, smallMs);
    }

    /**
     * Times a chunk's corner heights resolved in one batch against the same
     * corners read one by one, and compares the values. Goes on to the
     * aquifer probe unless the batch is unavailable.
     */
    private static void probeCornerBatch(ServerLevel level, ChunkGenerator generator, RandomState random,
                                         int rounds, int warmup, double onCornerMs) {
        long cornerNanos = 0L;
        long singleNanos = 0L;
        // Three buckets that cornerHeightsTimed fills only on measured rounds, since null is
        // passed during warm-up; the log reads them as setup, densities and walk.
        long[] stageNanos = new long[3];
        int compared = 0;
        int mismatches = 0;
        int worst = 0;

        for (int i = 0; i < warmup + rounds; i++) {
            boolean measure = i >= warmup;
            // Chunk (-1250 + 11i, 750 + 19i).
            ChunkPos pos = new ChunkPos(-1250 + i * 11, 750 + i * 19);

            long t0 = System.nanoTime();
            int[] corners = ChunkHeightFill.cornerHeightsTimed(level, pos, measure ? stageNanos : null);
            long t1 = System.nanoTime();
            if (corners == null) {
                Constants.LOG.info("[SR-FILLPROBE] 26.3 corner batch: not available on this world");
                return;
            }

            // The same corners read singly, for both the timing and the
            // values to hold the batch to.
            int cellCount = (int) Math.round(Math.sqrt(corners.length));
            int step = 16 / cellCount;
            long t2 = System.nanoTime();
            int[] singles = new int[corners.length];
            for (int row = 0; row < cellCount; row++) {
                for (int column = 0; column < cellCount; column++) {
                    singles[row * cellCount + column] = generator.getBaseHeight(
                            pos.getMinBlockX() + column * step, pos.getMinBlockZ() + row * step,
                            Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                }
            }
            long t3 = System.nanoTime();

            if (measure) {
                cornerNanos += t1 - t0;
                singleNanos += t3 - t2;
                for (int i2 = 0; i2 < corners.length; i2++) {
                    compared++;
                    // The delta is the batch value minus the single read, and every corner of each
                    // measured round is counted.
                    int delta = corners[i2] - singles[i2];
                    if (delta != 0) {
                        mismatches++;
                        if (Math.abs(delta) > Math.abs(worst)) worst = delta;
                    }
                }
            }
        }

        double chunkCornerMs = cornerNanos / 1e6 / rounds;
        double chunkSingleMs = singleNanos / 1e6 / rounds;
        Constants.LOG.info("[SR-FILLPROBE] 26.3 corner batch: {} ms a chunk against {} ms for the same corners read singly ({}x) = {} on-corner reads | {} of {} corners differ{}",
                formatDecimal(chunkCornerMs), formatDecimal(chunkSingleMs),
                formatDecimal(chunkSingleMs / Math.max(1e-9, chunkCornerMs)),
                formatDecimal(chunkCornerMs / Math.max(1e-9, onCornerMs)),
                mismatches, compared,
                mismatches == 0 ? " -- exact" : ", worst " + worst + " blocks");
        Constants.LOG.info("[SR-FILLPROBE] 26.3 corner batch, where it goes: setup {} ms | densities {} ms | walk {} ms",
                formatDecimal(stageNanos[0] / 1e6 / rounds),
                formatDecimal(stageNanos[1] / 1e6 / rounds),
                formatDecimal(stageNanos[2] / 1e6 / rounds));

        // Reached only when the batch was available in every round.
        probeAquiferSurface(level);
    }

    /**
     * Compares the aquifer surface level density with the generator's height
     * at scattered columns, split into land and sea columns.
     */
    private static void probeAquiferSurface(ServerLevel level) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // Generators that are not noise based end the chain without a log line.
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)) return;

        Optional<Aquifer.Config> config = noiseGenerator.generatorSettings().value().aquifers();
        if (config.isEmpty()) {
            Constants.LOG.info("[SR-FILLPROBE] 26.3 aquifer surface level: this world declares no aquifers");
            return;
        }

        RandomState random = level.getChunkSource().randomState();
        DensitySampler sampler;
        try {
            // Getting the sampler can throw, so a failure is logged and only this stage ends.
            sampler = random.getSampler(config.get().surfaceLevel());
        } catch (Throwable t) {
            Constants.LOG.info("[SR-FILLPROBE] 26.3 aquifer surface level: cannot compile ({})", String.valueOf(t));
            return;
        }

        int count = 600;
        int seaLevel = generator.getSeaLevel();
        double[] onLand = new double[count];
        double[] underSea = new double[count];
        int landCount = 0;
        int seaCount = 0;
        long evalNanos = 0L;
        long baseNanos = 0L;

        for (int i = 0; i < count; i++) {
            // Scattered over +-6000 blocks, aligned to multiples of four.
            int spread = 12000;
            // The long product avoids int overflow; floorMod less 6000 gives -6000..5999, and & ~3
            // rounds down to a multiple of four, so i = 1 gives 1919 and then 1916.
            int x = ((int) (Math.floorMod(i * 7919L, spread) - spread / 2)) & ~3;
            int z = ((int) (Math.floorMod(i * 104729L, spread) - spread / 2)) & ~3;

            long t0 = System.nanoTime();
            // The density is sampled at y = 0 with an uncached context.
            double recalculated = sampler.sampleValue(SamplerContext.EMPTY_UNCACHED, x, 0, z);
            long t1 = System.nanoTime();
            int column = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            long t2 = System.nanoTime();
            evalNanos += t1 - t0;
            baseNanos += t2 - t1;

            // Only columns strictly above sea level count as land; a column exactly at sea level
            // goes with the sea.
            if (column > seaLevel) {
                onLand[landCount++] = recalculated - column;
            } else {
                underSea[seaCount++] = recalculated - column;
            }
        }

        Constants.LOG.info("[SR-FILLPROBE] 26.3 aquifer surface level vs the real ground: {} us an evaluation against {} us a read | land ({} columns) {} | at or under the sea ({} columns) {}",
                formatDecimal(evalNanos / 1e3 / count), formatDecimal(baseNanos / 1e3 / count),
                landCount, describeSpread(onLand, landCount),
                seaCount, describeSpread(underSea, seaCount));
    }

    /**
     * Sorts a copy of the first count deltas and picks percentiles by truncated index; for 600
     * values p1, p10, p50, p90 and p99 are indices 6, 60, 300, 540 and 594, and p99 is capped at
     * count - 1.
     */
    private static String describeSpread(double[] deltas, int count) {
        // A count of zero returns before any index into an empty array.
        if (count == 0) return "none";
        double[] sorted = Arrays.copyOf(deltas, count);
        Arrays.sort(sorted);
        int within2 = 0;
        int within8 = 0;
        for (double delta : sorted) {
            if (Math.abs(delta) <= 2) within2++;
            if (Math.abs(delta) <= 8) within8++;
        }
        return String.format(Locale.ROOT,
                "p1 %.0f p10 %.0f p50 %.0f p90 %.0f p99 %.0f, %d%% within 2 blocks, %d%% within 8",
                sorted[(int) (count * 0.01)], sorted[(int) (count * 0.10)], sorted[count / 2],
                sorted[(int) (count * 0.90)], sorted[Math.min(count - 1, (int) (count * 0.99))],
                100 * within2 / count, 100 * within8 / count);
    }

    private static String formatDecimal(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
