package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.plate.PlateKey;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** The prefetcher plans river plates in the background, ahead of the chunks that need them. */
class StreamPrefetcherTest {

    @Test
    void thePlatesAroundATeleportTargetArePlannedAhead() throws Exception {
        StreamWorld.setUp();
        ServerLevel level = StreamWorld.world("prefetch");
        RiverEngine engine = StreamsWorldgen.engine(level);
        PlateKey target = engine.plateAt(9000, -9000);
        assertFalse(engine.isPlateReady(target));
        StreamPrefetcher.submitUrgentAt(level, 9000, -9000);
        for (int i = 0; i < 1200 && !engine.isPlateReady(target); i++) Thread.sleep(50);
        assertTrue(engine.isPlateReady(target), "planned on the prefetch threads within a minute");
    }
}
