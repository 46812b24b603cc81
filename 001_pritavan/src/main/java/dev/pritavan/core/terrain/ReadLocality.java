package dev.pritavan.core.terrain;

import dev.pritavan.Constants;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

/**
 * Measures whether terrain reads cluster in chunks. Off unless the {@code pritavan.locality}
 * system property is set.
 *
 * <p>Counts the reads reported through {@link #miss}, by the chunk they land in, and reports them as a
 * histogram (how many chunks fell in each read-count bucket, and what share of the reads they absorbed)
 * every 30 seconds and whenever {@link #dump} is called.
 */
public final class ReadLocality {
    /**
     * Read once at class load, so setting the property after startup changes nothing.
     */
    public static final boolean ON = System.getProperty("pritavan.locality") != null;

    private static final long dumpIntervalNanos = 30_000_000_000L;

    // mixed chunk key -> reads that landed in it
    private static final ConcurrentHashMap<Long, LongAdder> chunkReads = new ConcurrentHashMap<>();
    private static final LongAdder totalReads = new LongAdder();
    private static final AtomicLong lastDumpNanos = new AtomicLong(System.nanoTime());

    /** Reads landing on an interpolation corner (qx,qz both multiples of 4). */
    private static final LongAdder cornerReads = new LongAdder();
    private static final OffCounter offCorner = new OffCounter();
    private static final ConcurrentHashMap<String, LongAdder> offCornerCallers = new ConcurrentHashMap<>();

    /**
     * Frames are skipped by method name alone, so a method outside the terrain code that shares a
     * name with a public TerrainSampler method is skipped too.
     */
    private static final Set<String> terrainMethodNames = Arrays.stream(TerrainSampler.class.getMethods())
            .map(Method::getName).collect(Collectors.toUnmodifiableSet());

    private ReadLocality() {}

    public static void miss(int mqx, int mqz) {
        if (!ON) return;
        // The shift floors toward negative infinity, so mqx -1 lands in chunk -1, not 0. Chunk x
        // fills the high 32 bits and chunk z the low 32; the mask stops a negative z from
        // overwriting x. Example: mqx 35, mqz -5 gives chunk (2, -1) and key 0x2_FFFFFFFF.
        long chunk = ((long) (mqx >> 4) << 32) ^ ((mqz >> 4) & 0xFFFFFFFFL);
        // mix before keying
        chunkReads.computeIfAbsent(mix(chunk), k -> new LongAdder()).increment();
        totalReads.increment();

        // Low two bits clear means a multiple of 4, which holds for negatives too (-4 & 3 == 0).
        if ((mqx & 3) == 0 && (mqz & 3) == 0) {
            cornerReads.increment();
        } else if ((offCorner.next() & 0xF) == 0) { // 1 in 16 sampled
            offCornerCallers.computeIfAbsent(callerSite(), k -> new LongAdder()).increment();
        }
        maybeDump();
    }

    /** Up to three calling frames of this mod outside the terrain code, innermost first. */
    private static String callerSite() {
        // Keys are short class name, method and line, joined innermost first, so the same call
        // path always counts under one key.
        return StackWalker.getInstance().walk(frames -> frames
                .filter(f -> f.getClassName().startsWith("dev.pritavan")
                        && !f.getClassName().startsWith("dev.pritavan.core.terrain")
                        && !f.getClassName().startsWith("dev.pritavan.worldgen.StreamsWorldgen")
                        && !terrainMethodNames.contains(f.getMethodName())
                        && !f.getClassName().endsWith("$PrioritizedTask"))
                .limit(3)
                .map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + "." + f.getMethodName()
                        + ":" + f.getLineNumber())
                .collect(Collectors.joining(" <- ")));
    }

    /** Counts off-corner reads; every call to {@link #next} counts one. */
    private static final class OffCounter {
        private final AtomicLong count = new AtomicLong();

        long next() {
            return count.getAndIncrement();
        }

        long current() {
            return count.get();
        }
    }

    /**
     * Xor-shift and multiplying by an odd constant are each invertible on 64 bits, so distinct
     * chunk keys never merge after mixing.
     */
    private static long mix(long x) {
        x = (x ^ (x >>> 33)) * 0xff51afd7ed558ccdL;
        x = (x ^ (x >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return x ^ (x >>> 33);
    }

    private static void maybeDump() {
        long last = lastDumpNanos.get();
        long now = System.nanoTime();
        // When several threads cross the interval at once, only the one whose compareAndSet wins
        // dumps; the rest skip. The subtraction stays correct across nanoTime wraparound.
        if (now - last >= dumpIntervalNanos && lastDumpNanos.compareAndSet(last, now)) dump("so far");
    }

    public static void dump(String label) {
        // An empty map would divide by zero chunks in the per-chunk average.
        if (!ON || chunkReads.isEmpty()) return;

        // buckets: distinct chunks by how many times each was read
        int[] bounds = {1, 2, 4, 8, 16, 32, 64, 128, 256};
        long[] chunksIn = new long[bounds.length + 1];
        long[] readsIn = new long[bounds.length + 1];
        long chunks = 0;
        for (LongAdder a : chunkReads.values()) {
            long n = a.sum();
            chunks++;
            // Bucket b holds counts from bounds[b-1] up to bounds[b]-1; a chunk read 5 times stops
            // at b = 3, labelled "4-7", and 256 or more lands in the last bucket, "256+".
            int b = 0;
            while (b < bounds.length && n >= bounds[b]) b++;
            chunksIn[b]++;
            readsIn[b] += n;
        }
        long reads = totalReads.sum();

        StringBuilder sb = new StringBuilder();
        // Starts at 1 because bucket 0 would hold chunks with no reads.
        for (int b = 1; b <= bounds.length; b++) {
            if (chunksIn[b] == 0) continue;
            String range = (b == bounds.length) ? (bounds[b - 1] + "+") : (bounds[b - 1] + "-" + (bounds[b] - 1));
            sb.append(" | ").append(range).append(": ").append(chunksIn[b]).append(" chunks, ")
              .append(readsIn[b]).append(" reads (")
              .append(Math.round(100.0 * readsIn[b] / reads)).append("%)");
        }

        // share of reads in chunks read at least N times
        StringBuilder cum = new StringBuilder();
        for (int threshold : new int[] {4, 8, 16, 32}) {
            long rs = 0;
            for (LongAdder a : chunkReads.values()) {
                long n = a.sum();
                if (n >= threshold) rs += n;
            }
            cum.append(" >=").append(threshold).append(": ").append(Math.round(100.0 * rs / reads)).append('%');
        }

        Constants.LOG.info("[SR-LOCALITY] {} -- {} real reads over {} chunks ({} per chunk){}",
                label, reads, chunks, String.format(Locale.ROOT, "%.1f", (double) reads / chunks), sb);
        Constants.LOG.info("[SR-LOCALITY] share of reads in chunks with at least N reads --{}", cum);

        long onCorner = cornerReads.sum();
        long offC = offCorner.current();
        Constants.LOG.info("[SR-LOCALITY] cell corners: {} reads on a corner, {} off ({}%); off-corner callers, 1 in 16 sampled:",
                onCorner, offC, Math.round(100.0 * offC / Math.max(1, onCorner + offC)));
        offCornerCallers.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                .limit(25)
                .forEach(e -> Constants.LOG.info("[SR-LOCALITY]   {} x16  {}", e.getValue().sum(), e.getKey()));

    }
}
