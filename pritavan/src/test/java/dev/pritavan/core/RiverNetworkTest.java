/*
 * Builds the river network of plate (0, 0) over a hand-made terrain and checks the network's
 * shape. Water only runs down, each stream ends at the sea or in a lake, narrow trenches between
 * coarse grid samples still catch streams, and RiverEngine.plan carves a channel column below its
 * water surface. The terrain is flat at 50 west of centerX - 150. East of that it starts at 64 and
 * rises 0.05 per block eastward and 0.08 per block away from the centre line, with a bowl of
 * radius 70 set 120 blocks east and south of the plate centre. Sea level is 63, between the sea
 * floor and the lowest land.
 */
package dev.pritavan.core;

import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.river.NetworkTracer;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSegment;
import dev.pritavan.core.terrain.TerrainSampler;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The river model on a plate of known terrain: land sloping to a sea on the west, a valley down
 *  its middle and a crater that holds a lake. */
class RiverNetworkTest {
    private static final long SEED = 42L;
    private static final StreamsConfig CONFIG = StreamsConfig.defaults(12, 1.0, 512, 0, 0, 4, 3, false)
            .withSeaLevel(63).withMinRiverAccumulation(2.0);
    private static final PlateKey KEY = new PlateKey(0, 0);
    /**
     * The lattice uses the same seed, scale and jitter as CONFIG, so DOMAIN is the plate the
     * tracer works on.
     */
    private static final PlateDomain DOMAIN = new PlateDomain(new PlateLattice(SEED, CONFIG.plateScale(), CONFIG.plateJitter()), KEY);

    private static final TerrainSampler TERRAIN = (x, z) -> {
        double east = x - (DOMAIN.centerX - 150);
        // The sea: 50 lies below sea level 63.
        if (east < 0) return 50;
        double crater = Math.hypot(x - (DOMAIN.centerX + 120), z - (DOMAIN.centerZ + 120));
        double land = 64 + east * 0.05 + Math.abs(z - DOMAIN.centerZ) * 0.08;
        // At the bowl's centre cos is 1, giving land - 12; near its rim cos nears 0, giving land +
        // 8. So the rim stands 8 above the land and the floor 12 below it.
        return crater < 70 ? land + 8 - 20 * Math.cos(crater / 70 * Math.PI / 2) : land;
    };

    @Test
    void streamsRunDownhillAndEndAtTheSeaOrInALake() {
        RiverNetwork network = NetworkTracer.build(DOMAIN, TERRAIN, (x, y, z) -> 1.0, CONFIG, SEED);
        List<RiverSegment> segments = network.segments();
        assertFalse(segments.isEmpty());
        assertFalse(network.lakes().isEmpty(), "the crater holds a lake");
        // A segment that ends where another starts flows on; only the ends with no following
        // segment are checked for sea or lake.
        Set<List<Double>> starts = new HashSet<>();
        for (RiverSegment s : segments) starts.add(List.of(s.x1(), s.z1()));
        for (RiverSegment s : segments) {
            assertTrue(s.y1() >= s.y2(), "water never climbs: " + s);
            // The water may stand at most one block above the ground at a segment's start.
            assertTrue(s.y1() <= TERRAIN.height((int) Math.floor(s.x1()), (int) Math.floor(s.z1())) + 1, "grade follows the ground: " + s);
            if (starts.contains(List.of(s.x2(), s.z2()))) continue;
            int ex = (int) Math.floor(s.x2());
            int ez = (int) Math.floor(s.z2());
            // A sea end needs ground at or below 63 and the water at exactly 63.
            boolean atSea = TERRAIN.height(ex, ez) <= CONFIG.seaLevel() && s.y2() == CONFIG.seaLevel();
            assertTrue(atSea || network.lakeAt(ex, ez) != null, "stream ends at the sea or in a lake: " + s);
        }
    }

    @Test
    void aNarrowValleyBetweenTheCoarseSamplesEndsTheStreamsThatReachIt() {
        // The grid reads the terrain every 48 blocks only; a trench below sea level runs between two such reads.
        StreamsConfig coarse = StreamsConfig.defaults(12, 1.0, 512, 48, 0, 4, 3, false).withSeaLevel(63).withMinRiverAccumulation(2.0);
        // Midway between two multiples of 48: for centerX 300, 6 * 48 + 24 = 312.
        int trench = (int) Math.floor(DOMAIN.centerX / 48) * 48 + 24;
        // Seventeen blocks wide (|x - trench| <= 8) at 55, below sea level.
        TerrainSampler terrain = (x, z) -> Math.abs(x - trench) <= 8 ? 55 : TERRAIN.height(x, z);
        RiverNetwork network = NetworkTracer.build(DOMAIN, terrain, (x, y, z) -> 1.0, coarse, SEED);
        assertTrue(network.segments().stream().anyMatch(s -> Math.abs(s.x2() - trench) <= 8 && s.y2() == coarse.seaLevel()),
                "a stream ends in the trench, at sea level");

        // Lifted 30 blocks, the land drops to the trench down a cliff, 4 blocks a block: the reaches ending in it keep
        // their water in the ground they cross, and at sea level over the trench, not above them.
        TerrainSampler cliff = (x, z) -> Math.max(55, Math.min(TERRAIN.height(x, z) + 30, 55 + 4 * (Math.abs(x - trench) - 8)));
        // The cliff is 55 at the trench edge and climbs 4 per block: at |x - trench| = 18 it is
        // 95, capped by terrain + 30.
        List<RiverSegment> falls = NetworkTracer.build(DOMAIN, cliff, (x, y, z) -> 1.0, coarse, SEED).segments().stream()
                .filter(s -> s.y2() == coarse.seaLevel()).toList();
        assertFalse(falls.isEmpty());
        for (RiverSegment s : falls) {
            // Samples each falling segment at 21 points, from t = 0 to 1 in steps of 0.05, and
            // compares its interpolated water height with the ground below, or with sea level if
            // that is higher, allowing two blocks.
            for (double t = 0; t <= 1; t += 0.05) {
                double ground = cliff.height((int) Math.floor(s.x1() + t * (s.x2() - s.x1())), (int) Math.floor(s.z1() + t * (s.z2() - s.z1())));
                assertTrue(s.y1() + t * (s.y2() - s.y1()) <= Math.max(ground, coarse.seaLevel()) + 2, "water over the cliff at " + t + ": " + s);
            }
        }

        // Three blocks wide between two columns of the grid, the trench lies beside the nodes: they settle into it.
        StreamsConfig snapping = StreamsConfig.defaults(12, 1.0, 512, 48, 6, 4, 3, false).withSeaLevel(63).withMinRiverAccumulation(2.0);
        // Six past a multiple of 12 counted from minX: with minX 0 and trench 312, 26 * 12 + 6 =
        // 318.
        int gap = DOMAIN.minX + Math.floorDiv(trench - DOMAIN.minX, 12) * 12 + 6;
        // Only three blocks wide (|x - gap| <= 1).
        TerrainSampler beside = (x, z) -> Math.abs(x - gap) <= 1 ? 55 : TERRAIN.height(x, z);
        assertTrue(NetworkTracer.build(DOMAIN, beside, (x, y, z) -> 1.0, snapping, SEED).segments().stream()
                .anyMatch(s -> Math.abs(s.x2() - gap) <= 1 && s.y2() == snapping.seaLevel()), "a stream ends in the narrow trench, at sea level");
    }

    @Test
    void aColumnOnAChannelIsCutBelowItsWaterSurface() {
        RiverEngine engine = new RiverEngine(SEED, CONFIG, TERRAIN);
        // The segment with the largest sum of its two widths, so its midpoint surely lies in a cut
        // channel.
        RiverSegment widest = engine.networkFor(KEY).segments().stream()
                .max((a, b) -> Double.compare(a.w1() + a.w2(), b.w1() + b.w2())).orElseThrow();
        // The segment's midpoint, floored to a block column.
        int x = (int) Math.floor((widest.x1() + widest.x2()) / 2);
        int z = (int) Math.floor((widest.z1() + widest.z2()) / 2);
        ColumnPlan plan = engine.plan(x, z);
        assertTrue(plan.inChannel() && plan.inCorridor());
        assertTrue(plan.bedY() < plan.waterSurfaceY(), "bed " + plan.bedY() + " under water " + plan.waterSurfaceY());
        // The water surface is no higher than the untouched terrain at that column.
        assertTrue(plan.waterSurfaceY() <= TERRAIN.height(x, z), "water stands in a cut, not above the ground");
    }
}
