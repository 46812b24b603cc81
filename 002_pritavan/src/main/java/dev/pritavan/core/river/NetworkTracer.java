package dev.pritavan.core.river;

import dev.pritavan.Constants;
import dev.pritavan.core.Relief;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.math.Hashing;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;

/**
 * Traces the stream network of a plate from its terrain.
 *
 * <p>The plate is sampled on the planning grid. A priority flood from the sea and from the
 * plate's edge gives every grid point a receiver it drains to, so that water always reaches an
 * outlet, and the spill level of every closed hollow. Hollows big enough become lakes. Flow,
 * weighted by wetness, accumulates down the receivers; points carrying at least
 * {@code minRiverAccumulation} are stream nodes. The water grade is cut down along each stream
 * from its head, then raised where needed so it never rises downstream. Streams that would end
 * in the sea where {@link TerrainSampler#outletBiomeOk} forbids it, or are shorter than
 * {@code minSeaChainNodes} nodes, are dropped. Nodes settle into the
 * lowest ground within {@code valleySnapRadius}, and one that settles at or below sea level is
 * sea; the others meander and are smoothed, and each node with
 * its receiver makes one segment, with widths from the flow and {@link HydraulicGeometry}. A last
 * segment into the sea ends a block past where its ground first lies at sea level, its head cut
 * down so its water stays in the ground it crosses.
 */
public final class NetworkTracer {
    /** Flow accumulation counts drained area in units of 32 by 32 blocks, times wetness. */
    private static final double AREA_UNIT = 1024.0;
    private static final int[] DI = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DJ = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final byte LAND = 0, SEA = 1, LAKE = 2, EDGE = 3, BARRED = 4;

    private NetworkTracer() {}

    /** The base network of one plate. */
    public static RiverNetwork build(PlateDomain domain, TerrainSampler sampler, WetnessSampler wetness,
                                     StreamsConfig config, long seed) {
        LowResGrid grid = new LowResGrid(domain, sampler, config);
        int n = grid.size();
        int sea = config.seaLevel();
        double spacing = grid.spacing;
        double[] h = new double[n];
        byte[] kind = new byte[n];
        for (int c = 0; c < n; c++) {
            h[c] = grid.height(c);
            if (grid.inDomain(c) && (h[c] <= sea || h[c] == RiverEngine.OCEAN_SKIP_HEIGHT)) kind[c] = SEA;
        }

        // Priority flood, lowest first, from the sea and from the edge of the plate.
        double[] fill = new double[n];
        int[] rcv = new int[n];
        Arrays.fill(rcv, -1);
        boolean[] seen = new boolean[n];
        PriorityQueue<Integer> open = new PriorityQueue<>(
                Comparator.<Integer>comparingDouble(c -> fill[c]).thenComparingInt(c -> c));
        for (int c = 0; c < n; c++) {
            if (!grid.inDomain(c) || (kind[c] != SEA && !onEdge(grid, c))) continue;
            if (kind[c] != SEA) kind[c] = EDGE;
            fill[c] = kind[c] == SEA ? sea : h[c];
            seen[c] = true;
            open.add(c);
        }
        int[] order = new int[n];
        int count = 0;
        while (!open.isEmpty()) {
            int c = open.poll();
            order[count++] = c;
            for (int k = 0; k < 8; k++) {
                int i = grid.gi(c) + DI[k];
                int j = grid.gj(c) + DJ[k];
                if (!grid.valid(i, j)) continue;
                int m = grid.idx(i, j);
                if (seen[m] || !grid.inDomain(m)) continue;
                seen[m] = true;
                fill[m] = Math.max(h[m], fill[c]);
                rcv[m] = c;
                open.add(m);
            }
        }

        List<Lake> lakes = findLakes(grid, h, fill, kind, config);
        int[] lakeLevel = new int[n];
        for (Lake lake : lakes) {
            for (int c = 0; c < n; c++) {
                if (lake.covers(grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c))) && kind[c] == LAND) {
                    kind[c] = LAKE;
                    lakeLevel[c] = lake.level();
                }
            }
        }

        // Flow accumulation, heads first.
        double[] acc = new double[n];
        double[] wet = new double[n];
        double cellArea = spacing * spacing / AREA_UNIT;
        for (int o = 0; o < count; o++) {
            int c = order[o];
            if (kind[c] == SEA) continue;
            int x = grid.worldX(grid.gi(c));
            int z = grid.worldZ(grid.gj(c));
            int y = (int) Math.floor(h[c]);
            if (wetness.barsAnything() && wetness.barred(x, y, z)) continue;
            double w = wetness.wetness(x, y, z);
            wet[c] = w < config.wetnessDryCutoff() ? config.wetnessDryFloor() : w / config.wetnessWetReference();
            acc[c] = wet[c] * config.wetnessMultiplier() * cellArea;
        }
        for (int o = count - 1; o >= 0; o--) {
            int c = order[o];
            if (rcv[c] >= 0) acc[rcv[c]] += acc[c];
        }
        boolean[] river = new boolean[n];
        for (int c = 0; c < n; c++) river[c] = kind[c] == LAND && rcv[c] >= 0 && acc[c] >= config.minRiverAccumulation();

        // Chain lengths and outlet kinds, to drop streams too short or not rooted in water.
        int[] up = new int[n];
        int[] down = new int[n];
        byte[] outlet = new byte[n];
        for (int o = count - 1; o >= 0; o--) {
            int c = order[o];
            if (!river[c]) continue;
            up[c] = Math.max(up[c], 1);
            if (river[rcv[c]]) up[rcv[c]] = Math.max(up[rcv[c]], up[c] + 1);
        }
        for (int o = 0; o < count; o++) {
            int c = order[o];
            if (!river[c]) continue;
            int r = rcv[c];
            down[c] = river[r] ? down[r] + 1 : 1;
            outlet[c] = river[r] ? outlet[r] : kind[r] == LAND ? EDGE : kind[r];
            // A mouth in a biome streams may not end in roots no stream.
            if (!river[r] && kind[r] == SEA && !sampler.outletBiomeOk(grid.worldX(grid.gi(r)), sea, grid.worldZ(grid.gj(r)))) {
                outlet[c] = BARRED;
            }
        }
        int scope = config.minLengthScope();
        for (int c = 0; c < n; c++) {
            if (!river[c]) continue;
            boolean scoped = scope >= 2 || (scope == 1 && outlet[c] == SEA);
            if (outlet[c] == BARRED || (config.sinkRooted() && outlet[c] == EDGE)
                    || (scoped && up[c] + down[c] - 1 < config.minSeaChainNodes())) river[c] = false;
        }

        // Node positions: block centres settled into the lowest nearby ground.
        double[] px = new double[n];
        double[] pz = new double[n];
        double[] ground = h.clone();
        int snap = config.valleySnapRadius();
        for (int c = 0; c < n; c++) {
            px[c] = grid.worldX(grid.gi(c)) + 0.5;
            pz[c] = grid.worldZ(grid.gj(c)) + 0.5;
            if (!river[c]) continue;
            int x0 = grid.worldX(grid.gi(c));
            int z0 = grid.worldZ(grid.gj(c));
            // The grid may hold heights interpolated between coarser samples: a node whose own
            // column, or the ground it settles into, lies at or below sea level is sea, and the
            // stream ends there.
            if (sampler.height(x0, z0) <= sea) {
                river[c] = false;
                kind[c] = SEA;
                continue;
            }
            if (snap <= 0) continue;
            for (int dz = -snap; dz <= snap; dz += snap) {
                for (int dx = -snap; dx <= snap; dx += snap) {
                    if ((dx | dz) == 0) continue;
                    double g = sampler.height(x0 + dx, z0 + dz);
                    if (g < ground[c]) {
                        ground[c] = g;
                        px[c] = x0 + dx + 0.5;
                        pz[c] = z0 + dz + 0.5;
                    }
                }
            }
            if (ground[c] <= sea) {
                river[c] = false;
                kind[c] = SEA;
            }
        }

        // Grade: cut down from the heads, then raised so it never climbs downstream.
        double[] y = new double[n];
        for (int c = 0; c < n; c++) y[c] = kind[c] == SEA ? sea : kind[c] == LAKE ? lakeLevel[c] : ground[c];
        for (int o = count - 1; o >= 0; o--) {
            int c = order[o];
            if (river[c] && kind[rcv[c]] == LAND) y[rcv[c]] = Math.min(y[rcv[c]], y[c]);
        }
        for (int o = 0; o < count; o++) {
            int c = order[o];
            if (river[c]) y[c] = Math.max(Math.max(y[c], y[rcv[c]]), sea);
        }

        // Meander and smoothing move stream nodes only; outlets stay put.
        double meander = config.meanderStrength() * spacing * 0.25;
        int[] main = new int[n];
        Arrays.fill(main, -1);
        for (int c = 0; c < n; c++) {
            if (!river[c]) continue;
            int r = rcv[c];
            if (main[r] < 0 || acc[c] > acc[main[r]]) main[r] = c;
            px[c] += meander * (Hashing.unit(seed, grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c)), 11) - 0.5);
            pz[c] += meander * (Hashing.unit(seed, grid.worldX(grid.gi(c)), grid.worldZ(grid.gj(c)), 12) - 0.5);
        }
        for (int pass = 0; pass < config.smoothingPasses(); pass++) {
            double[] sx = px.clone();
            double[] sz = pz.clone();
            for (int c = 0; c < n; c++) {
                if (!river[c] || main[c] < 0 || !river[main[c]]) continue;
                sx[c] = 0.5 * px[c] + 0.25 * (px[main[c]] + px[rcv[c]]);
                sz[c] = 0.5 * pz[c] + 0.25 * (pz[main[c]] + pz[rcv[c]]);
            }
            px = sx;
            pz = sz;
        }

        // Each stream node's segment ends at its receiver, but a last reach into the sea ends a block
        // past where the ground it crosses first lies at sea level, and keeps its water in that ground,
        // and within a block of the sea over it: where a cliff drops to the sea, its head is cut down
        // so the water falls no faster than the ground.
        double[] ex = new double[n];
        double[] ez = new double[n];
        for (int c = 0; c < n; c++) {
            if (!river[c]) continue;
            int r = rcv[c];
            ex[c] = px[r];
            ez[c] = pz[r];
            if (kind[r] != SEA) continue;
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(px[r] - px[c], pz[r] - pz[c])));
            int end = steps;
            double[] g = new double[steps];
            for (int k = 1; k < end; k++) {
                g[k] = sampler.height((int) Math.floor(px[c] + k * (px[r] - px[c]) / steps), (int) Math.floor(pz[c] + k * (pz[r] - pz[c]) / steps));
                if (g[k] <= sea) end = k + 1;
            }
            ex[c] = px[c] + end * (px[r] - px[c]) / steps;
            ez[c] = pz[c] + end * (pz[r] - pz[c]) / steps;
            for (int k = 1; k < end; k++) y[c] = Math.min(y[c], sea + (Math.max(g[k], sea + 1) - sea) / (1 - k / (double) end));
        }

        // Distance along the stream to its outlet.
        double[] dist = new double[n];
        for (int o = 0; o < count; o++) {
            int c = order[o];
            if (river[c]) dist[c] = (river[rcv[c]] ? dist[rcv[c]] : 0) + Math.hypot(px[c] - ex[c], pz[c] - ez[c]);
        }

        List<RiverSegment> segments = new ArrayList<>();
        List<Sink> sinks = new ArrayList<>();
        HydraulicGeometry geo = config.hydraulics() == null ? HydraulicGeometry.OFF : config.hydraulics();
        for (int o = 0; o < count; o++) {
            int c = order[o];
            if (!river[c]) continue;
            int r = rcv[c];
            double len = Math.max(1e-6, Math.hypot(px[c] - ex[c], pz[c] - ez[c]));
            double w1 = width(c, acc[c], (y[c] - y[r]) / len, wet[c], grid, config, geo, seed);
            double w2 = river[r] ? width(r, acc[r], (y[r] - y[rcv[r]]) / Math.max(1e-6, Math.hypot(px[r] - ex[r], pz[r] - ez[r])),
                    wet[r], grid, config, geo, seed)
                    : Math.min(config.maxWidth(), w1 * (kind[r] == SEA ? 1 + geo.deltaMouths() : 1));
            segments.add(new RiverSegment(px[c], pz[c], y[c], w1, ex[c], ez[c], y[r], w2, dist[c], river[r] ? dist[r] : 0));
            if (!river[r]) sinks.add(new Sink(ex[c], ez[c], y[r], w2, acc[c], up[c]));
        }
        float[] heights = new float[n];
        for (int c = 0; c < n; c++) heights[c] = (float) h[c];
        Relief relief = new Relief(grid.originX, grid.originZ, grid.spacing, grid.nx, grid.nz, heights);
        return assemble(domain.key(), segments, lakes, sinks, relief, config);
    }

    private static boolean onEdge(LowResGrid grid, int c) {
        for (int k = 0; k < 8; k++) {
            int i = grid.gi(c) + DI[k];
            int j = grid.gj(c) + DJ[k];
            if (!grid.valid(i, j) || !grid.inDomain(grid.idx(i, j))) return true;
        }
        return false;
    }

    /** Half width of a stream node from its flow, slope, wetness and the hydraulic geometry. */
    private static double width(int c, double acc, double slope, double wet, LowResGrid grid, StreamsConfig config,
                                HydraulicGeometry geo, long seed) {
        double w = config.baseWidth() + 0.5 * config.widthScale() * Math.sqrt(acc);
        w /= 1 + geo.widthSlope() * Math.max(0, slope) * 10;
        if (geo.widthClimate() != 0 && wet > 0) w *= Math.pow(wet, geo.widthClimate());
        w *= 1 + geo.widthVariation() * (Hashing.unit(seed, grid.gi(c), grid.gj(c), 13) - 0.5);
        return Math.max(config.baseWidth(), Math.min(config.maxWidth(), w));
    }

    /** Closed hollows, at their spill level, whose area lies within the configured lake sizes. */
    private static List<Lake> findLakes(LowResGrid grid, double[] h, double[] fill, byte[] kind, StreamsConfig config) {
        List<Lake> lakes = new ArrayList<>();
        int n = grid.size();
        boolean[] done = new boolean[n];
        double maxArea = config.lakeMaxArea() <= 0 ? Double.POSITIVE_INFINITY : config.lakeMaxArea();
        for (int s = 0; s < n; s++) {
            if (done[s] || kind[s] != LAND || fill[s] - h[s] < 1.0) continue;
            // One hollow: the points below the same spill level, joined through neighbours.
            List<Integer> cells = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(s);
            done[s] = true;
            int minI = Integer.MAX_VALUE, minJ = Integer.MAX_VALUE, maxI = -1, maxJ = -1;
            while (!queue.isEmpty()) {
                int c = queue.poll();
                cells.add(c);
                minI = Math.min(minI, grid.gi(c));
                maxI = Math.max(maxI, grid.gi(c));
                minJ = Math.min(minJ, grid.gj(c));
                maxJ = Math.max(maxJ, grid.gj(c));
                for (int k = 0; k < 8; k++) {
                    int i = grid.gi(c) + DI[k];
                    int j = grid.gj(c) + DJ[k];
                    if (!grid.valid(i, j)) continue;
                    int m = grid.idx(i, j);
                    if (!done[m] && kind[m] == LAND && fill[m] > h[m] && fill[m] == fill[s]) {
                        done[m] = true;
                        queue.add(m);
                    }
                }
            }
            double area = cells.size() * (double) grid.spacing * grid.spacing;
            if (area < config.lakeMinArea() || area > maxArea) continue;
            int wide = maxI - minI + 1;
            int high = maxJ - minJ + 1;
            long[] mask = new long[(wide * high + 63) >>> 6];
            for (int c : cells) {
                int bit = (grid.gj(c) - minJ) * wide + (grid.gi(c) - minI);
                mask[bit >>> 6] |= 1L << (bit & 63);
            }
            lakes.add(new Lake((int) Math.floor(fill[s]), 0, grid.spacing, grid.worldX(minI), grid.worldZ(minJ), wide, high, mask));
        }
        return lakes;
    }

    /**
     * The plate's base network joined to the water of the plates around it: their segments within
     * {@code connectRadius} of the plate are added under their own plate ids, and each stream of
     * the plate that ends on dry land is led on to the nearest lower foreign channel within that
     * radius, if the ground between them does not rise above its grade.
     */
    public static RiverNetwork connectNetwork(PlateKey key, Function<PlateKey, RiverNetwork> baseFor, PlateLattice lattice,
                                              TerrainSampler terrain, StreamsConfig config, long seed) {
        RiverNetwork base = baseFor.apply(key);
        PlateDomain domain = new PlateDomain(lattice, key);
        double reach = config.connectRadius();
        List<RiverSegment> segments = new ArrayList<>(base.segments());
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) ids.add(0);
        List<RiverSegment> foreign = new ArrayList<>();
        int id = 0;
        // Plates bordering this one sit in the lattice cells around its own.
        for (int n = 0; n < 9; n++) {
            PlateKey other = new PlateKey(key.cx() + n % 3 - 1, key.cz() + n / 3 - 1);
            if (other.equals(key)) continue;
            id++;
            for (RiverSegment s : baseFor.apply(other).segments()) {
                if (s.maxX() < domain.minX - reach || s.minX() > domain.maxX + reach
                        || s.maxZ() < domain.minZ - reach || s.minZ() > domain.maxZ + reach) continue;
                segments.add(s);
                ids.add(id);
                foreign.add(s);
            }
        }
        Set<List<Double>> starts = new HashSet<>();
        for (RiverSegment s : base.segments()) starts.add(List.of(s.x1(), s.z1()));
        for (RiverSegment s : base.segments()) {
            if (starts.contains(List.of(s.x2(), s.z2())) || s.y2() <= config.seaLevel()
                    || base.lakeAt((int) Math.floor(s.x2()), (int) Math.floor(s.z2())) != null) continue;
            // The nearest foreign centre-line point within reach: {x, z, grade, half width, distance}.
            double[] best = null;
            for (RiverSegment f : foreign) {
                double dx = f.x2() - f.x1();
                double dz = f.z2() - f.z1();
                double len2 = dx * dx + dz * dz;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((s.x2() - f.x1()) * dx + (s.z2() - f.z1()) * dz) / len2));
                double cx = f.x1() + t * dx;
                double cz = f.z1() + t * dz;
                double d = Math.hypot(s.x2() - cx, s.z2() - cz);
                if (d <= reach && f.y1() + t * (f.y2() - f.y1()) <= s.y2() && (best == null || d < best[4])) {
                    best = new double[]{cx, cz, f.y1() + t * (f.y2() - f.y1()), f.w1() + t * (f.w2() - f.w1()), d};
                }
            }
            if (best == null || best[2] > s.y2()
                    || !groundStaysBelow(terrain, s.x2(), s.z2(), best[0], best[1], s.y2() + config.ditchInset())) continue;
            segments.add(new RiverSegment(s.x2(), s.z2(), s.y2(), s.w2(), best[0], best[1], best[2],
                    Math.max(s.w2(), best[3]), s.sp2() + best[4], s.sp2()));
            ids.add(0);
        }
        int[] plateIds = ids.stream().mapToInt(Integer::intValue).toArray();
        return new RiverNetwork(key, segments, new NearestRiverIndex(segments, plateIds, config.bankWidth()),
                base.lakes(), base.sinks(), base.relief());
    }

    /** Whether the ground along the line, read every 8 blocks, stays at or below the level. */
    private static boolean groundStaysBelow(TerrainSampler terrain, double x1, double z1, double x2, double z2, double level) {
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(x2 - x1, z2 - z1) / 8));
        for (int k = 1; k < steps; k++) {
            double t = k / (double) steps;
            if (terrain.height((int) Math.floor(x1 + t * (x2 - x1)), (int) Math.floor(z1 + t * (z2 - z1))) > level) return false;
        }
        return true;
    }

    /** A network from stored parts, without sinks or terrain. */
    public static RiverNetwork assemble(PlateKey key, List<RiverSegment> segments, List<Lake> lakes, StreamsConfig config) {
        return assemble(key, segments, lakes, List.of(), null, config);
    }

    /** A network from stored or freshly traced parts, with its index. */
    public static RiverNetwork assemble(PlateKey key, List<RiverSegment> segments, List<Lake> lakes, List<Sink> sinks,
                                        Relief relief, StreamsConfig config) {
        return new RiverNetwork(key, segments, new NearestRiverIndex(segments, null, config.bankWidth()), lakes, sinks, relief);
    }

    /** Logs what a stored region held: a summary line, and every segment with -Dpritavan.dumpsegments. */
    public static void dumpLoadedSegments(PlateKey key, List<RiverSegment> segments, List<Lake> lakes) {
        if (!Constants.LOG.isDebugEnabled() && !Boolean.getBoolean("pritavan.dumpsegments")) return;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxW = 0;
        for (RiverSegment s : segments) {
            minY = Math.min(minY, Math.min(s.y1(), s.y2()));
            maxY = Math.max(maxY, Math.max(s.y1(), s.y2()));
            maxW = Math.max(maxW, Math.max(s.w1(), s.w2()));
        }
        Constants.LOG.info("[SR-LOADED] plate {},{}: {} segments (grade {}..{}, widest {}), {} lakes",
                key.cx(), key.cz(), segments.size(), minY, maxY, maxW, lakes.size());
        if (!Boolean.getBoolean("pritavan.dumpsegments")) return;
        for (RiverSegment s : segments) {
            Constants.LOG.info("[SR-LOADED]   ({},{},{}) w{} -> ({},{},{}) w{}", s.x1(), s.z1(), s.y1(), s.w1(),
                    s.x2(), s.z2(), s.y2(), s.w2());
        }
    }
}
