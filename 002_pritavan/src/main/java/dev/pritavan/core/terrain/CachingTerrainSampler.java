package dev.pritavan.core.terrain;

import dev.pritavan.core.diag.MemBytes;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Memoising decorator for a {@link TerrainSampler}.
 *
 * <p>Keyed on the packed (x,z) pair; {@link #height}, {@link #surfaceHeight}, {@link #groundHeight}
 * and {@link #groundHeightExact} each have their own cache. Eviction is FIFO at {@code capacity}
 * (one {@code ConcurrentLinkedQueue} of insertion keys per cache; {@code putIfAbsent} keeps a
 * single queue entry per key). Thread-safe.
 */
public final class CachingTerrainSampler implements TerrainSampler {

    private final TerrainSampler delegate;
    private final int capacity;
    /** A delegate return value that is returned but not cached. The default NaN compares equal to
     * nothing, so then every value is cached. Not applied to {@link #surfaceHeight}. */
    private final double skipValue;
    private final ConcurrentHashMap<Long, Double> heightCache = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> heightOrder = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<Long, Double> surfaceCache = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> surfaceOrder = new ConcurrentLinkedQueue<>();
    /** Queries answered from the cache, across all cached methods. A diagnostic only. */
    private final AtomicLong hitCount = new AtomicLong();
    /** Queries that fell through to the delegate and were cached. */
    private final AtomicLong missCount = new AtomicLong();
    /** Every live sampler, for {@link #memoryStats()}. */
    private static final Set<CachingTerrainSampler> live = Collections.newSetFromMap(
            Collections.synchronizedMap(new WeakHashMap<>()));

    /**
     * Capacity applies to each of the four caches separately, so up to four times capacity entries
     * can be held in total.
     */
    public CachingTerrainSampler(TerrainSampler delegate, int capacity) {
        this(delegate, capacity, Double.NaN);
    }

    public CachingTerrainSampler(TerrainSampler delegate, int capacity, double skipValue) {
        this.delegate = delegate;
        this.capacity = capacity;
        this.skipValue = skipValue;
        live.add(this);
    }

    /** Across live samplers: {samplers, cached entries, estimated bytes}. */
    public static long[] memoryStats() {
        long samplers = 0;
        long entries = 0;
        synchronized (live) {
            for (CachingTerrainSampler s : live) {
                samplers++;
                entries += s.heightCache.size() + s.surfaceCache.size() + s.groundCache.size() + s.groundExactCache.size();
            }
        }
        // Per entry: a map node, a boxed key, a boxed value and a queue node.
        long perEntry = MemBytes.object(20) + MemBytes.object(8) + MemBytes.object(8) + MemBytes.object(12);
        return new long[]{samplers, entries, entries * perEntry};
    }

    private final ConcurrentHashMap<Long, Double> groundCache = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> groundOrder = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<Long, Double> groundExactCache = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> groundExactOrder = new ConcurrentLinkedQueue<>();

    @Override
    public double height(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32 bits. The mask stops a negative z
        // from sign-extending over x, so every (x,z) pair gets its own key. For example, x=1, z=-1
        // gives 0x00000001_FFFFFFFF.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Double hit = heightCache.get(key);
        if (hit != null) {
            hitCount.incrementAndGet();
            return hit;
        }
        double h = delegate.height(x, z);
        // With the default NaN this test is always false, because NaN is never == anything. A
        // skipped value counts as neither a hit nor a miss, and it is fetched from the delegate
        // again on every call.
        if (h == skipValue) return h;
        // Two threads may both miss and both compute the value. Only the thread whose putIfAbsent
        // wins offers the key to the queue, and the loser returns the stored value.
        Double raced = heightCache.putIfAbsent(key, h);
        if (raced != null) {   // another thread won the insert; keep a single queue entry
            hitCount.incrementAndGet();
            return raced;
        }
        missCount.incrementAndGet();
        heightOrder.offer(key);
        // Eviction is first-in first-out: a hit never moves a key back in the order. The size
        // check and the poll are separate steps, so under contention the map can briefly hold more
        // than capacity. With a capacity of 0 or less, each new entry is evicted straight away.
        while (heightCache.size() > capacity) {
            Long evict = heightOrder.poll();
            if (evict == null) break;
            heightCache.remove(evict);
        }
        return h;
    }

    /** Cached like {@link #height}, but without the skip-value check. */
    @Override
    public double surfaceHeight(int x, int z) {
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Double hit = surfaceCache.get(key);
        if (hit != null) {
            hitCount.incrementAndGet();
            return hit;
        }
        double h = delegate.surfaceHeight(x, z);
        // Any return value is stored here, including one equal to skipValue.
        Double raced = surfaceCache.putIfAbsent(key, h);
        if (raced != null) {
            hitCount.incrementAndGet();
            return raced;
        }
        missCount.incrementAndGet();
        surfaceOrder.offer(key);
        while (surfaceCache.size() > capacity) {
            Long evict = surfaceOrder.poll();
            if (evict == null) break;
            surfaceCache.remove(evict);
        }
        return h;
    }

    /** Cached like {@link #height}. */
    @Override
    public double groundHeight(int x, int z) {
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Double hit = groundCache.get(key);
        if (hit != null) {
            hitCount.incrementAndGet();
            return hit;
        }
        double h = delegate.groundHeight(x, z);
        if (h == skipValue) return h;
        Double raced = groundCache.putIfAbsent(key, h);
        if (raced != null) {
            hitCount.incrementAndGet();
            return raced;
        }
        missCount.incrementAndGet();
        groundOrder.offer(key);
        while (groundCache.size() > capacity) {
            Long evict = groundOrder.poll();
            if (evict == null) break;
            groundCache.remove(evict);
        }
        return h;
    }

    /**
     * These methods always pass straight through to the delegate and are not cached.
     */
    @Override
    public boolean hasEstimate() { return delegate.hasEstimate(); }

    @Override
    public boolean useHybridGridFill() { return delegate.useHybridGridFill(); }

    @Override
    public double estimate(int x, int z) { return delegate.estimate(x, z); }

    @Override
    public boolean openAt(int x, int y, int z) { return delegate.openAt(x, y, z); }

    @Override
    public boolean outletBiomeOk(int x, int y, int z) { return delegate.outletBiomeOk(x, y, z); }

    /** Cached like {@link #height}. */
    @Override
    public double groundHeightExact(int x, int z) {
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Double hit = groundExactCache.get(key);
        if (hit != null) {
            hitCount.incrementAndGet();
            return hit;
        }
        double h = delegate.groundHeightExact(x, z);
        if (h == skipValue) return h;
        Double raced = groundExactCache.putIfAbsent(key, h);
        if (raced != null) {
            hitCount.incrementAndGet();
            return raced;
        }
        missCount.incrementAndGet();
        groundExactOrder.offer(key);
        while (groundExactCache.size() > capacity) {
            Long evict = groundExactOrder.poll();
            if (evict == null) break;
            groundExactCache.remove(evict);
        }
        return h;
    }

    @Override
    public boolean bakedCalibration() { return delegate.bakedCalibration(); }

    /** Queries served from the cache. */
    public long hits() { return hitCount.get(); }

    /** Queries that fell through to the delegate sampler. */
    public long misses() { return missCount.get(); }

    /** Hit share of all cached queries, 0-100. */
    public int hitPercent() {
        long hits = hitCount.get();
        long total = hits + missCount.get();
        // Integer division truncates the result. For example, 2 hits and 1 miss give 66.
        return total > 0 ? (int) (hits * 100 / total) : 0;
    }

}
