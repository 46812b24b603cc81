package dev.pritavan.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.river.RiverSegment;
import dev.pritavan.platform.TestPlatform;

import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The baked flow of a chunk a planned stream runs through. */
class StreamFlowTest {
    static final long SEED = 7L;
    static final StreamsConfig CONFIG = StreamsConfig.defaults(12, 1.0, 512, 0, 0, 4, 3, false)
            .withSeaLevel(63).withMinRiverAccumulation(2.0);
    /** Land rising eastward from a sea at x < -200, with a valley along z = 0. */
    static final RiverEngine ENGINE = new RiverEngine(SEED, CONFIG,
            (x, z) -> x < -200 ? 50 : 64 + (x + 200) * 0.05 + Math.abs(z) * 0.08);

    /** A column in the middle of the widest planned channel, its segment and its level. */
    record Stream(int x, int z, ColumnPlan plan, RiverSegment segment, ServerLevel level) {}

    @BeforeAll
    static void platform() throws Exception {
        TestPlatform.configDirectory();
    }

    private static Stream baked;

    /** The stream, its chunk's flow baked (again, if other code cleared the flow cache). */
    static synchronized Stream bakedStream() throws Exception {
        if (baked == null) {
            RiverSegment widest = ENGINE.networkAt(0, 0).segments().stream()
                    .max((a, b) -> Double.compare(a.w1() + a.w2(), b.w1() + b.w2())).orElseThrow();
            int x = (int) Math.floor((widest.x1() + widest.x2()) / 2);
            int z = (int) Math.floor((widest.z1() + widest.z2()) / 2);
            ServerLevel level = new MinecraftServer(SEED, Files.createTempDirectory("flow-world")).overworld();
            baked = new Stream(x, z, ENGINE.plan(x, z), widest, level);
        }
        StreamFlowGrid.getOrBuild(baked.level(), ENGINE, (bx, bz) -> 0, null, false, baked.x() >> 4, baked.z() >> 4);
        return baked;
    }

    @Test
    void flowAtAStreamBlockPointsDownstreamAtTheChannelSpeed() throws Exception {
        Stream s = bakedStream();
        assertTrue(s.plan().inChannel());
        int y = s.plan().waterSurfaceY();
        byte angle = StreamFlowGrid.angleForEntityPush(s.level(), s.x(), y, s.z());
        assertNotEquals(StreamFlowGrid.NONE, angle);
        double dx = s.segment().x2() - s.segment().x1(), dz = s.segment().z2() - s.segment().z1();
        double along = (StreamFlowGrid.vx(angle) * dx + StreamFlowGrid.vz(angle) * dz) / Math.hypot(dx, dz);
        assertTrue(along > 0.7, "flow follows the stream downhill: " + along);
        assertEquals(s.plan().flowSpeed(), StreamFlowGrid.speedForPhysics(s.level(), s.x(), y, s.z()), 0.05);
        // Far above the water the column carries no flow.
        assertEquals(StreamFlowGrid.NONE, StreamFlowGrid.angleForEntityPush(s.level(), s.x(), y + 40, s.z()));
    }
}
