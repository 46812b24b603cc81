package dev.pritavan.core.plate;

import dev.pritavan.core.math.Hashing;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the world into plates: one site per square lattice cell of {@code scale} blocks, moved
 * off the cell centre by up to {@code jitter / 2} of a cell; a point belongs to the nearest site.
 */
public final class PlateLattice {
    private final long seed;
    private final double scale;
    private final double jitter;

    public PlateLattice(long seed, double plateScale, double plateJitter) {
        this.seed = seed;
        this.scale = plateScale;
        this.jitter = Math.max(0.0, Math.min(1.0, plateJitter));
    }

    double siteX(int cx, int cz) { return (cx + 0.5 + jitter * (Hashing.unit(seed, cx, cz, 1) - 0.5)) * scale; }

    double siteZ(int cx, int cz) { return (cz + 0.5 + jitter * (Hashing.unit(seed, cx, cz, 2) - 0.5)) * scale; }

    /** Farthest a point can lie from its own site. */
    double cellRadius() { return scale * (0.5 + jitter / 2) * Math.sqrt(2); }

    /** The plate owning the point. */
    public PlateKey plateAt(double x, double z) {
        int ix = (int) Math.floor(x / scale);
        int iz = (int) Math.floor(z / scale);
        PlateKey best = null;
        double bestD = Double.MAX_VALUE;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                double d = dist2(x, z, ix + dx, iz + dz);
                if (d < bestD) { bestD = d; best = new PlateKey(ix + dx, iz + dz); }
            }
        }
        return best;
    }

    /** Every plate whose area comes within {@code maxDist} of the point, its owner first. */
    public PlateKey[] platesWithin(double x, double z, double maxDist) {
        PlateKey own = plateAt(x, z);
        double ownD = Math.sqrt(dist2(x, z, own.cx(), own.cz()));
        List<PlateKey> found = new ArrayList<>();
        found.add(own);
        int ix = (int) Math.floor(x / scale);
        int iz = (int) Math.floor(z / scale);
        int r = 1 + (int) Math.ceil(maxDist / scale);
        for (int cz = iz - r; cz <= iz + r; cz++) {
            for (int cx = ix - r; cx <= ix + r; cx++) {
                if (cx == own.cx() && cz == own.cz()) continue;
                // A point within maxDist of this one can only belong to the site if the site is
                // at most 2 maxDist farther away than the owner's.
                if (Math.sqrt(dist2(x, z, cx, cz)) - ownD <= 2 * maxDist) found.add(new PlateKey(cx, cz));
            }
        }
        return found.toArray(new PlateKey[0]);
    }

    double dist2(double x, double z, int cx, int cz) {
        double dx = x - siteX(cx, cz);
        double dz = z - siteZ(cx, cz);
        return dx * dx + dz * dz;
    }
}
