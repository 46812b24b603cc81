package dev.pritavan.core.cache;

import dev.pritavan.Constants;
import dev.pritavan.core.build.BuildGate;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.RiverNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * All plate data for a world: the routed {@link RiverNetwork}, on one
 * cache/evict/diagnostic surface.
 *
 * <p>Failed builds surface in the log instead of hanging their waiters, the budget is
 * byte-driven for a disk-backed cache (the entry cap is loose insurance), and resident
 * bytes are tracked so cache behaviour is measurable.
 */
public final class PlateRiverCache {

    /** Entry cap; eviction runs past it whether or not the cache is disk-backed. */
    private static final int maxEntries = 128;

    /**
     * The resident budget a disk-backed cache binds on, in bytes: 64 MiB by default,
     * configurable with {@code -Dstreamsreflowing.platecachemb}.
     */
    private static final long diskBudgetBytes =
        Long.getLong("pritavan.platecachemb", 64L) * 1024L * 1024L;

    /**
     * When only the byte budget is exceeded, a resident plate survives at least this
     * long untouched. Eviction is lazy: only building and touching run it.
     */
    private static final long idleEvictNanos = 60_000_000_000L;

    /**
     * At most one byte-budget sweep from a touch per this much time. Filling past the
     * budget between sweeps is acceptable; the debt stays owed for the next sweep.
     */
    private static final long diskEvictDelayNanos = 5_000_000_000L;

    /** Every live cache, so a world change can let go of the streams still waiting. */
    private static final Set<PlateRiverCache> instances = Collections.newSetFromMap(
        Collections.synchronizedMap(new WeakHashMap<>()));

    /** Set by {@link #releaseAllWaiters}, cleared by {@link #reopen}; while set,
     *  {@link #whenReady} completes at once. */
    private static volatile boolean released;

    /**
     * Opt-in ({@code -Dstreamsreflowing.caldiag}) log line for every plate build start,
     * naming the thread and, for threads outside the {@code pritavan-*} pools,
     * the calling frames.
     */
    private static final boolean diagnostics =
        Boolean.getBoolean("pritavan.caldiag");

    /**
     * Eviction: ConcurrentHashMap has no hook for it, so a stamp map rides beside. It
     * carries {@code [bytes, touchNanos]} (size read once at insert) and can briefly lag
     * the network map. {@link #residentBytes} is maintained on every insert/evict
     * (never re-walked), so reading it costs nothing.
     */
    private final ConcurrentHashMap<PlateKey, CompletableFuture<RiverNetwork>> networks =
        new ConcurrentHashMap<>();
    /**
     * Stamp arrays are updated in place by touch, never replaced, so evictEntry's remove(key,
     * stamp) matches by identity.
     */
    private final ConcurrentHashMap<PlateKey, long[]> stamps =
        new ConcurrentHashMap<>();
    private final AtomicLong residentByteCount =
        new AtomicLong();
    /** Failed build attempts per plate: the log speaks for the first two and goes
     *  quiet after. A success clears the count. */
    private final ConcurrentHashMap<PlateKey, Integer> failureCounts =
        new ConcurrentHashMap<>();
    /**
     * Taken with tryLock, so a thread that finds a sweep already running skips its own.
     */
    private final ReentrantLock evictionLock = new ReentrantLock();
    /** Nano-time of the last eviction sweep. Starts at 0 so an already-overfull cache
     *  sweeps on the first touch. */
    private volatile long lastSweepNanos;
    /** Whether the byte budget ({@link #diskBudgetBytes}) binds besides the entry cap.
     *  Volatile: the evicting worker reads it. */
    private volatile boolean diskBacked;

    /** Futures handed out by {@link #whenReady} for plates not yet in the cache,
     *  completed when a build of that key settles or on {@link #releaseAllWaiters}. */
    private final ConcurrentHashMap<PlateKey, CompletableFuture<Void>> waiters =
        new ConcurrentHashMap<>();

    public PlateRiverCache() {
        // The set holds caches weakly, so a cache nobody references drops out without being
        // removed here.
        instances.add(this);
    }

    /** The disk-backed resident budget ({@code -Dstreamsreflowing.platecachemb} MiB, default 64). */
    public static long diskBackedBudgetBytes() { return diskBudgetBytes; }

    /** Cancellation of the old world, for whoever is still waiting from it. */
    public static void releaseAllWaiters() {
        // Set before waking anyone, so whenReady calls made from here on return a completed future
        // instead of registering a new waiter.
        released = true;
        synchronized (instances) {
            for (PlateRiverCache cache : instances.toArray(new PlateRiverCache[0])) {
                for (var waiter : cache.waiters.entrySet()) {
                    waiter.getValue().complete(null);
                }
                cache.waiters.clear();
            }
        }
    }

    /** A fresh generation: stay. */
    public static void reopen() {
        released = false;
    }

    /** This cache's failed attempts at the plate since its last success. */
    public int failures(PlateKey key) {
        return failureCounts.getOrDefault(key, 0);
    }

    /** Threads outside the {@code pritavan-*} pools currently building a plate
     *  or waiting on another thread's build, across every cache. */
    private static final AtomicInteger foreignCount =
        new AtomicInteger();

    public static int foreignHeld() {
        return foreignCount.get();
    }

    /** Time between progress log lines while waiting on someone else's build. */
    private static final long waitSliceNanos = 30_000_000_000L;
    /** Last wait-log instant per plate. Entries persist. */
    private static final ConcurrentHashMap<PlateKey, Long> lastLogNanos =
        new ConcurrentHashMap<>();
    /** Longest wait on someone else's build before building with the fallback. */
    private static final long waitLimitNanos = 300_000_000_000L;

    /** One line about the wait: at most one progress line per plate per slice, and a
     *  warning, every time, when the wait gives up. */
    private static void logWait(PlateKey key, long start, boolean forever) {
        long now = System.nanoTime();
        Long last = lastLogNanos.get(key);
        if (!forever) {
            // The 2 s slack lets a call arriving slightly early still log. A last line at 30 s
            // lets a call at 58.5 s through, since the gap 28.5 s is at least 28 s.
            if (last != null && now - last < waitSliceNanos - 2_000_000_000L) return;
            // The put-if-absent or compare-and-replace lets only one of several threads waiting on
            // the same plate log in each slice.
            if (last == null ? lastLogNanos.putIfAbsent(key, now) != null
                             : !lastLogNanos.replace(key, last, now)) return;
        }
        long seconds = (now - start) / 1_000_000_000L;
        if (forever) {
            Constants.LOG.warn(
                "Streams Reflowing: the streams of region ({},{}) were still not planned after {} s; chunk generation is planning them itself.",
                key.cx(), key.cz(), seconds);
        } else {
            Constants.LOG.info(
                "Streams Reflowing: chunk generation is waiting for the streams of region ({},{}) to be planned ({} s so far).",
                key.cx(), key.cz(), seconds);
        }
    }

    /** A disk-backed cache binds on bytes as well as on the entry cap. */
    public void setDiskBacked(boolean backed) { this.diskBacked = backed; }

    /**
     * Return the plate's network, building it with {@code build} on a miss. At most one
     * thread builds a given key at a time; a thread waiting on someone else's build may
     * use {@code fallback} after a long wait or an interrupt. A failed build is logged,
     * removed so the next call retries, and rethrown.
     */
    public RiverNetwork get(PlateKey key, Supplier<RiverNetwork> build, Supplier<RiverNetwork> fallback) {
        CompletableFuture<RiverNetwork> future = networks.get(key);
        if (future != null) {
            RiverNetwork r = awaitNetwork(key, future, fallback);
            touch(key);
            return r;
        }
        CompletableFuture<RiverNetwork> mine = new CompletableFuture<>();
        // Whoever inserts first becomes the only builder for this key; everyone else waits on that
        // future.
        CompletableFuture<RiverNetwork> raced = networks.putIfAbsent(key, mine);
        if (raced != null) {            // a racer inserted first; share its work
            RiverNetwork r = awaitNetwork(key, raced, fallback);
            touch(key);
            return r;
        }
        if (diagnostics) {
            String thread = Thread.currentThread().getName();
            // The callers, not the mechanism: up to eight frames, class + method,
            // framework frames skipped.
            StringBuilder via = new StringBuilder();
            if (!thread.startsWith("pritavan-")) {
                int kept = 0;
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    String cls = frame.getClassName();
                    if (cls.startsWith("java.") || cls.startsWith("jdk.")
                        || cls.endsWith("PlateRiverCache") || cls.endsWith("Thread")) continue;
                    via.append(kept == 0 ? " via " : " < ")
                       .append(cls.substring(cls.lastIndexOf('.') + 1)).append('.')
                       .append(frame.getMethodName());
                    if (++kept == 8) break;
                }
            }
            Constants.LOG.info("[SR-BUILDSTART] plate ({},{}) on {}{}",
                key.cx(), key.cz(), thread, via);
        }
        // A foreign thread counts as held for as long as its own build runs.
        boolean foreign = !Thread.currentThread().getName().startsWith("pritavan-");
        if (foreign) foreignCount.incrementAndGet();
        RiverNetwork built;
        try {
            // Any Throwable, errors included, fails the build.
            built = build.get();
        } catch (Throwable t) {
            // The conditional remove drops only our own future, never a newer one under the same
            // key.
            networks.remove(key, mine);            // retry-next-time contract
            mine.completeExceptionally(t);          // RACERS must not hang on failure
            int attempts = failureCounts.merge(key, 1, Integer::sum);
            if (attempts <= 2) {
                Constants.LOG.warn(
                    "Streams Reflowing: preparing the streams of plate ({},{}) failed (attempt {}); land there generates without them until this is fixed.",
                    key.cx(), key.cz(), attempts, t);
            }
            // Waiters are woken on failure too, because whenReady promises completion whether the
            // build succeeds or not.
            CompletableFuture<Void> woken = waiters.remove(key);
            if (woken != null) woken.complete(null);
            throw t;
        } finally {
            if (foreign) foreignCount.decrementAndGet();
        }
        // Racers that found mine in the map are blocked on it, so they receive the result from
        // here.
        mine.complete(built);          // publish (map already holds mine)
        // Success clears the failure count.
        failureCounts.remove(key);
        CompletableFuture<Void> woken = waiters.remove(key);
        if (woken != null) woken.complete(null);
        // The size is read once. Until the stamp below is stored, touch finds no stamp and sweeps
        // do not see the entry.
        long bytes = built.approxBytes();
        // A clear while building dropped mine, so the plate is not stamped or counted.
        if (networks.get(key) == mine) {
            stamps.put(key, new long[]{ bytes, System.nanoTime() });
            residentByteCount.addAndGet(bytes);
        }
        // The just-built key is protected so it cannot be evicted before it is returned.
        evict(key);
        return built;
    }

    /** Refresh a resident plate's recency. */
    private void touch(PlateKey key) {
        long[] stamp = stamps.get(key);
        if (stamp == null) return;
        long now = System.nanoTime();
        stamp[1] = now;
        // Over the byte budget: sweep, rate-limited to one per window.
        if (diskBacked && residentByteCount.get() > diskBudgetBytes
            && now - lastSweepNanos > diskEvictDelayNanos) evict(null);
    }

    /**
     * Evict toward the binding budget: bytes for a disk-backed cache, and the entry cap.
     * Coldest first; when only bytes are over, plates touched within
     * {@link #idleEvictNanos} stay. One sweep at a time; {@code protect} is never evicted.
     */
    private void evict(PlateKey protect) {
        // Only one sweep runs at a time; another caller returns at once instead of waiting.
        if (!evictionLock.tryLock()) return;
        try {
            long now = System.nanoTime();
            // The sweep time is recorded even when nothing turns out to be over budget, which also
            // rate-limits touch.
            lastSweepNanos = now;
            // Without disk backing, the byte budget never binds and only maxEntries matters.
            long byteBudget = diskBacked ? diskBudgetBytes : Long.MAX_VALUE;
            if (residentByteCount.get() <= byteBudget && networks.size() <= maxEntries) return;
            List<Map.Entry<PlateKey, long[]>> cold = new ArrayList<>(stamps.entrySet());
            Map<PlateKey, Long> touched = new HashMap<>();
            for (var e : cold) touched.put(e.getKey(), e.getValue()[1]);
            cold.sort(Comparator.comparingLong(e -> touched.get(e.getKey())));
            for (var entry : cold) {
                boolean overEntries = networks.size() > maxEntries;
                boolean overBytes = residentByteCount.get() > byteBudget;
                if (!overEntries && !overBytes) break;
                // Never the just-built plate: we're about to hand it out.
                if (entry.getKey().equals(protect)) continue;
                // The list is sorted oldest first, so once one plate is inside the idle window,
                // the later ones are too. Stopping here spares recently touched plates.
                if (!overEntries && now - entry.getValue()[1] < idleEvictNanos) break;
                evictEntry(entry.getKey(), entry.getValue());
            }
        } finally {
            evictionLock.unlock();
        }
    }

    /** Evict one settled entry; its stamp goes only if it is still the same stamp. */
    private void evictEntry(PlateKey key, long[] stamp) {
        CompletableFuture<RiverNetwork> gone = networks.get(key);
        // An unsettled future here is a rebuild of the key after an earlier eviction, and it is
        // left alone.
        if (gone == null || !gone.isDone()) return;
        // Bytes are subtracted only by the thread whose remove succeeded, so each entry is
        // uncounted exactly once.
        if (networks.remove(key, gone)) {
            stamps.remove(key, stamp);
            residentByteCount.addAndGet(-stamp[0]);
        }
    }

    private static RiverNetwork awaitNetwork(PlateKey key, CompletableFuture<RiverNetwork> f,
                                             Supplier<RiverNetwork> fallback) {
        // On a failed build, join rethrows as a CompletionException.
        if (f.isDone()) return f.join();   // already settled
        // Whatever path follows, the outer finally releases this count only if this call took it.
        boolean counted = LowResGrid.noteUrgentWaiter();
        // Promote the awaited build for waiters outside the pools, and for urgent builds.
        if (!Thread.currentThread().getName().startsWith("pritavan-")
            || LowResGrid.isUrgentBuild()) {
            // The build key packs cx into the high 32 bits and cz into the low 32 bits: cx 1 and
            // cz -1 give 0x00000001FFFFFFFF.
            BuildGate.promote((long) key.cx() << 32 ^ (key.cz() & 0xFFFFFFFFL));
        }
        try {
        if (Thread.currentThread().getName().startsWith("pritavan-") || fallback == null) {
            // Pool threads, and callers without a fallback, wait without limit.
            return f.join();
        }
        // Counted for the whole wait, including the fallback build if the wait gives up.
        foreignCount.incrementAndGet();
        long startNanos = System.nanoTime();
        try {
            // Wait in slices, logging between them, until the limit; then build ourselves.
            while (true) {
                long left = startNanos + waitLimitNanos - System.nanoTime();
                if (left <= 0) { logWait(key, startNanos, true); break; }
                try {
                    // Each get waits at most one slice, so a progress line is logged about every
                    // 30 s until the 300 s limit.
                    return f.get(Math.min(left, waitSliceNanos), TimeUnit.NANOSECONDS);
                } catch (TimeoutException e) {
                    logWait(key, startNanos, false);
                }
            }
            // The fallback result is returned without being cached; the awaited build still owns
            // the key.
            return fallback.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, then the fallback is built instead of
            // waiting further.
            Thread.currentThread().interrupt();
            return fallback.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The cause is rewrapped as join would, so both waiting paths fail with a
            // CompletionException.
            throw new CompletionException(cause);
        } finally {
            foreignCount.decrementAndGet();
        }
        } finally {
            if (counted) LowResGrid.urgentWaiterDone();
        }
    }

    /**
     * Completes when {@code key}'s build is settled, success or not; at once after
     * {@link #releaseAllWaiters}. For a key not yet in the cache, the future completes
     * when a build of it settles.
     */
    public CompletableFuture<Void> whenReady(PlateKey key) {
        if (released) return CompletableFuture.completedFuture(null);
        CompletableFuture<RiverNetwork> f = networks.get(key);
        // Success and failure both complete the returned future with null.
        if (f != null) return f.handle((r, t) -> null);
        CompletableFuture<Void> woken = waiters.computeIfAbsent(key,
            k -> new CompletableFuture<>());
        // Built between the check and the registration? Then the build already ran
        // its wake-up and nobody else will, so wake here.
        f = networks.get(key);
        // Removing the waiter keeps it from being completed a second time by a later build of the
        // same key.
        if (f != null && f.isDone()) { waiters.remove(key); woken.complete(null); }
        return woken;
    }

    /**
     * Recency stamp for an already-resident key. Never builds (absent = no-op).
     */
    public void markWanted(PlateKey key) {
        touch(key);
    }

    public boolean contains(PlateKey key) {
        return networks.containsKey(key);
    }

    /** Built, not failed and not cancelled. */
    public boolean isReady(PlateKey key) {
        CompletableFuture<RiverNetwork> f = networks.get(key);
        // A failed build has already been removed from the map, so a future found here is usually
        // either pending or successful.
        return f != null && f.isDone() && !f.isCompletedExceptionally() && !f.isCancelled();
    }

    /** Every settled network. Never waits on an in-flight build. */
    public void forEachResident(Consumer<RiverNetwork> consumer) {
        for (CompletableFuture<RiverNetwork> f : networks.values())
            if (f.isDone() && !f.isCompletedExceptionally()) {
                RiverNetwork net = f.getNow(null);
                if (net != null) consumer.accept(net);
            }
    }

    public int size() {
        return networks.size();
    }

    /**
     * Drop every plate and its stamp, immediately.
     */
    public void clear() {
        // Waiters and failure counts are kept; only the plates, their stamps and the byte total
        // are dropped.
        networks.clear();
        stamps.clear();
        residentByteCount.set(0);
    }

    /** Bytes held by the resident entries, as stamped at insert. */
    public long residentBytes() { return residentByteCount.get(); }

}
