package dev.pritavan.client;

import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Client-side ambient water audio. Looping emitters are placed on nearby flowing water columns
 * (gentle and broken flow) and on clusters of falling water, with a shared roar when the
 * waterfalls around the player carry enough energy. Loudness follows how much water there is,
 * through a decibel law, and fades with distance.
 */
public final class StreamAudio {
    private StreamAudio() {
    }

    /**
     * G = 2 * HALF + 1, so the grid is centred on the player's column.
     */
    private static final int G = 81;
    private static final int HALF = 40;
    /** Broken = clearly turning: flow directions are unit vectors, so cos < 0.5 means more than 60 degrees apart. */
    private static final double BROKEN_COS = 0.5;
    private static final double EMITTER_SPACING = 13;
    private static final double LOCAL_R = 9;
    /** Column count around an emitter that corresponds to an amount of 1.0. */
    private static final double LOCAL_REF = 45;
    private static final int GENTLE_VOICES = 4;
    private static final int BROKEN_VOICES = 3;
    private static final double GENTLE_VOL = 0.10;
    private static final double GENTLE_MAX_VOL = 0.25;
    private static final double BROKEN_VOL = 0.35;
    private static final double BROKEN_MAX_VOL = 0.75;
    private static final double STREAM_PRESENCE = 0.5;
    private static final double GENTLE_HOLD = 4.0, GENTLE_GONE = 24.0;
    private static final double BROKEN_HOLD = 6.0, BROKEN_GONE = 32.0;
    /** Vertical difference that does not count toward the distance to an emitter. */
    private static final double V_SLACK = 10.0;

    /** Drops closer than this belong to the same waterfall cluster. */
    private static final double LINK_DIST = 6.0;

    private static final float SLEW = 0.04f;        // at most this much volume change per tick
    private static final float AUDIBLE = 0.008f;    // below this a voice counts as silent

    /**
     * Order must match the base indices below and the names in debugSummary: 4 gentle, 3 broken, 3
     * waterfall, then the roar.
     */
    private static final Identifier[] IDS = {
            rl("stream_gentle"), rl("stream_gentle"), rl("stream_gentle"), rl("stream_gentle"),
            rl("stream_small"), rl("stream_small"), rl("stream_small"),
            rl("waterfall_large_close"), rl("waterfall_large_close"), rl("waterfall_large_close"),
            rl("waterfall_roar_close")
    };
    /** slot base indices within IDS / VOICES / target / at */
    private static final int GENTLE_BASE_IDX = 0;
    private static final int BROKEN_BASE_IDX = GENTLE_VOICES;
    private static final int WF_BASE_IDX = BROKEN_BASE_IDX + BROKEN_VOICES;   // 7, 8, 9
    /**
     * The 3 here must equal WF_VOICES.
     */
    private static final int ROAR = WF_BASE_IDX + 3;  // 10

    private static final Voice[] VOICES = new Voice[IDS.length];
    private static final float[] target = new float[IDS.length];
    private static final double[][] at = new double[IDS.length][3];

    // ------- Scratch buffers reused by each recompute call ------------

    private static final int[] wetIdx = new int[G * G];

    private static final HashMap<Long, Double> heightCache = new HashMap<>();

    // ------------------------------------------------------------------
    // Tick state: recompute at a fixed cadence, drive the voices every tick.
    // ------------------------------------------------------------------

    private static int tickCounter;

    /**
     * Detects level changes. Wet cache keys carry no dimension identity, so they must be dropped on change.
     */
    private static ClientLevel lastLevel;
    private static double smRoar;

    private static final int SILENT_GRACE_TICKS = 60;
    private static final int TICKS_PER_UPDATE = 5;

    private static int lastFlat, lastBroken;
    private static double lastRoar;
    private static Map<Long, long[]> lastFeet; // debugSummary reads from tick()'s arguments.
    private static double lastMaster;

    private static Identifier rl(String path) {
        return Identifier.fromNamespaceAndPath("pritavan", path);
    }

    /**
     * Called once per client tick. Re-evaluates emitter placement every TICKS_PER_UPDATE ticks and drives
     * the voices every tick.
     */
    public static void tick(ClientLevel level, LocalPlayer player,
                            Map<Long, long[]> feet, boolean enabled, double masterVolume) {
        // Stored before the enabled check so debugSummary reports them even when ambience is off.
        lastFeet = feet;
        lastMaster = masterVolume;
        // A new level leaves voices and caches that describe the previous one.
        if (level != lastLevel) {
            // The level check comes before the enabled check, so a level switch while disabled
            // still clears WET and updates lastLevel.
            stopAll();
            lastLevel = level;
            WET.clear();
        }
        if (!enabled || masterVolume <= 0) {
            stopAll();
            return;
        }

        // Recompute on every fifth call. Targets hold between recomputes, and the voices slew
        // toward them each tick.
        if (++tickCounter >= TICKS_PER_UPDATE) {
            tickCounter = 0;
            recompute(level, player, feet, masterVolume);
        }
        for (int i = 0; i < VOICES.length; i++) drive(i);
    }

    // ------------------------------------------------------------------
    // recompute
    // ------------------------------------------------------------------

    private static void recompute(ClientLevel level, LocalPlayer player, Map<Long, long[]> feet, double master) {
        // Each layer writes its own target slots; everything not written stays silent.
        Arrays.fill(target, 0);

        final double px = player.getX(), py = player.getY(), pz = player.getZ();

        streamLayer(level, px, py, pz, master);

        fallComponents(feet, px, py, pz, master);
    }

    // ==================================================================
    // Streams layer: the bed of the river itself.
    // ==================================================================

    private static final HashMap<Long, long[]> WET = new HashMap<>();
    private static int wetCursor;

    /** Reuse a wetness scan only while it is this young. */
    private static final int WET_MAX_AGE = 120;     // 6 s
    /** How far below the motion-blocking surface a column is searched for water. */
    private static final int CANOPY_REACH = 24;

    /**
     * Return the cached wetness bitmap for one chunk, rescanning it only from its scheduled recompute
     * slot. Null means the chunk is not loaded.
     */
    private static long[] wetMask(ClientLevel level, int cx, int cz, long now, boolean allowRefresh, byte[] grid) {
        // cx goes in the high 32 bits and cz in the low 32; masking cz keeps a negative value from
        // sign-extending over cx.
        final long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        final long[] m = WET.get(key);
        if (m != null && now - m[4] <= WET_MAX_AGE) return m;
        // A stale mask is served until this chunk's slot comes round, so a mask can be older than
        // WET_MAX_AGE; this limits rescans to one chunk per recompute.
        if (m != null && !allowRefresh) return m;   // stale, but only the scheduled chunk may rescan

        if (!level.hasChunk(cx, cz)) {
            WET.remove(key);
            return null;
        }

        // A column is wet when the topmost water within reach has air above it.
        final long[] out = new long[5];
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                final int i = lz * 16 + lx;
                if (grid[lx + lz * 16] == -1) continue;

                final int wx = (cx << 4) + lx;
                final int wz = (cz << 4) + lz;
                // Heightmap heights are one above the top block, so the scan starts on that block.
                final int from = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz) - 1;
                final int floor = Math.max(level.getMinY(), from - CANOPY_REACH);
                for (int y = from; y >= floor; y--) {
                    // Only the topmost water block within reach decides, because the loop stops
                    // there. A column whose top water has anything but air above it stays dry,
                    // even if water lies lower.
                    if (!level.getFluidState(p.set(wx, y, wz)).is(FluidTags.WATER)) continue;
                    if (level.getBlockState(p.set(wx, y + 1, wz)).isAir()) {
                        // The 256 columns fill out[0..3], 64 per long: column 130 sets bit 2 of
                        // out[2].
                        out[i >> 6] |= 1L << (i & 63);
                    }
                    break;
                }
            }
        }
        // out[4] holds the scan time that the age check above compares against.
        out[4] = now;
        WET.put(key, out);
        // Clearing after the put also drops the fresh entry, but the array returned here stays
        // valid for this call.
        if (WET.size() > 4096) WET.clear();  // keep the cache bounded
        return out;
    }

    private static void streamLayer(ClientLevel level, double px, double py, double pz, double master) {
        final int ipx = Mth.floor(px), ipz = Mth.floor(pz);

        // --- 0. Collect the flow angle of every wet column within the scan radius. Wetness is cached per
        // chunk; one chunk per recompute may rescan.

        final byte[] ang = new byte[G * G];
        Arrays.fill(ang, (byte) -1);
        final int x0 = ipx - HALF, x1 = ipx + HALF;
        final int z0 = ipz - HALF, z1 = ipz + HALF;
        final long now = level.getGameTime();

        final int chunksWide = (x1 >> 4) - (x0 >> 4) + 1;
        final int chunksDeep = (z1 >> 4) - (z0 >> 4) + 1;
        // The scan box is always 81 blocks wide, which always spans 6 chunks per axis, so there
        // are 36 slots; with a recompute every 5 ticks, each chunk gets its rescan turn every 180
        // ticks.
        final int refreshSlot = chunksWide * chunksDeep > 0 ? (wetCursor++ % (chunksWide * chunksDeep)) : 0;
        int slot = 0;

        for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
            for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
                // The slot number advances before the null checks below, so chunks without flow
                // data still use up their turn and the numbering stays in step with refreshSlot.
                final boolean mayRefresh = (slot++ == refreshSlot);

                final byte[] g = ClientFlowGrids.gridAt(cx, cz);
                if (g == null) continue;   // no flow data for this chunk

                final long[] wet = wetMask(level, cx, cz, now, mayRefresh, g);
                if (wet == null) continue;

                final int bx0 = Math.max(x0, cx << 4), bx1 = Math.min(x1, (cx << 4) + 15);
                final int bz0 = Math.max(z0, cz << 4), bz1 = Math.min(z1, (cz << 4) + 15);
                for (int wz = bz0; wz <= bz1; wz++) {
                    final int dz = wz - ipz; // In [-HALF, HALF]
                    // dz = -40 maps to row 0, dz = 40 to row 80.
                    final int row = (dz + HALF) * G;
                    final int gz = (wz & 15) * 16;
                    for (int wx = bx0; wx <= bx1; wx++) {
                        final int dx = wx - ipx;
                        // Keep only the disc of radius HALF; the corners of the 81 x 81 square
                        // stay -1.
                        if (dx * dx + dz * dz > HALF * HALF) continue;
                        // Same column order as in wetMask: lz * 16 + lx.
                        final int li = (wz & 15) * 16 + (wx & 15);
                        if ((wet[li >> 6] & (1L << (li & 63))) != 0) {
                            ang[row + dx + HALF] = g[(wx & 15) + gz];
                        }
                    }
                }
            }
        }

        // --- 1. Classify each wet column: broken when a neighbour's flow turns sharply away from it,
        // gentle otherwise.

        final byte[] kind = new byte[G * G];  // 0 none / 1 gentle / 2 broken
        int flatN = 0, brokenN = 0, wetN = 0;
        for (int i = 0; i < ang.length; i++) {
            if (ang[i] == -1) continue;
            final int cx = i % G, cz = i / G;
            boolean broken = false;
            // Four cardinal neighbours.
            for (int n = 0; n < 4 && !broken; n++) {
                final int nx = cx + (n == 0 ? -1 : (n == 1 ? 1 : 0));
                final int nz = cz + (n == 2 ? -1 : (n == 3 ? 1 : 0));
                // Neighbours outside the grid or dry (-1) are ignored, so an edge or a bank never
                // makes a column broken.
                if (nx < 0 || nz < 0 || nx >= G || nz >= G) continue; // boundary neighbour
                final byte na = ang[nz * G + nx];
                if (na == -1) continue;
                final double dot = StreamFlowGrid.vx(na) * StreamFlowGrid.vx(ang[i])
                        + StreamFlowGrid.vz(na) * StreamFlowGrid.vz(ang[i]);
                if (dot < BROKEN_COS) broken = true;
            }
            // kind stays 0 for every dry column, so placeEmitters never picks one.
            kind[i] = (byte) (broken ? 2 : 1);
            if (wetN < wetIdx.length) wetIdx[wetN++] = i;
            if (broken) brokenN++; else flatN++;
        }
        lastFlat = flatN;
        lastBroken = brokenN;

        placeEmitters(level, kind, wetIdx, wetN, (byte) 1,
                ipx, ipz, px, py, pz, master,
                GENTLE_BASE_IDX, GENTLE_VOICES, GENTLE_VOL, GENTLE_MAX_VOL, GENTLE_HOLD, GENTLE_GONE);
        placeEmitters(level, kind, wetIdx, wetN, (byte) 2,
                ipx, ipz, px, py, pz, master,
                BROKEN_BASE_IDX, BROKEN_VOICES, BROKEN_VOL, BROKEN_MAX_VOL, BROKEN_HOLD, BROKEN_GONE);
    }

    /**
     * Place up to {@code voices} emitters on the columns of this kind nearest to the player, each at least
     * EMITTER_SPACING from the ones already placed. The number of such columns within LOCAL_R of an emitter
     * drives its loudness.
     */
    private static void placeEmitters(ClientLevel level, byte[] kind, int[] wetIdx, int wetN, byte want,
            int ipx, int ipz, double px, double py, double pz, double master,
            int baseIdx, int voices, double vol, double maxVol, double hold, double gone) {
        final int r = (int) Math.ceil(LOCAL_R);
        for (int v = 0; v < voices; v++) {
            int best = -1;
            double bestD = Double.MAX_VALUE;
            for (int w = 0; w < wetN; w++) {
                final int i = wetIdx[w];
                if (kind[i] != want) continue;
                // Grid index back to world column: i = 40 * 81 + 40 = 3280 is the player's own
                // column.
                final double wx = ipx + (i % G - HALF), wz = ipz + (i / G - HALF);
                final double d = Math.hypot(wx - px, wz - pz);
                // Checking distance first skips the spacing test for columns that cannot win.
                if (d >= bestD) continue;
                boolean tooClose = false;
                for (int u = 0; u < v && !tooClose; u++) {
                    // at[baseIdx + u] for u < v holds the emitters already placed in this same
                    // call, because each one is written by setAt before the next pass starts.
                    tooClose = Math.hypot(wx - at[baseIdx + u][0], wz - at[baseIdx + u][2]) < EMITTER_SPACING;
                }
                if (tooClose) continue;
                bestD = d;
                best = i;
            }
            // Later slots of this layer keep the 0 that recompute filled in, so their voices fade
            // out.
            if (best < 0) return; // nothing left

            final int bx = best % G, bz = best / G;
            final double wx = ipx + (bx - HALF), wz = ipz + (bz - HALF);
            int n = 0;
            for (int dz = -r; dz <= r; dz++) {
                final int zz = bz + dz;
                if (zz < 0 || zz >= G) continue;
                for (int dx = -r; dx <= r; dx++) {
                    final int xx = bx + dx;
                    if (xx < 0 || xx >= G) continue;
                    // The disc of radius 9 holds about 254 columns (pi * 81), so an amount of 1.0
                    // at LOCAL_REF 45 means roughly one column in six is of this kind.
                    if (dx * dx + dz * dz <= r * r && kind[zz * G + xx] == want) n++;
                }
            }

            // Height differences up to V_SLACK do not count toward the distance.
            final double wy = waterHeight(level, wx, wz, py);
            // Example: a player 15 blocks above the surface counts as 5.
            final double dyEff = Math.max(0, Math.abs(py - wy) - V_SLACK);
            final double d = Math.sqrt((wx - px) * (wx - px) + (wz - pz) * (wz - pz) + dyEff * dyEff);
            // Gentle example: 90 columns give amount 2, one doubling, 1.5 dB, about 0.119. At 14
            // blocks the fade is 0.5, so about 0.059 before master.
            final double loud = decibelLevel(n / LOCAL_REF, vol, maxVol, STREAM_PRESENCE) * linearFade(d, hold, gone);

            if (loud < AUDIBLE) return; // too quiet to play
            setAt(baseIdx + v, wx, wy, wz);
            target[baseIdx + v] = (float) (master * loud);
        }
    }

    /**
     * Surface height of a column, cached per column. The fallback is not used.
     */
    private static double waterHeight(ClientLevel level, double cx, double cz, double fallback) {
        final int x = Mth.floor(cx), z = Mth.floor(cz);
        final long k = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        final Double c = heightCache.get(k);
        // Entries are never refreshed. A column keeps its first height until the cache is cleared
        // above 256 entries or by stopAll.
        if (c != null) return c;
        final double h = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        if (heightCache.size() > 256) heightCache.clear();   // keep the cache bounded
        heightCache.put(k, h);
        return h;
    }

    // ------------------------------------------------------------------
    // Waterfall layer.
    // ------------------------------------------------------------------

    private static final int WF_VOICES = 3;
    private static final double WF_HOLD = 12.0, WF_GONE = 64.0;
    private static final double WF_ENERGY_REF = 8.0;
    private static final double WF_BASE = 0.30;
    private static final double WF_MAX_VOL = 0.55;
    private static final double WF_PRESENCE = 0.40;
    /** Smoothed waterfall energy above which the roar starts. */
    private static final double ROAR_THRESHOLD = 0.8;
    private static final double ROAR_BASE = 0.32;
    private static final double ROAR_MAX_VOL = 1.0;
    private static final double ROAR_PRESENCE = 1.0;
    private static final double ROAR_FAR_HOLD = 20.0, ROAR_FAR_GONE = 96.0;
    /** Gain in dB added each time the amount doubles. */
    private static final double DB_PER_DOUBLE = 1.5;
    private static final double LN2 = Math.log(2);

    /** Per-update smoothing factor of the roar drive. */
    private static final double SMOOTH = 0.30;
    private static final double POS_SMOOTH = 0.12;

    /**
     * Groups nearby falling-water drops into clusters, gives the strongest clusters waterfall voices at their
     * weighted centres, and drives the roar from the smoothed total energy.
     */
    private static void fallComponents(Map<Long, long[]> feet, double px, double py, double pz, double master) {
        if (feet == null || feet.isEmpty()) {
            // No drops: the roar drive decays.
            smRoar += (0 - smRoar) * SMOOTH;
            lastRoar = smRoar;
            return;
        }
        // Capping at 256 drops keeps the pairwise linking below to at most 32,640 checks. Drops
        // past the cap are left out in map iteration order.
        final int n = Math.min(feet.size(), 256);
        final double[] fx = new double[n], fy = new double[n], fz = new double[n], fw = new double[n];
        final int[] parent = new int[n];
        int k = 0;
        for (Map.Entry<Long, long[]> e : feet.entrySet()) {
            if (k >= n) break;
            final long packed = e.getKey();
            fx[k] = BlockPos.getX(packed) + 0.5;
            fy[k] = BlockPos.getY(packed) + 0.5;
            fz[k] = BlockPos.getZ(packed) + 0.5;
            // Weight example: at 24 blocks the divisor is 1 + 576 / 576 = 2, halving the drop's
            // value; at 48 blocks it is 5.
            final double dx = fx[k] - px, dy = fy[k] - py, dz = fz[k] - pz;
            // Drop amount, reduced with distance from the player.
            fw[k] = e.getValue()[0] / (1.0 + (dx * dx + dy * dy + dz * dz) / (24 * 24));
            parent[k] = k;
            k++;
        }
        // Link drops within LINK_DIST into clusters; each pair is checked once.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                final double dx = fx[i] - fx[j], dy = fy[i] - fy[j], dz = fz[i] - fz[j];
                // Linking is transitive: a chain of drops, each within LINK_DIST of the next,
                // forms one cluster however far apart its ends are.
                if (dx * dx + dy * dy + dz * dz <= LINK_DIST * LINK_DIST) union(parent, i, j);
            }
        }

        // Per cluster: [total weight, weighted x, weighted y, weighted z].

        final HashMap<Integer, double[]> groups = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // Clusters are keyed by their root, so every drop must be linked before this pass.
            final double[] g = groups.computeIfAbsent(find(parent, i), r -> new double[4]);
            g[0] += fw[i];
            g[1] += fx[i] * fw[i];
            g[2] += fy[i] * fw[i];
            g[3] += fz[i] * fw[i];
        }
        double total = 0;
        final List<double[]> falls = new ArrayList<>(groups.size());
        for (double[] g : groups.values()) {
            // Clusters with no positive weight are skipped, which also keeps the divisions below
            // from dividing by zero.
            if (g[0] <= 0) continue;
            total += g[0];
            falls.add(new double[]{ g[0], g[1] / g[0], g[2] / g[0], g[3] / g[0] });
        }
        // Strongest first: the voices, and the roar below, go to the heaviest clusters.
        falls.sort((a, b) -> Double.compare(b[0], a[0]));

        // The strongest clusters get the waterfall voices.
        for (int v = 0; v < WF_VOICES && v < falls.size(); v++) {
            final double[] g = falls.get(v);
            final double d = Math.sqrt((g[1] - px) * (g[1] - px) + (g[2] - py) * (g[2] - py) + (g[3] - pz) * (g[3] - pz));
            final double loud = decibelLevel(g[0] / WF_ENERGY_REF, WF_BASE, WF_MAX_VOL, WF_PRESENCE)
                    * linearFade(d, WF_HOLD, WF_GONE);

            // Weaker clusters would be quieter still.
            if (loud < AUDIBLE) break;
            setAt(WF_BASE_IDX + v, g[1], g[2], g[3]);   // weighted centre of the cluster
            target[WF_BASE_IDX + v] = (float) (master * loud);
        }

        // Exponential smoothing: a steady total of 16 drives smRoar toward 2, closing 30% of the
        // remaining gap each update.
        smRoar += (total / 8 - smRoar) * SMOOTH;
        lastRoar = smRoar;
        // decibelLevel returns 0 for non-positive amounts, so the roar stays silent until smRoar
        // passes ROAR_THRESHOLD; at smRoar 1.3 it is 0.32 * 0.5 = 0.16 before fading.
        final double roar = decibelLevel(smRoar - ROAR_THRESHOLD, ROAR_BASE, ROAR_MAX_VOL, ROAR_PRESENCE);
        // If no roar is set here, target[ROAR] keeps the 0 from recompute and the voice fades out.
        if (roar > 0.0 && !falls.isEmpty()) {
            // The roar sits at the strongest cluster.
            final double[] g = falls.get(0);
            final double d = Math.sqrt((g[1] - px) * (g[1] - px) + (g[2] - py) * (g[2] - py) + (g[3] - pz) * (g[3] - pz));
            setAt(ROAR, g[1], g[2], g[3]);
            target[ROAR] = (float) (master * roar * linearFade(d, ROAR_FAR_HOLD, ROAR_FAR_GONE));
        }
    }

    // --- tiny disjoint-set for clustering drops -------

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each step points a node at its grandparent, shortening later finds.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        // The root of b is hung under the root of a.
        if (ra != rb) parent[rb] = ra;
    }

    // ------------------------------------------------------------------
    // Shared component helpers: loudness law and distance fades.
    // ------------------------------------------------------------------

    /**
     * Volume for an amount: rises linearly up to {@code presence}, gains DB_PER_DOUBLE dB for every doubling
     * above 1, and is capped at {@code max}.
     */
    private static double decibelLevel(double amount, double base, double max, double presence) {
        if (amount <= 0) return 0.0;
        // Amounts below 1 get no dB gain; only the linear presence ramp applies.
        final double doublings = Math.log(Math.max(1.0, amount)) / LN2;
        final double amp = Math.pow(10.0, DB_PER_DOUBLE * doublings / 20.0);
        // Example with base 0.1 and presence 0.5: amount 0.25 gives 0.05. Amount 4 is two
        // doublings, 3 dB, amp about 1.41, giving about 0.141.
        return Math.min(max, base * Math.min(1.0, amount / presence) * amp);
    }

    /** Full volume up to hold, silent from gone, linear in between. */
    private static double linearFade(double d, double hold, double gone) {
        if (d <= hold) return 1.0;
        if (d >= gone) return 0.0;
        // Example: hold 4, gone 24 and d 14 give 0.5.
        return 1.0 - (d - hold) / (gone - hold);
    }

    /** Like linearFade, but with a raised-cosine curve. */
    private static double fadeOut(double d, double hold, double gone) {
        if (d <= hold) return 1.0;
        if (d >= gone) return 0.0;
        // Halfway between hold and gone gives 0.5, with zero slope at both ends.
        return 0.5 * (1.0 + Math.cos(Math.PI * (d - hold) / (gone - hold)));
    }

    private static double fadeIn(double d, double hold, double gone) {
        return 1.0 - fadeOut(d, hold, gone);
    }

    // ==================================================================
    // Internal implementation details.
    // ==================================================================

    private static void setAt(int i, double x, double y, double z) {
        at[i][0] = x; at[i][1] = y; at[i][2] = z;
    }

    private static void drive(int i) {
        final Minecraft mc = Minecraft.getInstance();
        Voice v = VOICES[i];
        final float want = target[i];
        final boolean live = v != null && !v.isStopped() && mc.getSoundManager().isActive(v);

        // A stopped or finished voice is never reused; a fresh instance replaces it.
        if (!live) {
            if (want < AUDIBLE) return; // nothing to play
            v = new Voice(IDS[i]); // Start just above the audible floor.
            v.set(at[i][0], at[i][1], at[i][2], 0.012f);
            VOICES[i] = v;
            mc.getSoundManager().play(v);
        }
        // Take the values most recently computed by recompute.
        v.approach(want, at[i][0], at[i][1], at[i][2]);
    }

    // ==================================================================
    // Debug readout.
    // ==================================================================

    public static String debugSummary() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ambience volume: ").append(String.format("%.2f", lastMaster))
                .append(lastMaster <= 0 ? "  (OFF -- set waterAmbience in the client config)" : "").append('\n');
        sb.append("flat columns: ").append(lastFlat).append("   broken: ").append(lastBroken)
                .append(lastFlat + lastBroken == 0 ? "  (no flowing water found near you)" : "")
                .append("    roar drive: ").append(String.format("%.2f", lastRoar)).append('\n');
        final Map<Long, long[]> feet = lastFeet;
        sb.append("waterfall drops: ").append(feet == null ? 0 : feet.size()).append('\n');
        final String[] names = {"gentle_1", "gentle_2", "gentle_3", "gentle_4",
                "broken_1", "broken_2", "broken_3", "fall_1", "fall_2", "fall_3", "roar"};
        final Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < names.length && i < VOICES.length; i++) {
            final Voice v = VOICES[i];
            final boolean live = v != null && !v.isStopped() && mc.getSoundManager().isActive(v);
            sb.append(String.format("  %-10s target %.3f  actual %.3f  %s%n",
                    names[i], target[i], v == null ? 0f : v.getVolume(), live ? "playing" : "-"));
        }
        return sb.toString();
    }

    /**
     * Only per-voice state, the roar drive and the height cache are reset; WET survives and is
     * cleared by tick on a level change.
     */
    private static void stopAll() {
        smRoar = 0;
        heightCache.clear();
        for (int i = 0; i < VOICES.length; i++) {
            if (VOICES[i] != null) {
                VOICES[i].kill();
                VOICES[i] = null;
            }
            target[i] = 0;
        }
    }

    // ------------------------------------------------------------------
    // Voice
    // ------------------------------------------------------------------

    private interface SoundInstanceAttenuationNone {}

    /** Looping, unattenuated sound whose position and volume follow the latest targets. */
    private static final class Voice extends AbstractTickableSoundInstance {
        private float want;
        private boolean dying;
        private int silentTicks;

        private Voice(Identifier id) {
            super(SoundEvent.createVariableRangeEvent(id), SoundSource.AMBIENT, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            this.volume = 0f;
            this.pitch = 1f;
            // Distance falloff is applied by this class itself.
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        void set(double x, double y, double z, float vol) {
            this.x = x; this.y = y; this.z = z; this.volume = vol;
        }

        void approach(float w, double x, double y, double z) {
            this.want = w; this.x = x; this.y = y; this.z = z;
        }

        void kill() {
            // The voice stays in the sound engine until its next tick sees dying and stops it.
            this.dying = true;
            this.want = 0f;
        }

        @Override
        public void tick() {
            final float d = want - volume;
            // Volume moves at most SLEW per tick, so going from 0 to 0.75 takes 19 ticks.
            volume += Mth.clamp(d, -SLEW, SLEW);
            // When both are below AUDIBLE, the volume snaps to exactly 0.
            if (volume < AUDIBLE && want < AUDIBLE) {
                volume = 0f;
                // A killed voice stops at once; a merely silent one after a grace period.
                if (dying) {
                    stop();
                } else if (++silentTicks > SILENT_GRACE_TICKS) {
                    stop();
                }
            } else {
                // Any audible tick restarts the 60-tick grace count.
                silentTicks = 0;
            }
        }
    }
}
