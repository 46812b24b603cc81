/*
 * A river network is built by NetworkTracer over a synthetic terrain, saved through
 * FileNetworkStore into a temporary world folder and loaded back. One test compares the loaded
 * segments and lake levels with the built ones. The other halves the saved file and expects load
 * to give null.
 */
package dev.pritavan.worldgen;

import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.river.NetworkTracer;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.terrain.TerrainSampler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** A plate's plan written to the world folder reads back the same. */
class FileNetworkStoreTest {
    private static final long SEED = 7L;
    private static final StreamsConfig CONFIG = StreamsConfig.defaults(12, 1.0, 512, 0, 0, 4, 3, false)
            .withSeaLevel(63).withMinRiverAccumulation(2.0);
    private static final PlateKey KEY = new PlateKey(0, 0);
    private static final PlateDomain DOMAIN = new PlateDomain(new PlateLattice(SEED, CONFIG.plateScale(), CONFIG.plateJitter()), KEY);
    /** Land rising east of a sea, with a crater that holds a lake. */
    private static final TerrainSampler TERRAIN = (x, z) -> {
        // Columns more than 150 blocks west of the plate centre sit at 50, below sea level 63,
        // which forms the sea.
        double east = x - (DOMAIN.centerX - 150);
        if (east < 0) return 50;
        double crater = Math.hypot(x - (DOMAIN.centerX + 120), z - (DOMAIN.centerZ + 120));
        // The land rises 0.05 per block eastward and 0.08 per block away from the centre row. At
        // the crater centre, 270 east and 120 off the row, this gives 64 + 13.5 + 9.6 = 87.1.
        double land = 64 + east * 0.05 + Math.abs(z - DOMAIN.centerZ) * 0.08;
        // The cosine is 1 at the crater centre and 0 at radius 70, so the floor there is 87.1 - 12
        // = 75.1. Just inside the rim the ground reaches land + 8, a bowl that can hold water.
        return crater < 70 ? land + 8 - 20 * Math.cos(crater / 70 * Math.PI / 2) : land;
    };

    @Test
    void aSavedPlanReloadsInANewSession(@TempDir Path dir) {
        RiverNetwork built = NetworkTracer.build(DOMAIN, TERRAIN, (x, y, z) -> 1.0, CONFIG, SEED);
        // A non-empty network keeps the equality checks below from passing on two empty plans.
        assertFalse(built.segments().isEmpty());
        new FileNetworkStore(dir, SEED, CONFIG).save(KEY, built);

        // A second store instance has to read the saved file, not anything the first instance
        // kept.
        RiverNetwork loaded = new FileNetworkStore(dir, SEED, CONFIG).load(KEY);
        assertEquals(built.segments(), loaded.segments());
        assertEquals(built.lakes().size(), loaded.lakes().size());
        // Lakes are compared only by count and by each lake's level, in order.
        for (int i = 0; i < built.lakes().size(); i++) {
            assertEquals(built.lakes().get(i).level(), loaded.lakes().get(i).level());
        }
    }

    @Test
    void aTruncatedFileIsRebuiltNotRead(@TempDir Path dir) throws Exception {
        FileNetworkStore store = new FileNetworkStore(dir, SEED, CONFIG);
        store.save(KEY, NetworkTracer.build(DOMAIN, TERRAIN, (x, y, z) -> 1.0, CONFIG, SEED));
        byte[] whole = Files.readAllBytes(store.fileOf(KEY));
        // Keeping only the first half of the bytes must make load return null rather than a
        // partial plan.
        Files.write(store.fileOf(KEY), java.util.Arrays.copyOf(whole, whole.length / 2));
        assertNull(store.load(KEY));
    }
}
