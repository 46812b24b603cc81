/*
 * Bundles one plate's river data: segments, a nearest-river index, lakes, sinks and an optional
 * relief. The sample, corridor, channel and grade queries pass straight to NearestRiverIndex. The
 * lake queries scan the lake list in order and apply different choice rules. approxBytes adds up
 * size estimates of every part for memory diagnostics.
 */
package dev.pritavan.core.river;

import dev.pritavan.core.Relief;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.plate.PlateKey;

import java.util.List;

public final class RiverNetwork {

    /**
     * This sentinel is returned by lakeLevelAt when no lake covers the column, so callers compare
     * against it instead of a null.
     */
    public static final int NO_LAKE = Integer.MIN_VALUE;

    private final PlateKey key;
    private final List<RiverSegment> segments;
    private final NearestRiverIndex index;
    private final List<Lake> lakes;
    private final List<Sink> sinks;
    private final Relief relief;

    public RiverNetwork(PlateKey key, List<RiverSegment> segments, NearestRiverIndex index, List<Lake> lakes) {
        // The shorter constructors default sinks to an empty immutable list and relief to null.
        this(key, segments, index, lakes, List.of(), null);
    }

    public RiverNetwork(PlateKey key, List<RiverSegment> segments, NearestRiverIndex index, List<Lake> lakes, List<Sink> sinks) {
        this(key, segments, index, lakes, sinks, null);
    }

    public RiverNetwork(PlateKey key, List<RiverSegment> segments, NearestRiverIndex index, List<Lake> lakes, List<Sink> sinks, Relief relief) {
        this.key = key;
        this.segments = segments;
        // approxBytes allows a null index, but every delegating query dereferences it, so those
        // queries need an index.
        this.index = index;
        this.lakes = lakes;
        this.sinks = sinks;
        this.relief = relief;
    }

    public NearestRiverIndex index() {
        return index;
    }

    public long approxBytes() {

        int n = segments.size();
        // The estimate is a 24-byte object plus 80 bytes per segment plus an int array of n
        // entries. Each lake adds 28 bytes and its mask's long array, and each sink adds 48.
        long b = MemBytes.object(24)
                + n * MemBytes.object(80)
                + MemBytes.array(n, Integer.BYTES);
        if (index != null) b += index.approxBytes();
        if (relief != null) b += relief.approxBytes();
        for (Lake l : lakes) b += MemBytes.object(28)
                + MemBytes.array(l.mask().length, Long.BYTES);
        b += sinks.size() * MemBytes.object(48);
        return b;
    }

    public Relief relief() {
        return relief;
    }

    public List<Sink> sinks() {
        return sinks;
    }

    public PlateKey key() {
        return key;
    }

    public List<RiverSegment> segments() {
        return segments;
    }

    public int segmentCount() {
        return segments.size();
    }

    public List<Lake> lakes() {
        return lakes;
    }

    public RiverSample sample(double x, double y, double z) {
        return index.nearest(x, y, z);
    }

    public RiverSample sampleTiered(double x, double y, double z) {
        return index.nearestTiered(x, y, z);
    }

    public RiverSample sampleCoveringForeign(double x, double y, double z, int localPlateId) {
        return index.nearestCoveringForeign(x, y, z, localPlateId);
    }

    public boolean corridorTouchesBox(double minX, double minY, double minZ, double maxW) {
        return index.anyCorridorTouchesBox(minX, minY, minZ, maxW);
    }

    public boolean inAnyChannel(double x, double y, double z) {
        return index.inAnyChannel(x, y, z);
    }

    public double lowerNeighborGrade(double x, double y, double z, int localPlateId, double riverY, double inset) {
        return index.lowerNeighborGrade(x, y, z, localPlateId, riverY, inset);
    }

    /**
     * When lakes overlap, the first lake in list order whose mask covers the column wins.
     */
    public Lake lakeAt(int x, int z) {
        for (Lake lake : lakes)
            if (lake.covers(x, z))
                return lake;
        return null;
    }

    public int lakeLevelAt(int x, int z) {
        Lake lake = lakeAt(x, z);
        return lake == null ? NO_LAKE : lake.level();
    }

    /**
     * Among lakes with a set cell within reach cells, the lowest level wins. Because the
     * comparison is strict, a tie keeps the earlier lake.
     */
    public Lake lakeNear(int x, int z, int reach) {
        Lake best = null;
        for (Lake lake : lakes)
            if (lake.coversWithin(x, z, reach) && (best == null || lake.level() < best.level()))
                best = lake;
        return best;
    }

    /**
     * Only lakes with digDepth 0 count. The level test runs first to skip coverage work for lakes
     * no lower than the current best, and equal levels keep the earlier lake. coversWithin is a
     * cheap grid gate before the noise-based coverageSmooth, and above 0.5 means the point lies
     * inside the smoothed shoreline.
     */
    public Lake lakeWettingAt(int x, int z, int reach) {
        Lake best = null;
        for (Lake lake : lakes)
            if (lake.digDepth() == 0) {
                if (best != null && lake.level() >= best.level())
                    continue;
                if (!lake.coversWithin(x, z, reach))
                    continue;
                if (lake.coverageSmooth(x, z) > 0.5)
                    best = lake;
            }
        return best;
    }
}
