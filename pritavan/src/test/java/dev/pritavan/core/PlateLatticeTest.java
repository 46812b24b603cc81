package dev.pritavan.core;

import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Plates split the world without gaps: each column lies in its owner's domain, and a search
 *  around a point finds the owner of every column within the search radius. */
class PlateLatticeTest {
    @Test
    void ownersAreFoundByDomainAndBySearch() {
        PlateLattice lattice = new PlateLattice(7L, 512, 0.45);
        Random random = new Random(1);
        for (int n = 0; n < 2000; n++) {
            int x = random.nextInt(-4000, 4000);
            int z = random.nextInt(-4000, 4000);
            PlateKey owner = lattice.plateAt(x + 0.5, z + 0.5);
            PlateDomain domain = new PlateDomain(lattice, owner);
            assertTrue(domain.contains(x, z) && x >= domain.minX && x <= domain.maxX && z >= domain.minZ && z <= domain.maxZ);
            int qx = x + random.nextInt(-60, 61);
            int qz = z + random.nextInt(-60, 61);
            PlateKey far = lattice.plateAt(qx + 0.5, qz + 0.5);
            assertTrue(Arrays.asList(lattice.platesWithin(x + 0.5, z + 0.5, 85)).contains(far));
        }
    }
}
