package dev.pritavan.client;

import dev.pritavan.core.math.Hashing;

import net.minecraft.world.level.Level;

/**
 * The waterfall particle budget. Each tick grants a shared allowance of particles, and each
 * column (keyed by position) must rest a number of ticks between claims.
 *
 * Rain and thunder shrink the allowance and stretch each column's rest. With the Minimal
 * particle setting nothing is granted at all.
 *
 * The allowance is counted against what callers report as actually spawned (see spend).
 */
public final class CascadeBudget {
	/** The full allowance per tick in clear weather. */
	private static final int PER_TICK = 48;
	/** Ticks between claims for one column in clear weather. */
	private static final int REST = 1;
	/**
	 * The share of the allowance left in the heaviest weather: full wetness cuts the allowance
	 * by (1 - FLOOR) and stretches the rest by the inverse of the same factor.
	 */
	private static final double FLOOR = 0.25;

	private static final int SLOTS = 1024;

	private static final long[] footKey = new long[SLOTS];
	private static final long[] footTick = new long[SLOTS];
	/**
	 * Long.MIN_VALUE never equals a game tick, so the first claim always refreshes the per-tick
	 * state.
	 */
	private static long tick = Long.MIN_VALUE;
	private static int allowance;
	private static int rest;
	private static int spent;
	private static boolean minimal;

	/** Turns the budget off: every claim succeeds and nothing is counted. */
	public static volatile boolean off;

	private CascadeBudget() {}

	/**
	 * Whether this column may emit now, and if so marks it as having claimed this tick.
	 * Position-keyed through a small hashed table, so collisions only ever grant extra claims.
	 */
	public static boolean claim(Level level, int x, int y, int z) {
		if (off) return true;
		long now = level.getGameTime();
		if (now != tick) {
			tick = now;
			spent = 0;
			float wet = wetness(level);
			// At full wetness the allowance is 48 * (1 - 0.75 * 1) = 12 and the rest is ceil(1 /
			// 0.25) = 4 ticks. The max keeps at least one particle per tick.
			allowance = Math.max(1, (int) (PER_TICK * (1.0 - (1.0 - FLOOR) * wet)));
			// Stretch every column's rest with the weather as well as shrinking the pool.
			rest = (int) Math.ceil(REST / (1.0 - (1.0 - FLOOR) * wet));
			// The reflective lookup runs once per tick, not once per claim.
			minimal = minimalParticles();
		}
		if (minimal) return false;
		// spent only rises through spend, so claims made before callers report can overshoot the
		// allowance within a tick.
		if (spent >= allowance) return false;
		// x takes bits 38-63, z bits 12-37 and y bits 0-11, so the fields never overlap before
		// mixing.
		long key = Hashing.mix(((long) (x & 0x3FFFFFF) << 38) ^ ((long) (z & 0x3FFFFFF) << 12) ^ (y & 0xFFF));
		// SLOTS is a power of two, so the mask gives an index in 0..1023.
		int slot = (int) key & (SLOTS - 1);
		// A different key in the slot is overwritten, so a collision evicts the other column's
		// rest.
		if (footKey[slot] == key && now - footTick[slot] < rest) return false;
		footKey[slot] = key;
		footTick[slot] = now;
		return true;
	}

	/** Counts particles actually spawned against this tick's allowance. */
	public static void spend(int particles) {
		if (!off) spent += particles;
	}

	/** 0 in clear weather, 1 in a full storm. */
	private static float wetness(Level level) {
		float wet = Math.max(level.getRainLevel(1.0f), level.getThunderLevel(1.0f));
		return wet < 0.0f ? 0.0f : (wet > 1.0f ? 1.0f : wet);
	}

	private static Class<?> mcClass;
	private static boolean mcLooked;

	/**
	 * Whether the client's particle option is Minimal or beyond. Reflective, so a changed Options
	 * API only turns this check off.
	 */
	private static boolean minimalParticles() {
		try {
			if (!mcLooked) {
				mcLooked = true;
				mcClass = Class.forName("net.minecraft.client.Minecraft");
			}
			if (mcClass == null) return false;
			Object mc = mcClass.getMethod("getInstance").invoke(null);
			Object options = mcClass.getField("options").get(mc);
			Object value = options.getClass().getMethod("particles").invoke(options);
			Object status = value.getClass().getMethod("get").invoke(value);
			// Ordinal 2 and above counts as Minimal.
			return status instanceof Enum<?> e && e.ordinal() >= 2;
		} catch (Throwable t) {
			// mcLooked stays true, so one failure turns this check off until restart.
			mcClass = null;
			return false;
		}
	}

}
