package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.plate.PlateKey;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** The prefetcher plans river plates in the background, ahead of the chunks that need them. */
class StreamPrefetcherTest {

    @Test
    void thePlatesAroundATeleportTargetArePlannedAhead() throws Exception {
        StreamWorld.setUp();
        ServerLevel level = StreamWorld.world("prefetch");
        RiverEngine engine = StreamsWorldgen.engine(level);
        Set<Thread> builders = ConcurrentHashMap.newKeySet();
        engine.setBuildListener((plate, masked, skipped, millis, segments) -> {
            if (Thread.currentThread().getName().startsWith("pritavan-prefetch")) builders.add(Thread.currentThread());
        });
        PlateKey target = engine.plateAt(9000, -9000);
        assertFalse(engine.isPlateReady(target));
        StreamPrefetcher.submitUrgentAt(level, 9000, -9000);
        for (int i = 0; i < 1200 && !engine.isPlateReady(target); i++) Thread.sleep(50);
        assertTrue(engine.isPlateReady(target), "planned on the prefetch threads within a minute");

        // At the stop the pool's threads end, rather than idling on for their keep-alive.
        assertFalse(builders.isEmpty());
        StreamPrefetcher.onServerStopping();
        for (Thread builder : builders) builder.join(5000);
        assertTrue(builders.stream().noneMatch(Thread::isAlive), "prefetch threads ended at the stop: " + builders);
        // A server tick clears the stop again for the tests that follow.
        StreamPrefetcher.onServerTick(level.getServer());
    }
}
