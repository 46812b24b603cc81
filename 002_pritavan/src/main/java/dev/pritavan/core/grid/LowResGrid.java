/*
 * Builds a regular height grid over a plate domain's bounding box, marking which nodes lie inside
 * the domain beyond the border margin and storing a terrain height for each of them. The
 * constructor takes one of three fill paths: direct serial sampling, direct sampling in row bands
 * once the grid reaches the parallel threshold, or sampling a coarser lattice and interpolating
 * bilinearly, optionally with a hybrid fill that samples exactly only on a global even lattice and
 * blends cheap estimates elsewhere. Row bands run on a shared static priority pool whose size
 * follows the prefetch radius and a count of urgent waiters. Thread name prefixes decide whether a
 * caller counts as a prefetch thread or a pool thread.
 */
package dev.pritavan.core.grid;

import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.terrain.TerrainSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

public final class LowResGrid {
    public final int nx;
    public final int nz;
    public final int spacing;
    public final int originX;
    public final int originZ;
    /**
     * Row-major by idx(i, j); a node's value is written only where domainMask is true, so other
     * nodes keep the array default 0.0.
     */
    private final double[] heights;
    private final boolean[] domainMask;
    /**
     * Processor count minus two, never below one; for example 8 processors give 6 pool threads.
     */
    private static final int PARALLELISM = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
    /**
     * Tie-breaker for PrioritizedTask, so tasks of equal priority run in submission order.
     */
    private static final AtomicLong taskSequence = new AtomicLong();
    /**
     * A PriorityBlockingQueue orders its elements, so everything queued here must be Comparable,
     * which is why runBands wraps each band in PrioritizedTask. The queue is unbounded, so the
     * pool never grows past its core size because the queue is full. Daemon threads do not keep
     * the JVM alive.
     */
    private static final ThreadPoolExecutor SAMPLER_POOL = new ThreadPoolExecutor(
            PARALLELISM,
            PARALLELISM,
            0L,
            TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(),
            r -> {
                // runBands checks this name prefix to run inline on pool threads. awaitResult's
                // "pritavan-" prefix also matches these threads.
                Thread t = new Thread(r, "pritavan-sampler");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
    );

    /**
     * Lower priority values run first: runBands uses 0 for non-prefetch callers and 1 for prefetch
     * threads.
     */
    private static final class PrioritizedTask implements Comparable<PrioritizedTask>, Runnable {
        private final int priority;
        private final long sequence;
        private final Runnable task;

        PrioritizedTask(int priority, long sequence, Runnable task) {
            this.priority = priority;
            this.sequence = sequence;
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(PrioritizedTask other) {
            int priorityCompare = Integer.compare(this.priority, other.priority);
            return priorityCompare != 0 ? priorityCompare : Long.compare(this.sequence, other.sequence);
        }
    }

    /**
     * Maps the prefetch radius to a pool size; with PARALLELISM 6, radius 2 or more gives 6,
     * radius 1 gives max(2, 3) = 3, and radius 0 or below gives min(2, 6) = 2.
     */
    public static void setBackgroundThrottle(int prefetchRadius) {
        // An urgent waiter is active: keep the pool at full size.
        if (urgentWaiters.get() > 0) {
            resizeSamplerPool(PARALLELISM);
            return;
        }
        int target;
        if (prefetchRadius >= 2) {
            target = PARALLELISM;
        } else if (prefetchRadius == 1) {
            target = Math.max(2, PARALLELISM / 2);
        } else {
            target = Math.min(2, PARALLELISM);
        }
        resizeSamplerPool(target);
    }

    /**
     * Number of non-prefetch threads currently waiting on a result; while it is positive,
     * resizeSamplerPool forces the full size whatever target it is given.
     */
    private static final AtomicInteger urgentWaiters = new AtomicInteger();

    // Called while a result is awaited: raises the sampler pool to full size,
    // unless the caller is a prefetch thread. Returns whether the waiter was counted.
    public static boolean noteUrgentWaiter() {
        // Prefetch threads are recognised only by their name prefix and never raise the count.
        if (Thread.currentThread().getName().startsWith("pritavan-prefetch")) {
            return false;
        }
        urgentWaiters.incrementAndGet();
        resizeSamplerPool(PARALLELISM);
        return true;
    }

    /** Whether this thread works for a waiter outside the prefetch pool. */
    public static boolean isUrgentBuild() {
        // Pool threads, named "pritavan-sampler", are not prefetch threads, so they also report
        // true while any waiter is counted.
        return urgentWaiters.get() > 0 && !isPrefetchThread();
    }

    /** Threads the sampler pool runs now, and at full size. */
    public static int samplerWidth() { return SAMPLER_POOL.getCorePoolSize(); }

    public static int samplerFullWidth() { return PARALLELISM; }

    /**
     * Each counted noteUrgentWaiter call needs one matching call here on a thread with the same
     * kind of name, or the pool stays pinned at full size. Decrementing does not shrink the pool;
     * only a later resize call does.
     */
    public static void urgentWaiterDone() {
        // Prefetch threads were never counted in noteUrgentWaiter.
        if (Thread.currentThread().getName().startsWith("pritavan-prefetch")) {
            return;
        }
        urgentWaiters.decrementAndGet();
    }

    /**
     * Synchronized so concurrent resizes cannot interleave their core and maximum updates.
     * ThreadPoolExecutor rejects a core size above the maximum and a maximum below the core, so
     * when growing the maximum is raised first, and when shrinking the core is lowered first.
     */
    private static synchronized void resizeSamplerPool(int target) {
        // The waiter count is checked again here, so any resize path keeps the full size while a
        // waiter is active.
        if (urgentWaiters.get() > 0) {
            target = PARALLELISM;
        }
        if (SAMPLER_POOL.getCorePoolSize() == target && SAMPLER_POOL.getMaximumPoolSize() == target) {
            return;
        }
        if (target >= SAMPLER_POOL.getMaximumPoolSize()) {
            SAMPLER_POOL.setMaximumPoolSize(target);
            SAMPLER_POOL.setCorePoolSize(target);
        } else {
            SAMPLER_POOL.setCorePoolSize(target);
            SAMPLER_POOL.setMaximumPoolSize(target);
        }
    }
    /**
     * Node count at which direct sampling switches to banded parallel sampling; for example a 64
     * by 64 grid.
     */
    private static final int PARALLEL_THRESHOLD = 4096;

    private static boolean isPrefetchThread() {
        return Thread.currentThread().getName().startsWith("pritavan-prefetch");
    }

    /**
     * The node counts truncate the span: minX 0, maxX 100 and spacing 8 give 100 / 8 + 1 = 13
     * columns at x 0 to 96. A degenerate span still yields one node.
     */
    public LowResGrid(PlateDomain domain, TerrainSampler sampler, StreamsConfig config) {
        this.spacing = config.gridSpacing();
        this.originX = domain.minX;
        this.originZ = domain.minZ;
        this.nx = Math.max(1, (domain.maxX - domain.minX) / this.spacing + 1);
        this.nz = Math.max(1, (domain.maxZ - domain.minZ) / this.spacing + 1);
        this.heights = new double[this.nx * this.nz];
        this.domainMask = new boolean[this.nx * this.nz];
        // The coarse path is taken only when the configured terrain sample spacing is strictly
        // larger than the grid spacing.
        int sampleSpacing = Math.max(this.spacing, config.terrainSampleSpacing());
        if (sampleSpacing > this.spacing) {
            fillCoarseGrid(domain, sampler, config, sampleSpacing);
        } else if (this.nx * this.nz >= PARALLEL_THRESHOLD) {
            sampleAll(domain, sampler, config);
        } else {
            sampleRows(0, this.nz, domain, sampler, config);
        }
    }

    /**
     * Covers rows [rowFrom, rowTo). Each row writes only its own indices, so disjoint bands can
     * run concurrently without locking.
     */
    private void sampleRows(int rowFrom, int rowTo, PlateDomain domain, TerrainSampler sampler, StreamsConfig config) {
        for (int j = rowFrom; j < rowTo; j++) {
            for (int i = 0; i < this.nx; i++) {
                int x = worldX(i);
                int z = worldZ(j);
                int index = idx(i, j);
                // A node counts as in the domain only if it is contained and lies at least the
                // border margin from the edge; only those nodes are sampled.
                boolean inDomain = domain.contains(x, z) && domain.borderDistance(x, z) >= config.borderMargin();
                this.domainMask[index] = inDomain;
                if (inDomain) {
                    this.heights[index] = sampler.height(x, z);
                }
            }
        }
    }

    private void sampleAll(PlateDomain domain, TerrainSampler sampler, StreamsConfig config) {
        runBands(this.nz, (rowFrom, rowTo) -> sampleRows(rowFrom, rowTo, domain, sampler, config));
    }

    /**
     * Runs in three phases: mark the domain mask and flag the coarse-cell corners it needs, fill
     * heights at flagged corners (exactly or by the hybrid fill), then interpolate every domain
     * node from its cell.
     */
    private void fillCoarseGrid(PlateDomain domain, TerrainSampler sampler, StreamsConfig config, int sampleSpacing) {
        // floorDiv snaps toward negative infinity, so origin -5 with spacing 16 gives -16, not 0.
        int minSampleX = Math.floorDiv(this.originX, sampleSpacing) * sampleSpacing;
        int minSampleZ = Math.floorDiv(this.originZ, sampleSpacing) * sampleSpacing;
        int maxSampleX = Math.floorDiv(worldX(this.nx - 1), sampleSpacing) * sampleSpacing;
        int maxSampleZ = Math.floorDiv(worldZ(this.nz - 1), sampleSpacing) * sampleSpacing;
        // One column beyond maxSampleX is kept so that base + 1 stays in range for the last cell.
        // With minSampleX 0, maxSampleX 32 and spacing 16 this gives (32 + 16) / 16 + 1 = 4
        // columns at 0, 16, 32 and 48.
        int sampleNx = (maxSampleX - minSampleX + sampleSpacing) / sampleSpacing + 1;
        int sampleNz = (maxSampleZ - minSampleZ + sampleSpacing) / sampleSpacing + 1;
        double[] sampleHeights = new double[sampleNx * sampleNz];
        boolean[] sampleInDomain = new boolean[sampleNx * sampleNz];

        // Bands may flag the same corner from different threads, but every writer stores true, and
        // the latch wait in runBands orders these writes before the next phase reads them.
        runBands(this.nz, (j0, j1) -> {
            for (int j = j0; j < j1; j++) {
                for (int i = 0; i < this.nx; i++) {
                    int x = worldX(i);
                    int z = worldZ(j);
                    boolean inDomain = domain.contains(x, z) && domain.borderDistance(x, z) >= config.borderMargin();
                    this.domainMask[idx(i, j)] = inDomain;
                    if (inDomain) {
                        // Column of the coarse cell containing x, counted from minSampleX; the
                        // four corner indices derived from it are the ones interpolateCoarse later
                        // reads.
                        int si = (Math.floorDiv(x, sampleSpacing) * sampleSpacing - minSampleX) / sampleSpacing;
                        int sj = (Math.floorDiv(z, sampleSpacing) * sampleSpacing - minSampleZ) / sampleSpacing;
                        int base = si + sj * sampleNx;
                        sampleInDomain[base] = true;
                        sampleInDomain[base + 1] = true;
                        sampleInDomain[base + sampleNx] = true;
                        sampleInDomain[base + sampleNx + 1] = true;
                    }
                }
            }
        });
        if (sampler.useHybridGridFill()) {
            fillHybridGaps(sampler, config, sampleSpacing, minSampleX, minSampleZ, sampleNx, sampleNz,
                    sampleHeights, sampleInDomain);
        } else {
            // Without the hybrid fill, every flagged corner gets an exact sampler height.
            runBands(sampleNz, (j0, j1) -> {
                for (int sj = j0; sj < j1; sj++) {
                    int z = minSampleZ + sj * sampleSpacing;
                    for (int si = 0; si < sampleNx; si++) {
                        int index = si + sj * sampleNx;
                        if (sampleInDomain[index]) {
                            sampleHeights[index] = sampler.height(minSampleX + si * sampleSpacing, z);
                        }
                    }
                }
            });
        }

        // Reads only corners flagged in the first phase, so each domain node's four corners have
        // been filled.
        runBands(this.nz, (j0, j1) -> {
            for (int j = j0; j < j1; j++) {
                for (int i = 0; i < this.nx; i++) {
                    int index = idx(i, j);
                    if (this.domainMask[index]) {
                        this.heights[index] = interpolateCoarse(
                                worldX(i), worldZ(j),
                                sampleSpacing, sampleHeights, sampleNx, minSampleX, minSampleZ
                        );
                    }
                }
            }
        });
    }

    /**
     * Splits the flagged lattice into exact points and blended points. A point is exact when its
     * global column and row are both even. Parity uses iStart and jStart, so it does not depend on
     * where the array starts.
     */
    private void fillHybridGaps(TerrainSampler sampler, StreamsConfig config, int sampleSpacing,
                                int minSampleX, int minSampleZ, int sampleNx, int sampleNz,
                                double[] sampleHeights, boolean[] sampleInDomain) {
        int iStart = Math.floorDiv(minSampleX, sampleSpacing);
        int jStart = Math.floorDiv(minSampleZ, sampleSpacing);
        boolean[] centerSample = new boolean[sampleNx * sampleNz];
        for (int sj = 0; sj < sampleNz; sj++) {
            // Bitwise & 1 gives the right parity for negative indices too; for example -3 & 1 is
            // 1, so the row is odd.
            boolean rowEven = ((jStart + sj) & 1) == 0;
            for (int si = 0; si < sampleNx; si++) {
                int index = si + sj * sampleNx;
                if (!sampleInDomain[index]) {
                    continue;
                }
                if (rowEven && (((iStart + si) & 1) == 0)) {
                    centerSample[index] = true;
                    continue;
                }
                // Lower-left corner of the enclosing 2 by 2 even-lattice cell. For an odd column
                // in an even row, realSi is si - 1 and realSj is sj, so the corners are si - 1 and
                // si + 1 on rows sj and sj + 2.
                int realSi = ((iStart + si) & 1) == 0 ? si : si - 1;
                int realSj = rowEven ? sj : sj - 1;
                for (int oj = 0; oj <= 2; oj += 2) {
                    for (int oi = 0; oi <= 2; oi += 2) {
                        int ci = realSi + oi;
                        int cj = realSj + oj;
                        // Corners outside the arrays are skipped; blendSurfaceHeight then detects
                        // the incomplete cell and samples exactly.
                        if (ci < 0 || ci >= sampleNx || cj < 0 || cj >= sampleNz) {
                            continue;
                        }
                        // Corners used by a blended point are sampled exactly even if they were
                        // not themselves flagged.
                        centerSample[ci + cj * sampleNx] = true;
                    }
                }
            }
        }

        // Exact heights at the even-lattice points.
        runBands(sampleNz, (j0, j1) -> {
            for (int sj = j0; sj < j1; sj++) {
                int z = minSampleZ + sj * sampleSpacing;
                for (int si = 0; si < sampleNx; si++) {
                    int index = si + sj * sampleNx;
                    if (centerSample[index]) {
                        sampleHeights[index] = sampler.height(minSampleX + si * sampleSpacing, z);
                    }
                }
            }
        });

        // Cheap estimates at every point that is needed or used as a corner.
        double[] estimates = new double[sampleNx * sampleNz];
        runBands(sampleNz, (j0, j1) -> {
            for (int sj = j0; sj < j1; sj++) {
                int z = minSampleZ + sj * sampleSpacing;
                for (int si = 0; si < sampleNx; si++) {
                    int index = si + sj * sampleNx;
                    if (sampleInDomain[index] || centerSample[index]) {
                        estimates[index] = sampler.estimate(minSampleX + si * sampleSpacing, z);
                    }
                }
            }
        });
        // Blends at or below sea level plus 8 fall back to an exact sample in blendSurfaceHeight.
        double rigidFloor = config.seaLevel() + 8.0;
        runBands(sampleNz, (j0, j1) -> {
            for (int sj = j0; sj < j1; sj++) {
                boolean rowEven = ((jStart + sj) & 1) == 0;
                int z = minSampleZ + sj * sampleSpacing;
                for (int si = 0; si < sampleNx; si++) {
                    int index = si + sj * sampleNx;
                    // Only flagged points that are not exact lattice points are blended here.
                    if (!sampleInDomain[index] || centerSample[index]) {
                        continue;
                    }
                    int realSi = ((iStart + si) & 1) == 0 ? si : si - 1;
                    int realSj = rowEven ? sj : sj - 1;
                    sampleHeights[index] = blendSurfaceHeight(sampler, sampleHeights, estimates, sampleNx, sampleNz,
                            realSi, realSj, si, sj, minSampleX + si * sampleSpacing, z, rigidFloor);
                }
            }
        });
    }

    // Interpolates the four exact corners and corrects by the estimate's deviation from its own
    // interpolation; falls back to an exact sample when the estimate is out of range or too low.
    private static double blendSurfaceHeight(TerrainSampler sampler, double[] rigid, double[] estimates,
                                             int nx, int nz, int realSi, int realSj, int si, int sj,
                                             int x, int z, double rigidFloor) {
        // The whole 2 by 2 corner square must lie inside the lattice arrays; otherwise the exact
        // height is used.
        if (realSi < 0 || realSj < 0 || realSi + 2 >= nx || realSj + 2 >= nz) {
            return sampler.height(x, z);
        }
        int c00 = realSi + realSj * nx;
        int c10 = c00 + 2;
        int c01 = c00 + 2 * nx;
        int c11 = c01 + 2;
        double h00 = rigid[c00];
        double h10 = rigid[c10];
        double h01 = rigid[c01];
        double h11 = rigid[c11];
        // A zero corner was never sampled; sample exactly instead.
        if (h00 == 0.0 || h10 == 0.0 || h01 == 0.0 || h11 == 0.0) {
            return sampler.height(x, z);
        }
        // The offset is 0 or 1 lattice steps over a cell two steps wide, so tx and tz are each 0
        // or 0.5.
        double tx = (si - realSi) / 2.0;
        double tz = (sj - realSj) / 2.0;
        double e00 = estimates[c00];
        double e10 = estimates[c10];
        double e01 = estimates[c01];
        double e11 = estimates[c11];
        double estimate = estimates[si + sj * nx];
        double estimateMin = Math.min(Math.min(e00, e10), Math.min(e01, e11));
        double estimateMax = Math.max(Math.max(e00, e10), Math.max(e01, e11));
        // An estimate more than 1.0 outside its corners' estimate range is not trusted.
        if (estimate > estimateMax + 1.0 || estimate < estimateMin - 1.0) {
            return sampler.height(x, z);
        }

        double rectangle = bilinearInterpolate(h00, h10, h01, h11, tx, tz);
        // Example: corners 100, 104, 100, 104 with tx 0.5 and tz 0 give rectangle 102. Corner
        // estimates 50, 52, 50, 52 interpolate to 51, and an estimate of 53 gives 102 + 2 = 104.
        // That is returned if both 104 and 102 exceed the floor.
        double blended = rectangle + (estimate - bilinearInterpolate(e00, e10, e01, e11, tx, tz));
        if (blended <= rigidFloor || rectangle <= rigidFloor) {
            return sampler.height(x, z);
        }
        return blended;
    }

    /**
     * Interpolates along x on both rows first, then between the two rows along z.
     */
    private static double bilinearInterpolate(double h00, double h10, double h01, double h11, double tx, double tz) {
        double h0 = h00 + (h10 - h00) * tx;
        double h1 = h01 + (h11 - h01) * tx;
        return h0 + (h1 - h0) * tz;
    }

    /**
     * Finds the cell the same way fillCoarseGrid flagged it. For example x 40 with spacing 16
     * gives x0 32 and tx 0.5. Relies on all four corners having been filled.
     */
    private static double interpolateCoarse(int x, int z, int sampleSpacing, double[] sampleHeights, int sampleNx,
                                            int minSampleX, int minSampleZ) {
        int x0 = Math.floorDiv(x, sampleSpacing) * sampleSpacing;
        int z0 = Math.floorDiv(z, sampleSpacing) * sampleSpacing;
        double tx = (x - x0) / (double) sampleSpacing;
        double tz = (z - z0) / (double) sampleSpacing;
        int si = (x0 - minSampleX) / sampleSpacing;
        int sj = (z0 - minSampleZ) / sampleSpacing;
        int base = si + sj * sampleNx;
        double h00 = sampleHeights[base];
        double h10 = sampleHeights[base + 1];
        double h01 = sampleHeights[base + sampleNx];
        double h11 = sampleHeights[base + sampleNx + 1];
        double h0 = h00 + (h10 - h00) * tx;
        double h1 = h01 + (h11 - h01) * tx;
        return h0 + (h1 - h0) * tz;
    }

    /**
     * Splits [0, n) into at most PARALLELISM contiguous bands, runs them on the pool and blocks
     * until all finish. The first failure is rethrown wrapped in a RuntimeException.
     */
    private static void runBands(int n, RowBand band) {
        if (n <= 0) {
            return;
        }
        // A pool thread runs the work inline; if every worker instead queued bands and waited on
        // them, nothing would be left to run the queue.
        if (Thread.currentThread().getName().startsWith("pritavan-sampler")) {
            band.run(0, n);
            return;
        }
        int threads = Math.min(PARALLELISM, n);
        if (threads <= 1) {
            band.run(0, n);
            return;
        }
        // Ceiling division: n 10 with 6 threads gives bandSize 2 and bands up to [8, 10). The
        // sixth band would start at 10 and is dropped, leaving 5 bands.
        int bandSize = (n + threads - 1) / threads;
        List<int[]> bands = new ArrayList<>(threads);
        for (int t = 0; t < threads; t++) {
            int j0 = t * bandSize;
            int j1 = Math.min(n, j0 + bandSize);
            if (j0 < j1) {
                bands.add(new int[]{j0, j1});
            }
        }
        if (bands.size() <= 1) {
            band.run(0, n);
            return;
        }
        // Prefetch bands queue behind urgent ones. A non-prefetch caller also restores the pool to
        // full width before submitting.
        int priority = isPrefetchThread() ? 1 : 0;
        if (priority == 0) {
            resizeSamplerPool(PARALLELISM);
        }
        CountDownLatch latch = new CountDownLatch(bands.size());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        try {
            for (int[] b : bands) {
                int j0 = b[0];
                int j1 = b[1];
                SAMPLER_POOL.execute(new PrioritizedTask(
                        priority,
                        taskSequence.getAndIncrement(),
                        () -> {
                            try {
                                band.run(j0, j1);
                            } catch (Throwable t) {
                                // Only the first failure is kept. countDown sits in finally so a
                                // failing band cannot leave the wait hanging.
                                failure.compareAndSet(null, t);
                            } finally {
                                latch.countDown();
                            }
                        }
                ));
            }
        } catch (RejectedExecutionException rejected) {
            // The pool rejected the work: run it inline instead.
            band.run(0, n);
            return;
        }
        try {
            // Returning from the wait makes every band's writes visible to this thread.
            latch.await();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before reporting the interruption as an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted during parallel terrain sampling", ex);
        }
        Throwable failed = failure.get();
        if (failed != null) {
            throw new RuntimeException("parallel terrain sampling failed", failed);
        }
    }

    @FunctionalInterface
    private interface RowBand {
        void run(int j0, int j1);
    }
    /**
     * Calls work once for each index from 0 to n - 1, possibly from several threads at once and in
     * no fixed order, so work must tolerate concurrent calls.
     */
    public static void parallelFor(int n, IntConsumer work) {
        runBands(n, (j0, j1) -> {
            for (int j = j0; j < j1; j++) {
                work.accept(j);
            }
        });
    }


    public int worldX(int i) { return this.originX + i * this.spacing; }

    public int worldZ(int j) { return this.originZ + j * this.spacing; }

    /**
     * Row-major index; gi and gj invert it, so idx(gi(k), gj(k)) equals k for any k in range.
     */
    public int idx(int i, int j) { return i + j * this.nx; }

    public int gi(int index) { return index % this.nx; }

    public int gj(int index) { return index / this.nx; }

    public boolean valid(int i, int j) { return i >= 0 && i < this.nx && j >= 0 && j < this.nz; }

    /**
     * Returns 0.0 for nodes outside the domain mask, since those are never written.
     */
    public double height(int index) { return this.heights[index]; }

    public boolean inDomain(int index) { return this.domainMask[index]; }

    public int size() { return this.nx * this.nz; }
}
