package dev.pritavan.core.river;

import dev.pritavan.core.diag.MemBytes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Spatial index over the segments of one network: segments are bucketed by the 32-block cells
 * their bounds touch, and each knows the widest segment flowing into its start and whether any
 * segment continues from its end. Segments may carry the id of the plate they were traced in (0
 * for the network's own plate), so queries can keep to foreign segments.
 */
public final class NearestRiverIndex {
    private static final int CELL = 32;

    private final List<RiverSegment> segments;
    private final int[] plateIds;
    private final double bankWidth;
    private final int[] upstream;
    private final boolean[] continues;
    private final Map<Long, List<Integer>> buckets = new HashMap<>();
    /** Widest corridor (half width plus bank band) of any segment. */
    private final double maxCorridor;

    private record Point(double x, double z) {}

    /** @param plateIds per segment, or null when every segment is the network's own. */
    public NearestRiverIndex(List<RiverSegment> segments, int[] plateIds, double bankWidth) {
        this.segments = segments;
        this.plateIds = plateIds;
        this.bankWidth = bankWidth;
        int n = segments.size();
        upstream = new int[n];
        continues = new boolean[n];
        Map<Point, Integer> endingAt = new HashMap<>();
        Set<Point> starts = new HashSet<>();
        double widest = 0;
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            starts.add(new Point(s.x1(), s.z1()));
            // Where streams join, the widest one counts as the stream above.
            endingAt.merge(new Point(s.x2(), s.z2()), i, (a, b) -> segments.get(a).w2() >= segments.get(b).w2() ? a : b);
            widest = Math.max(widest, corridor(Math.max(s.w1(), s.w2())));
            for (long cx = cell(s.minX()); cx <= cell(s.maxX()); cx++) {
                for (long cz = cell(s.minZ()); cz <= cell(s.maxZ()); cz++) {
                    buckets.computeIfAbsent((cx << 32) ^ (cz & 0xffffffffL), k -> new ArrayList<>()).add(i);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            RiverSegment s = segments.get(i);
            upstream[i] = endingAt.getOrDefault(new Point(s.x1(), s.z1()), -1);
            continues[i] = starts.contains(new Point(s.x2(), s.z2()));
        }
        maxCorridor = widest;
    }

    private static long cell(double v) { return (long) Math.floor(v / CELL); }

    /** Channel half width plus the bank band the engine carves beside it. */
    private double corridor(double halfWidth) { return halfWidth + Math.max(5.0, halfWidth * bankWidth); }

    private int plateOf(int i) { return plateIds == null ? 0 : plateIds[i]; }

    /** Segments whose buckets touch the box; a segment may be listed more than once. */
    private List<Integer> candidates(double minX, double minZ, double maxX, double maxZ) {
        List<Integer> out = new ArrayList<>();
        for (long cx = cell(minX); cx <= cell(maxX); cx++) {
            for (long cz = cell(minZ); cz <= cell(maxZ); cz++) {
                List<Integer> b = buckets.get((cx << 32) ^ (cz & 0xffffffffL));
                if (b != null) out.addAll(b);
            }
        }
        return out;
    }

    private RiverSample sampleOf(int i, double x, double z) {
        RiverSegment s = segments.get(i);
        double dx = s.x2() - s.x1();
        double dz = s.z2() - s.z1();
        double len2 = dx * dx + dz * dz;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - s.x1()) * dx + (z - s.z1()) * dz) / len2));
        double len = Math.sqrt(len2);
        double slope = len == 0 ? 0 : (s.y1() - s.y2()) / len;
        double upSlope = slope;
        if (upstream[i] >= 0) {
            RiverSegment u = segments.get(upstream[i]);
            double ul = Math.hypot(u.x2() - u.x1(), u.z2() - u.z1());
            if (ul > 0) upSlope = (u.y1() - u.y2()) / ul;
        }
        return new RiverSample(Math.hypot(x - (s.x1() + t * dx), z - (s.z1() + t * dz)),
                s.w1() + t * (s.w2() - s.w1()), s.y1() + t * (s.y2() - s.y1()),
                len == 0 ? 0 : dx / len, len == 0 ? 0 : dz / len, slope,
                !continues[i] && t >= 1, upstream[i] < 0 && t <= 0, upSlope, s.sp1() + t * (s.sp2() - s.sp1()));
    }

    /** mode 0: nearest; 1: inside a channel, the widest, else nearest; 2: nearest foreign channel covering the point. */
    private RiverSample search(double x, double z, double maxDist, int mode, int localPlateId) {
        RiverSample best = null;
        for (int i : candidates(x - maxDist, z - maxDist, x + maxDist, z + maxDist)) {
            if (mode == 2 && plateOf(i) == localPlateId) continue;
            RiverSample s = sampleOf(i, x, z);
            if (s.distance() > maxDist || (mode == 2 && s.distance() > s.width())) continue;
            if (best == null) { best = s; continue; }
            boolean inside = s.distance() <= s.width();
            boolean bestInside = best.distance() <= best.width();
            if (mode == 1 && inside != bestInside) { if (inside) best = s; continue; }
            if (mode == 1 && inside ? s.width() > best.width() : s.distance() < best.distance()) best = s;
        }
        return best;
    }

    /** Nearest centre-line point within maxDist, or null. */
    public RiverSample nearest(double x, double z, double maxDist) {
        return search(x, z, maxDist, 0, 0);
    }

    /** Where channels overlap, the widest one covering the point; elsewhere the nearest. */
    public RiverSample nearestTiered(double x, double z, double maxDist) {
        return search(x, z, maxDist, 1, 0);
    }

    /** Nearest channel of another plate that covers the point, or null. */
    public RiverSample nearestCoveringForeign(double x, double z, double maxDist, int localPlateId) {
        return search(x, z, maxDist, 2, localPlateId);
    }

    /** Grade of a foreign channel covering the point that lies more than inset below riverY, else NaN. */
    public double lowerNeighborGrade(double x, double z, double maxDist, int localPlateId, double riverY, double inset) {
        RiverSample s = nearestCoveringForeign(x, z, maxDist, localPlateId);
        return s != null && s.gradeY() < riverY - inset ? s.gradeY() : Double.NaN;
    }

    /** Whether some channel (centre line plus half width) covers the point. */
    public boolean inAnyChannel(double x, double z, double reach) {
        for (int i : candidates(x - reach, z - reach, x + reach, z + reach)) {
            RiverSample s = sampleOf(i, x, z);
            if (s.distance() <= s.width()) return true;
        }
        return false;
    }

    /** Whether some corridor (channel plus banks) reaches into the box. */
    public boolean anyCorridorTouchesBox(double minX, double minZ, double maxX, double maxZ) {
        for (int i : candidates(minX - maxCorridor, minZ - maxCorridor, maxX + maxCorridor, maxZ + maxCorridor)) {
            RiverSegment s = segments.get(i);
            double c = corridor(Math.max(s.w1(), s.w2()));
            if (clips(s, minX - c, minZ - c, maxX + c, maxZ + c)) return true;
        }
        return false;
    }

    /** Whether the segment passes through the box (Liang-Barsky clipping). */
    private static boolean clips(RiverSegment s, double minX, double minZ, double maxX, double maxZ) {
        double dx = s.x2() - s.x1();
        double dz = s.z2() - s.z1();
        double[] p = {-dx, dx, -dz, dz};
        double[] q = {s.x1() - minX, maxX - s.x1(), s.z1() - minZ, maxZ - s.z1()};
        double t0 = 0;
        double t1 = 1;
        for (int k = 0; k < 4; k++) {
            if (p[k] == 0) {
                if (q[k] < 0) return false;
            } else {
                double r = q[k] / p[k];
                if (p[k] < 0) t0 = Math.max(t0, r); else t1 = Math.min(t1, r);
            }
        }
        return t0 <= t1;
    }

    public long approxBytes() {
        long b = MemBytes.object(40) + MemBytes.array(upstream.length, Integer.BYTES) + MemBytes.array(continues.length, 1);
        if (plateIds != null) b += MemBytes.array(plateIds.length, Integer.BYTES);
        for (List<Integer> bucket : buckets.values()) b += MemBytes.object(32) + MemBytes.array(bucket.size(), 4) + bucket.size() * 16L;
        return b;
    }
}
