package dev.pritavan;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stall diagnosis instrument: what are the client and server threads doing while
 * everything stalls.
 *
 * <p>Each side reports a heartbeat ({@link #beatClient()}, {@link #beatServer()}). A daemon
 * watcher thread samples the beating thread every {@value SAMPLE_MS} ms, records the gaps
 * between beats and histograms of the top stack frame and of the first frame in our own
 * package. When a side has been quiet for longer than its stall threshold, the stack of its
 * thread is dumped, repeated at most every {@value REDUMP_NS} ns while the stall lasts, and
 * the total length is logged once the beat resumes.
 *
 * <p>Every {@value WINDOW_NS} ns the window aggregates are printed per side: ticks,
 * gapP50/gapMax, slow (&gt; 55ms) gaps, our methods and top stack frames, followed by
 * GC time and heap use. Enabled with {@code -Dstreamsreflowing.stalltrace}.
 */
public final class StallWatch {
	/**
	 * Presence alone enables it: any value, including an empty one, turns tracing on. The flag is
	 * read once, at class initialisation.
	 */
	public static final boolean ENABLED = System.getProperty("pritavan.stalltrace") != null;

	private static final long SAMPLE_MS = 20;
	private static final long CLIENT_STALL_NS = 150_000_000L; // client quiet longer than this → stall
	private static final long SERVER_STALL_NS = 100_000_000L; // server quiet longer than this → stall
	private static final long REDUMP_NS = 500_000_000L;
	private static final long WINDOW_NS = 10_000_000_000L;
	private static final int MAX_FRAMES = 30;

	private StallWatch() {
	}

	private static final class Side {
		final String name;
		final long stallNs;
		volatile Thread thread;
		volatile long beat; // nanoTime of last tick boundary
		long stallStart;    // beat value at stall start (0 = no stall)
		long lastDump;

		// Window aggregates (updated only by the watcher thread).
		long prevBeat;
		final Map<String, Integer> oursHist = new HashMap<>();
		final Map<String, Integer> topHist = new HashMap<>();
		/**
		 * Gaps are recorded at most once per sample. A 10 s window at 20 ms per sample gives about
		 * 500 samples, so 1024 slots hold a full window. Any gaps beyond that are dropped, not
		 * wrapped.
		 */
		long[] gaps = new long[1024];
		int gapCount;
		int slowTicks;

		Side(String name, long stallNs) {
			this.name = name;
			this.stallNs = stallNs;
		}
	}

	private static final Side CLIENT = new Side("CLIENT", CLIENT_STALL_NS);
	private static final Side SERVER = new Side("SERVER", SERVER_STALL_NS);

	private static volatile boolean started;

	/** Client heartbeat: records the calling thread and the current time. */
	public static void beatClient() {
		CLIENT.thread = Thread.currentThread();
		CLIENT.beat = System.nanoTime();
		start();
	}

	/** Server heartbeat: records the calling thread and the current time. */
	public static void beatServer() {
		SERVER.thread = Thread.currentThread();
		SERVER.beat = System.nanoTime();
		start();
	}

	private static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		Thread t = new Thread(StallWatch::run, "SR-StallWatch");
		t.setDaemon(true);
		// Maximum priority helps the watcher keep sampling while busy threads compete for the CPU.
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
		Constants.LOG.info("[SR-STALL] watch armed (sample {}ms, client stall {}ms, server stall {}ms)",
				SAMPLE_MS, CLIENT_STALL_NS / 1_000_000, SERVER_STALL_NS / 1_000_000);
	}

	private static void run() {
		long windowStart = System.nanoTime();
		long gcBase = gcMillis();
		while (true) {
			try {
				Thread.sleep(SAMPLE_MS);
			} catch (InterruptedException e) {
				// An interrupt ends the watcher for good, because started stays true and start()
				// never launches another.
				return;
			}
			long now = System.nanoTime();
			sample(CLIENT, now);
			sample(SERVER, now);
			if (now - windowStart >= WINDOW_NS) {
				long gcNow = gcMillis();
				report(CLIENT);
				report(SERVER);
				Runtime rt = Runtime.getRuntime();
				Constants.LOG.info("[SR-STALL] window {}s gc={}ms heap={}/{}MB",
						(now - windowStart) / 1_000_000_000L,
						gcNow - gcBase,
						(rt.totalMemory() - rt.freeMemory()) >> 20, rt.totalMemory() >> 20);
				gcBase = gcNow;
				windowStart = now;
			}
		}
	}

	private static void sample(Side side, long now) {
		// Both volatile fields are copied once so that every check and the stack dump in this
		// sample use the same snapshot.
		Thread t = side.thread;
		long beat = side.beat;
		if (t == null || beat == 0 || !t.isAlive()) {
			return;
		}
		// a new beat value means one tick or frame has elapsed
		if (beat != side.prevBeat) {
			// A prevBeat of 0 means no earlier beat, so the first beat only sets the baseline.
			// Beats that fall between two samples merge into one longer gap.
			if (side.prevBeat != 0 && side.gapCount < side.gaps.length) {
				long gap = beat - side.prevBeat;
				side.gaps[side.gapCount++] = gap;
				if (gap > 55_000_000L) {
					side.slowTicks++;
				}
			}
			side.prevBeat = beat;
		}
		long quiet = now - beat;
		StackTraceElement[] stack = t.getStackTrace();
		if (stack.length > 0) {
			String ours = null;
			for (StackTraceElement f : stack) {
				// This is the first frame from the top in our package, which is our nearest caller
				// of the current top frame.
				if (f.getClassName().startsWith("dev.pritavan")) {
					ours = shortName(f);
					break;
				}
			}
			if (ours != null) {
				side.oursHist.merge(ours, 1, Integer::sum);
			}
			side.topHist.merge(shortName(stack[0]), 1, Integer::sum);
		}
		if (quiet > side.stallNs) {
			if (side.stallStart == 0) {
				// The stall is anchored at the last beat before the silence. Example: last beat at
				// 1000 ms, resuming beat at 1400 ms, so "400ms total" is logged.
				side.stallStart = beat;
				side.lastDump = 0;
			}
			// Dumps are throttled to one per 500 ms, which is roughly every 25th sample while the
			// stall lasts.
			if (now - side.lastDump > REDUMP_NS) {
				side.lastDump = now;
				StringBuilder sb = new StringBuilder();
				sb.append("[SR-STALL] ").append(side.name).append(" stalled ").append(quiet / 1_000_000L)
						.append("ms; stack of ").append(t.getName()).append(':');
				int n = 0;
				for (StackTraceElement f : stack) {
					sb.append("\n[SR-STALL]   at ").append(f);
					// Only 30 frames are printed. A 45-frame stack ends with "... 15 more".
					if (++n >= MAX_FRAMES) {
						sb.append("\n[SR-STALL]   ... ").append(stack.length - n).append(" more");
						break;
					}
				}
				Constants.LOG.info(sb.toString());
			}
		} else if (side.stallStart != 0) {
			Constants.LOG.info("[SR-STALL] {} stall ended: {}ms total", side.name, (beat - side.stallStart) / 1_000_000L);
			side.stallStart = 0;
		}
	}

	private static void report(Side side) {
		if (side.gapCount == 0 && side.topHist.isEmpty()) {
			return;
		}
		long[] gaps = Arrays.copyOf(side.gaps, side.gapCount);
		Arrays.sort(gaps);
		// This takes the upper median: with 4 gaps it uses index 2. Values are truncated to whole
		// milliseconds.
		long p50 = gaps.length > 0 ? gaps[gaps.length / 2] / 1_000_000L : 0L;
		long max = gaps.length > 0 ? gaps[gaps.length - 1] / 1_000_000L : 0L;
		Constants.LOG.info("[SR-STALL] {} ticks={} gapP50={}ms gapMax={}ms slow(>55ms)={} | ours: {} | top: {}",
				side.name, side.gapCount, p50, max, side.slowTicks, topEntries(side.oursHist, 6), topEntries(side.topHist, 6));
		// prevBeat is kept, so the first gap of the next window still measures from the last beat
		// seen.
		side.oursHist.clear();
		side.topHist.clear();
		side.gapCount = 0;
		side.slowTicks = 0;
	}

	private static String topEntries(Map<String, Integer> hist, int limit) {
		return hist.entrySet().stream()
				.sorted((a, b) -> b.getValue() - a.getValue())
				.limit(limit)
				.map(e -> e.getKey() + "x" + e.getValue())
				.reduce((a, b) -> a + " " + b)
				.orElse("-");
	}

	private static String shortName(StackTraceElement f) {
		String cn = f.getClassName();
		int dot = cn.lastIndexOf('.');
		return (dot >= 0 ? cn.substring(dot + 1) : cn) + "." + f.getMethodName();
	}

	private static long gcMillis() {
		long total = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			long t = gc.getCollectionTime();
			// Collectors report -1 when the time is undefined; such values are skipped so they do
			// not lower the total.
			if (t > 0) {
				total += t;
			}
		}
		return total;
	}

}
