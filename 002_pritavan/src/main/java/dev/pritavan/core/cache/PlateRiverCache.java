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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Concurrent plate-keyed river-network cache.
 *
 * <h3>Thread safety</h3>
 * Single-flight: for a missing plate exactly one thread builds it, the rest wait on the same future.
 *
 * <h3>Memory LRU</h3>
 * On each completed build the plate's measured byte size is recorded and least-recently-touched plates are evicted
 * down to a resident-count cap ({@link #maxResidentPlates}) and, in disk-backed mode, a byte budget
 * ({@link #diskBackedBudgetBytes}). {@link #touch} refreshes a plate on read.
 */
public final class PlateRiverCache {

	/** Max resident plate networks before LRU eviction. */
	private static final int maxResidentPlates = 128;

	/** Disk-backed byte budget, from {@code -Dstreamsreflowing.platecachemb} (megabytes, default 64). */
	private static final long diskBackedBudgetBytes = Long.getLong("pritavan.platecachemb", 64L) * 1024L * 1024L;

	/** Idle floor for the sweep: while only the byte budget is exceeded, plates touched within the last minute are kept. */
	private static final long evictIdleNanos = 60_000_000_000L;

	/** How often the sweep may re-run from the touch (hit) path. */
	private static final long trimIntervalNanos = 5_000_000_000L;

	/** Every live cache instance, for the process-wide waiter release; weak so dropped caches fall out on their own. */
	private static final Set<PlateRiverCache> instances = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

	/** Shutdown gate: once set, {@link #whenReady} returns completed futures. Sticky until {@link #reopen}. */
	private static volatile boolean waitersReleased;

	/** Diagnostic toggle ({@code -Dstreamsreflowing.caldiag}): logs every plate build start with its calling site. */
	private static final boolean calDiag = Boolean.getBoolean("pritavan.caldiag");

	/** Builds by plate key, in flight or completed. */
	private final ConcurrentHashMap<PlateKey, CompletableFuture<RiverNetwork>> builds = new ConcurrentHashMap<>();

	/** Per resident plate: {byte size, last-touched nanos}. */
	private final ConcurrentHashMap<PlateKey, long[]> usage = new ConcurrentHashMap<>();

	/** Sum of the measured byte size of all resident plate networks. */
	private final AtomicLong residentByteCount = new AtomicLong();

	/** Only the thread that wins the try-lock sweeps; losers skip. */
	private final ReentrantLock evictionLock = new ReentrantLock();

	/** Last sweep time ({@link System#nanoTime}); the touch path re-sweeps at most once per {@link #trimIntervalNanos}. */
	private volatile long lastSweepNanos;

	/** When set, the byte budget applies in addition to the resident-count cap. */
	private volatile boolean diskBacked;

	/** {@link #whenReady} waiters for plates whose build has not started yet. */
	private final ConcurrentHashMap<PlateKey, CompletableFuture<Void>> pendingWaiters = new ConcurrentHashMap<>();

	/** How long a non-worker caller with a fallback waits on another thread's build before building locally. */
	private static final long waitTimeoutNanos = 5L * 60L * 1_000_000_000L;

	/**
	 * Registered in a weak set so that releaseAllWaiters reaches every live cache.
	 */
	public PlateRiverCache() { instances.add(this); }

	/** The disk-backed byte budget, resolved at class init. */
	public static long diskBackedBudgetBytes() {
		// With the default of 64 this is 67,108,864 bytes.
		return diskBackedBudgetBytes;
	}

	/**
	 * On server stop, completes every pending {@link #whenReady} waiter so waiting threads return, and makes later
	 * {@link #whenReady} calls return immediately. Sticky until {@link #reopen}.
	 */
	public static void releaseAllWaiters() {
		waitersReleased = true;
		// A set backed by a synchronized map must be iterated while holding its lock.
		synchronized (instances) {
			for (PlateRiverCache cache : instances) {
				for (Map.Entry<PlateKey, CompletableFuture<Void>> e : cache.pendingWaiters.entrySet()) e.getValue().complete(null);

				cache.pendingWaiters.clear();
			}
		}
	}

	/** Re-arms {@link #whenReady} after {@link #releaseAllWaiters}. */
	public static void reopen() {
		waitersReleased = false;
	}

	/**
	 * Flips the disk-backed toggle.
	 *
	 * @param backed true = byte budget plus count cap, false = count cap only
	 */
	public void setDiskBacked(boolean backed) {
		this.diskBacked = backed;
	}

	/**
	 * Returns the plate's network. The first caller for a key runs {@code build} on its own thread; everyone else waits
	 * on that build (see {@link #awaitBuild}), and may use {@code fallbackBuild} if the wait times out or is interrupted.
	 */
	public RiverNetwork get(PlateKey key, Supplier<RiverNetwork> build, Supplier<RiverNetwork> fallbackBuild) {
		// The fast path avoids allocating a future when a build is already mapped.
		CompletableFuture<RiverNetwork> existing = builds.get(key);

		if (existing != null) { // Follower path: wait for the existing build.
			RiverNetwork n = awaitBuild(key, existing, fallbackBuild);
			touch(key);
			return n;
		}

		CompletableFuture<RiverNetwork> mine = new CompletableFuture<>();
		// putIfAbsent decides the single builder. Only the thread whose future was inserted
		// reaches build.get().
		CompletableFuture<RiverNetwork> prior = builds.putIfAbsent(key, mine);

		if (prior != null) { // lost the race — someone else started this key; follow it.
			RiverNetwork n = awaitBuild(key, prior, fallbackBuild);
			touch(key);
			return n;
		}

		if (calDiag) {
			// Off the worker pool, collapse the stack to the first non-JDK, non-self, non-Thread frames to show the calling site.
			String thread = Thread.currentThread().getName();
			StringBuilder site = new StringBuilder();

			if (!thread.startsWith("pritavan-")) {
				int shown = 0;

				for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
					String cls = frame.getClassName();
					if (cls.startsWith("java.") || cls.startsWith("jdk.")) continue;
					if (cls.endsWith("PlateRiverCache") || cls.endsWith("Thread")) continue;
					site.append(shown == 0 ? " via " : " < ").append(cls.substring(cls.lastIndexOf('.') + 1)).append('.').append(frame.getMethodName());
					if (++shown == 8) break;
				}
			}

			Constants.LOG.info("[SR-BUILDSTART] plate ({},{}) on {}{}", key.cx(), key.cz(), thread, site);
		}
		RiverNetwork n;

		try {
			n = build.get(); // This thread is the single builder.
		} catch (Throwable t) {
			// The conditional remove drops the entry only if it still maps to this thread's
			// future. Rethrowing a Throwable compiles here because Supplier.get declares no
			// checked exceptions.
			builds.remove(key, mine); // failed build — drop the entry, fail the future so followers unblock, then rethrow.
			mine.completeExceptionally(t);
			// release parked whenReady waiters on failure too
			CompletableFuture<Void> parked = pendingWaiters.remove(key);
			if (parked != null) parked.complete(null);
			throw t;
		}
		// The future is completed before usage is recorded. A follower touching in between finds
		// no stamp and skips the refresh.
		mine.complete(n);
		// built — release any whenReady waiters
		CompletableFuture<Void> parked = pendingWaiters.remove(key);
		if (parked != null) parked.complete(null);
		long weight = n.approxBytes(); // weigh, stamp recency, account the bytes, then evict (never the plate just built)
		if (builds.get(key) == mine) { // skip accounting if the entry was cleared while building
			usage.put(key, new long[]{ weight, System.nanoTime() });
			residentByteCount.addAndGet(weight);
		}
		// The key is passed so the plate just built is exempt from this sweep.
		evictOverBudget(key);
		return n;
	}

	/**
	 * Stamps {@code key} as just used (LRU recency). In disk-backed mode, also re-runs the sweep when over the byte
	 * budget and the last sweep is older than {@link #trimIntervalNanos}.
	 */
	private void touch(PlateKey key) {
		long[] stamp = usage.get(key);

		if (stamp == null) return; // not resident — nothing to refresh
		long now = System.nanoTime();
		stamp[1] = now;

		// A sweep on the read path is rate-limited to once per trimIntervalNanos and runs only in
		// disk-backed mode.
		if (diskBacked && residentByteCount.get() > diskBackedBudgetBytes && now - lastSweepNanos > trimIntervalNanos) {
			evictOverBudget(null);
		}
	}

	/**
	 * Evicts least-recently-touched plates while over the count cap or (disk-backed) the byte budget. While only the
	 * byte budget is exceeded, the sweep stops at the first plate touched within {@link #evictIdleNanos}.
	 *
	 * @param justBuilt the plate just added, exempt from eviction (may be null)
	 */
	private void evictOverBudget(PlateKey justBuilt) {
		// A losing thread does no sweep, so the cache can stay over budget until the next one.
		if (!evictionLock.tryLock()) return; // another thread is sweeping
		try {
			long now = System.nanoTime();
			lastSweepNanos = now;
			long byteLimit = diskBacked ? diskBackedBudgetBytes : Long.MAX_VALUE;
			// The count uses builds.size(), which includes in-flight builds. Only completed plates
			// have usage entries and can be evicted.
			if (residentByteCount.get() <= byteLimit && builds.size() <= maxResidentPlates) return; // already fine

			List<Map.Entry<PlateKey, long[]>> order = new ArrayList<>(usage.entrySet());
			// The sort runs on a snapshot, so plates added afterwards are not considered in this
			// pass.
			Map<PlateKey, Long> touchedAt = new HashMap<>();
			for (Map.Entry<PlateKey, long[]> e : order) touchedAt.put(e.getKey(), e.getValue()[1]);
			order.sort(Comparator.comparingLong(e -> touchedAt.get(e.getKey()))); // oldest-touched first

			for (Map.Entry<PlateKey, long[]> e : order) {
				boolean overCount = builds.size() > maxResidentPlates;
				boolean overBytes = residentByteCount.get() > byteLimit;
				if (!overBytes && !overCount) return; // back under budget — stop
				PlateKey entryKey = e.getKey();

				if (entryKey.equals(justBuilt)) continue;

				// Over the byte budget only: recently touched plates are kept, and all later ones are newer still.
				if (!overCount && now - e.getValue()[1] < evictIdleNanos) return;
				// The count cap is exceeded, or the byte budget is exceeded and this plate has
				// been idle for at least evictIdleNanos.
				evictEntry(entryKey, e.getValue());
			}
		} finally {
			evictionLock.unlock();
		}
	}

	/** Evicts one key if its build has completed and is still the one mapped, accounting its bytes. */
	private void evictEntry(PlateKey key, long[] stamp) {
		CompletableFuture<RiverNetwork> fut = builds.get(key);
		// An in-flight build is skipped, and its usage entry, if any, stays in place.
		if (fut == null || !fut.isDone()) return;
		// The conditional removes leave a future or stamp that was replaced concurrently
		// untouched. long[] equality is identity, so a newer stamp array survives.
		if (builds.remove(key, fut)) {
			usage.remove(key, stamp);
			residentByteCount.addAndGet(-stamp[0]);
		}
	}

	/**
	 * Waits for another thread's build. Callers off the worker pool (or during an urgent build) promote the plate in
	 * the build queue. Workers, and callers without a fallback, wait indefinitely; others wait up to
	 * {@link #waitTimeoutNanos} and then, or on interrupt, run {@code fallbackBuild} themselves.
	 */
	private static RiverNetwork awaitBuild(PlateKey key, CompletableFuture<RiverNetwork> future, Supplier<RiverNetwork> fallbackBuild) {
		// An already finished future is joined without promotion. A failed build surfaces as a
		// CompletionException.
		if (future.isDone()) return future.join();
		// Worker threads are recognised only by their name prefix.
		boolean onWorker = Thread.currentThread().getName().startsWith("pritavan-");
		// Whenever this returns true, it is undone in the finally block.
		boolean notedUrgent = LowResGrid.noteUrgentWaiter();
		if (!onWorker || LowResGrid.isUrgentBuild()) {
			// cx fills the high 32 bits and cz the low 32. For example, cx=1, cz=-1 gives
			// 0x1_FFFFFFFF.
			BuildGate.promote(((long) key.cx() << 32) ^ (key.cz() & 0xffffffffL));
		}
		try {
			// Workers, and callers with no fallback, block until the build completes.
			if (onWorker || fallbackBuild == null) return future.join();
			try {
				// The wait limit is 300,000,000,000 ns, which is five minutes.
				return future.get(waitTimeoutNanos, TimeUnit.NANOSECONDS);
			} catch (TimeoutException e) {
				return fallbackBuild.get();
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the caller can still see it after the fallback
				// runs.
				Thread.currentThread().interrupt();
				return fallbackBuild.get();
			} catch (ExecutionException e) {
				// Unwrapped into the same exception type that join would throw on the worker path.
				throw new CompletionException(e.getCause());
			}
		} finally {
			if (notedUrgent) LowResGrid.urgentWaiterDone();
		}
	}

	/** True while the key has a build entry (in flight or completed). */
	public boolean contains(PlateKey key) {
		return builds.containsKey(key);
	}

	/** True if a build exists AND has completed normally. */
	public boolean isReady(PlateKey key) {
		CompletableFuture<RiverNetwork> future = builds.get(key);
		// A cancelled or failed build is not ready even though it counts as done.
		return future != null && future.isDone() && !future.isCompletedExceptionally() && !future.isCancelled();
	}

	/** Walks every currently resident plate network (non-blocking; in-flight and failed plates are skipped). */
	public void forEachResident(Consumer<RiverNetwork> sink) {
		for (CompletableFuture<RiverNetwork> f : builds.values()) {
			if (!f.isDone() || f.isCompletedExceptionally()) continue;
			// getNow never blocks, because only completed futures reach this point.
			RiverNetwork n = f.getNow(null);
			if (n != null) sink.accept(n);
		}
	}

	/**
	 * Returns a future that completes when the given plate's build finishes (normally or not). Non-blocking and starts
	 * no build:
	 *
	 * <ul>
	 * <li><b>Build exists:</b> returns the build future mapped to {@code null}.
	 * <li><b>No build yet:</b> registers a waiter completed by the next {@link #get} build of this key, and re-checks
	 * for a build that completed in between.
	 * </ul>
	 */
	public CompletableFuture<Void> whenReady(PlateKey key) {
		if (waitersReleased) return CompletableFuture.completedFuture(null); // shutting down (see releaseAllWaiters)
		CompletableFuture<RiverNetwork> build = builds.get(key);
		// handle maps both outcomes to null, so a failed build also completes the returned future
		// normally.
		if (build != null) return build.handle((n, t) -> null);
		// computeIfAbsent makes every caller for this key share one waiter.
		CompletableFuture<Void> waiter = pendingWaiters.computeIfAbsent(key, k -> new CompletableFuture<>());
		// A build that finished between the check above and the waiter insert would never complete the waiter.
		build = builds.get(key);
		// Only a finished build is handled here. An in-flight one completes the waiter itself when
		// its builder finishes.
		if (build != null && build.isDone()) {
			pendingWaiters.remove(key);
			waiter.complete(null);
		}
		return waiter;
	}

	/** Marks a key as recently wanted (LRU touch). */
	public void markWanted(PlateKey key) {
		touch(key);
	}

	/**
	 * The count includes in-flight builds.
	 */
	public int size() {
		return builds.size();
	}

	/** Drops every cached plate network. */
	public void clear() {
		// Pending whenReady waiters are not released here.
		builds.clear();
		usage.clear();
		residentByteCount.set(0L);
	}

	/** Approximate resident memory across all cached plate networks. */
	public long residentBytes() {
		return residentByteCount.get();
	}
}
