package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.core.math.Hashing;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Smooth tint for the stream biome.
 *
 * <p>The level's root {@link ColorResolver} is wrapped: for a position whose
 * biome is the stream, the water, grass or foliage colour is taken from the
 * nearest land biome of each of the four surrounding cells of an 8-block grid
 * and blended bilinearly. Other biomes pass through to the wrapped resolver.
 */
public final class StreamTint {
	private StreamTint() {}

	public static final ResourceKey<Biome> STREAM_BIOME =
			ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("pritavan", "stream"));

	/** Which tint a resolver wraps. */
	public enum Kind { WATER, GRASS, FOLIAGE }

	private static final int GRID = 8; // cell spacing in blocks

	private static final int MAX_RINGS = 6;
	// Number of rings the node search walks outward from a cell.
	private static final int COARSE_RINGS = 24;

	/** Size above which the cell cache is cleared. */
	private static final int MAX_ENTRIES = 32_768;

	private static final Object NO_LAND = new Object(); // sentinel: no land found around the cell

	/** Sentinel: the search met nodes whose chunks have not arrived yet. Such a cell is
	 *  not cached as resolved; its section is queued in RETRY and the cell is searched again. */
	private static final Object INCOMPLETE = new Object();

	/** Cell key -> land biome, {@link #NO_LAND} or {@link #INCOMPLETE}. */
	private static final ConcurrentHashMap<Long, Object> CACHE = new ConcurrentHashMap<>();
	/** Stream biome instance, looked up again when the level changes. */
	private static volatile Biome oursInstance;
	private static volatile Object oursLevel;

	private static long cellKey(int gx, int gz) {
		// Packs gx into the high 32 bits and gz into the low 32; the mask stops a negative gz from
		// sign-extending over gx. CACHE and NODES share this key, so both must keep using the same
		// function.
		return Hashing.mix(((long) gx << 32) ^ (gz & 0xffffffffL));
	}

	/** Drop all tint caches. */
	public static void clear() {
		CACHE.clear();
		NODES.clear();
		RETRY.clear();
		oursInstance = null;
		oursLevel = null;
	}

	/** Wrap a root tint resolver; {@code null} passes through. */
	public static ColorResolver wrap(ColorResolver delegate, Kind kind) {
		if (delegate == null) return null;
		return (biome, x, z) -> {
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			// Only the stream biome is smoothed; every other biome uses the wrapped resolver.
			if (level == null || biome != ourBiome(level))
				return delegate.m_130045_(biome, x, z);

			int xi = (int) Math.floor(x);
			int zi = (int) Math.floor(z);
			// Enclosing 8-block cell [gx*g, gx*g+g) x same in z.
			int gx = Math.floorDiv(xi, GRID);
			int gz = Math.floorDiv(zi, GRID);
			// The fraction is measured from the cell centre, so the four blended cells are
			// the ones whose centres surround the position and neighbouring cells meet smoothly.
			double fx = (x - (gx * GRID + GRID / 2.0)) / GRID;
			double fz = (z - (gz * GRID + GRID / 2.0)) / GRID;
			// With GRID 8 and x = 3.0: gx = 0, the centre is 4, fx = -0.125, so x0 = -1 and tx =
			// 0.875. The blend runs between centres -4 and 4, and 3 lies 7/8 of the way along.
			int x0 = fx < 0 ? gx - 1 : gx;
			int z0 = fz < 0 ? gz - 1 : gz;
			double tx = fx < 0 ? fx + 1 : fx;
			double tz = fz < 0 ? fz + 1 : fz;

			int c00 = cellColor(level, biome, kind, x0, z0, x, z);
			int c10 = cellColor(level, biome, kind, x0 + 1, z0, x, z);
			int c01 = cellColor(level, biome, kind, x0, z0 + 1, x, z);
			int c11 = cellColor(level, biome, kind, x0 + 1, z0 + 1, x, z);
			// Equal corners return the colour unchanged. lerp2 keeps only the low 24 bits and
			// leaves the top byte zero.
			if (c00 == c10 && c00 == c01 && c00 == c11) return c00;
			return lerp2(c00, c10, c01, c11, tx, tz);
		};
	}

	/** Debug: logs the 7x7 cell map around the player with one letter per cached
	 *  land biome, a legend with those biomes' colours, and the stream biome's own
	 *  registered water colour. */
	public static void debugMap() {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (level == null || player == null) return;
		int pgx = Math.floorDiv((int) Math.floor(player.m_20185_()), GRID);
		int pgz = Math.floorDiv((int) Math.floor(player.m_20189_()), GRID);
		Biome ours = ourBiome(level);
		Constants.LOG.info(
				"[SR-TINTCLIENT] around cell ({},{}) oursRegistered={} cache={} retryBacklog={}",
				pgx, pgz, ours != null, CACHE.size(), RETRY.size());
		StringBuilder samples = new StringBuilder();
		// '.' uncached, 'N' cached no-land, 'R' cached no-land that the node search would now
		// resolve, 'f' uncached but resolvable, 'i' incomplete (chunks missing); other letters
		// are cached land biomes.
		java.util.LinkedHashMap<Biome, Character> letters = new java.util.LinkedHashMap<>();
		for (int gz = pgz - 3; gz <= pgz + 3; gz++) {
			StringBuilder row = new StringBuilder();
			for (int gx = pgx - 3; gx <= pgx + 3; gx++) {
				long key = cellKey(gx, gz);
				Object hit = CACHE.get(key);
				char c;
				if (hit == null) {
					c = '.';
				} else if (hit == NO_LAND) {
					c = 'N';
				} else {
					Biome b = (Biome) hit;
					Character known = letters.get(b);
					if (known == null) {
						// Letters wrap after 26 biomes, so later biomes reuse earlier letters.
						known = (char) ('a' + (letters.size() % 26));
						letters.put(b, known);
					}
					c = known;
				}
				// Re-probe uncached and no-land cells to show what a new search would find.
				if (c == '.' || c == 'N') {
					int cx = gx * GRID + GRID / 2;
					int cz = gz * GRID + GRID / 2;
					// The heightmap value is one above the top block, so -1 samples the surface
					// itself.
					int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, cx, cz) - 1;
					// Only cells whose surface lies in the stream biome are re-probed.
					boolean cellIsOurs = level.m_204166_(new net.minecraft.core.BlockPos(cx, y, cz))
							.m_203334_() == ours;
					if (cellIsOurs) {
						boolean[] inc = {false};
						Biome found = nodeSpiral(gx, gz, inc);
						// A hit upgrades '.' to 'f' and 'N' to 'R'. A miss becomes 'i' only when
						// nodes were missing.
						c = found != null ? (c == 'N' ? 'R' : 'f') : (inc[0] ? 'i' : 'N');
						if (samples.length() < 700)
							samples.append(String.format(" (%d,%d %c y=%d found=%s inc=%b)", cx, cz, c, y,
							found == null ? "-" : found.toString().hashCode() % 1000, inc[0]));
					}
				}
				row.append(c);
			}
			Constants.LOG.info("[SR-TINTCLIENT]   {}", row);
		}
		net.minecraft.core.Registry<Biome> reg = level.m_9598_()
				.m_6632_(net.minecraft.core.registries.Registries.f_256952_).orElse(null);
		for (var e : letters.entrySet()) {
			String name = reg != null ? String.valueOf(reg.m_7981_(e.getKey())) : "?";
			Constants.LOG.info("[SR-TINTCLIENT] legend {} = {} water=#{} grass=#{}",
					e.getValue(), name, Integer.toHexString(e.getKey().m_47560_()),
					Integer.toHexString(e.getKey().m_47464_(0, 0)));
		}
		if (ours != null)
			Constants.LOG.info("[SR-TINTCLIENT] ours registered water=#{} (the fallback blue)",
					Integer.toHexString(ours.m_47560_()));
		Constants.LOG.info("[SR-TINTCLIENT] other: N=cached-noland(FALLBACK BLUE) R=stale-noland-would-fix f=uncached-would-find i=incomplete(unloaded) .=dry/never-queried; samples:{}",
				samples);
	}

	private static int cellColor(ClientLevel level, Biome self, Kind kind, int gx, int gz, double x, double z) {
		// Center of grid cell (gx,gz) is (gx*g + g/2, gz*g + g/2).
		int cx = gx * GRID + GRID / 2;
		int cz = gz * GRID + GRID / 2;
		Biome land = landBiomeAt(level, cx, cz);
		// Without land, the stream biome's own colour is used, so isolated cells show its
		// registered tint.
		Biome src = land != null ? land : self; // no nearby land: degrade to the biome's own tint
		return switch (kind) {
			case WATER -> src.m_47560_();
			// Grass is sampled at the real position, not at the cell centre.
			case GRASS -> src.m_47464_(x, z);
			case FOLIAGE -> src.m_47542_();
		};
	}

	private static int lerp2(int c00, int c10, int c01, int c11, double tx, double tz) {
		int r = lerpChannel(c00, 16, c10, c01, c11, tx, tz);
		int g = lerpChannel(c00, 8, c10, c01, c11, tx, tz);
		int b = lerpChannel(c00, 0, c10, c01, c11, tx, tz);
		// With tx and tz in [0,1], each channel stays a weighted average within 0..255. The clamp
		// in lerpChannel only guards the rounding.
		return (r << 16) | (g << 8) | b;
	}

	private static int lerpChannel(int c00, int shift, int c10, int c01, int c11, double tx, double tz) {
		double a = (c00 >> shift & 0xff) * (1 - tx) + (c10 >> shift & 0xff) * tx;
		double b = (c01 >> shift & 0xff) * (1 - tx) + (c11 >> shift & 0xff) * tx;
		int v = (int) Math.round(a * (1 - tz) + b * tz);
		return v < 0 ? 0 : Math.min(v, 255);
	}

	private static Biome ourBiome(ClientLevel level) {
		// The lookup is cached per level object. When the registry lacks the stream key, this is
		// null, and every biome then goes to the wrapped resolver.
		if (oursLevel != level) {
			oursInstance = level.m_9598_()
					.m_6632_(Registries.f_256952_)
					.flatMap(reg -> reg.m_123009_(STREAM_BIOME))
					.orElse(null);
			oursLevel = level;
		}
		return oursInstance;
	}

	/* ================== Node path: biome grid from chunk delivery ================== */

	/** Cell key -> surface biome sampled at the cell centre of each arrived chunk. */
	private static final ConcurrentHashMap<Long, Biome> NODES = new ConcurrentHashMap<>();
	private static final int NODE_MAX_ENTRIES = 262_144;
	private static volatile Object nodesLevel;

	/** Records the surface biome at the four cell centres of a newly arrived chunk;
	 *  a level change drops all caches. */
	public static void onChunkArrived(LevelChunk chunk) {
		Object lvl = chunk.m_62953_();
		// A new level object drops nodes, cells and the retry backlog together, so no key from the
		// old level survives.
		if (nodesLevel != lvl) {
			nodesLevel = lvl;
			NODES.clear();
			CACHE.clear();
			RETRY.clear();
		}
		// The whole map is dropped at once. Cells then read as missing and turn INCOMPLETE until
		// their chunks arrive again.
		if (NODES.size() > NODE_MAX_ENTRIES) NODES.clear();
		int minX = chunk.m_7697_().m_45604_(); // ChunkPos#getMinBlockX
		int minZ = chunk.m_7697_().m_45605_(); // ChunkPos#getMinBlockZ
		// A 16-block chunk holds 2x2 cells.
		for (int nx = 0; nx < 2; nx++)
			for (int nz = 0; nz < 2; nz++) {
				// The centres sit at minX+4 and minX+12. For minX = -16 that gives -12 and -4,
				// which are cells -2 and -1. Biome lookups take quarter-block coordinates, hence
				// >> 2.
				int wx = minX + nx * GRID + GRID / 2;
				int wz = minZ + nz * GRID + GRID / 2;
				int y = chunk.m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
						wx & 15, wz & 15);
				Biome b = chunk.m_203495_(wx >> 2, y >> 2, wz >> 2).m_203334_();
				NODES.put(cellKey(Math.floorDiv(wx, GRID), Math.floorDiv(wz, GRID)), b);
			}
	}

	/** Land biome for the 8-grid cell containing {@code (x,z)}, or null when no land
	 *  was found. Results are cached; a search that met missing nodes is cached as
	 *  INCOMPLETE and its section is queued in RETRY. */
	private static Biome landBiomeAt(ClientLevel level, int x, int z) {
		int gx = Math.floorDiv(x, GRID);
		int gz = Math.floorDiv(z, GRID);
		long key = cellKey(gx, gz);
		Object hit = CACHE.get(key);
		if (hit != null) {
			if (hit == INCOMPLETE) {
				// Re-queue the section every time the cell is touched while incomplete.
				int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
				// Block coordinates >> 4 give the section holding the cell centre at surface
				// height.
				RETRY.add(net.minecraft.core.SectionPos.m_123209_(x >> 4, y >> 4, z >> 4));
				return null;
			}
			return hit == NO_LAND ? null : (Biome) hit;
		}
		// The entire cache is cleared, resolved cells included, when it passes MAX_ENTRIES.
		if (CACHE.size() > MAX_ENTRIES) CACHE.clear(); // crude bound; repopulates quickly

		boolean[] incomplete = {false};
		Biome found = nodeSpiral(gx, gz, incomplete);
		// A land result is cached as final even when nodes on inner rings were missing. Only a
		// search that found nothing is left undecided.
		if (found == null && incomplete[0]) {
			// Nodes missing: leave the cell undecided and queue its section for a rebuild.
			CACHE.put(key, INCOMPLETE);
			int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
			RETRY.add(net.minecraft.core.SectionPos.m_123209_(x >> 4, y >> 4, z >> 4));
		} else {
			CACHE.put(key, found == null ? NO_LAND : found);
		}
		return found;
	}

	/** Walks the rings 1..COARSE_RINGS around the cell and returns the first node
	 *  biome that is not the stream biome. Sets {@code incomplete} when a visited
	 *  node has not arrived yet (null in NODES). */
	private static Biome nodeSpiral(int gx, int gz, boolean[] incomplete) {
		// This reads the instance cached by ourBiome, which every caller runs first for the
		// current level.
		Biome ours = oursInstance;
		// The cell itself (ring 0) is never checked. Ring r costs 8r+4 lookups because corners are
		// visited twice, so all 24 rings cost at most 2496 lookups and reach 192 blocks out.
		for (int ring = 1; ring <= COARSE_RINGS; ring++) {
			// Only the ring's perimeter is visited.
			for (int i = -ring; i <= ring; i++) {
				long[] keys = {
					cellKey(gx + i, gz - ring), cellKey(gx + i, gz + ring),
					cellKey(gx - ring, gz + i), cellKey(gx + ring, gz + i),
				};
				for (long nk : keys) {
					Biome b = NODES.get(nk);
					// A missing node does not stop the search. Outer rings can still yield land.
					if (b == null) incomplete[0] = true;
					else if (b != ours) return b;
				}
			}
		}
		return null;
	}

	/* Packed section positions of incomplete cells, re-rendered periodically by clientTick. */
	private static final java.util.Set<Long> RETRY = ConcurrentHashMap.newKeySet();
	private static int retryTicks;

	/** Client tick: every RETRY_EVERY_TICKS ticks, lets incomplete cells be searched
	 *  again and re-renders up to RETRY_PER_TICK queued sections. */
	private static final int RETRY_PER_TICK = 64; // sections per pass
	private static final int RETRY_EVERY_TICKS = 40; // ~2 s between passes

	public static void clientTick() {
		// A pass runs on every 40th tick, and only when something is queued.
		if (++retryTicks % RETRY_EVERY_TICKS != 0 || RETRY.isEmpty()) return;
		Minecraft mc = Minecraft.m_91087_();
		// No level or renderer: drop the backlog.
		if (mc.f_91073_ == null || mc.f_91060_ == null) {
			RETRY.clear();
			return;
		}
		// Forget incomplete cells so the next lookup searches the node grid again.
		CACHE.values().removeIf(v -> v == INCOMPLETE);
		int budget = RETRY_PER_TICK;
		java.util.Iterator<Long> it = RETRY.iterator();
		// At most 64 sections are taken per pass. The rest wait for later passes, and cells
		// touched meanwhile queue their sections again.
		while (it.hasNext() && budget-- > 0) {
			long s = it.next();
			it.remove();
			int sx = net.minecraft.core.SectionPos.m_123213_(s);
			int sy = net.minecraft.core.SectionPos.m_123225_(s);
			int sz = net.minecraft.core.SectionPos.m_123230_(s);
			// Notify the level about the chunk, then mark the section for re-rendering.
			mc.f_91073_.m_171649_(new net.minecraft.world.level.ChunkPos(sx, sz));
			mc.f_91060_.m_109770_(sx, sy, sz);
		}
	}

}
