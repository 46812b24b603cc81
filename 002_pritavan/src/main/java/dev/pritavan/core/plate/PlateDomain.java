package dev.pritavan.core.plate;

/** Block extent of one plate: the bounds of its area (inclusive) and its site. */
public final class PlateDomain {
    public final int minX;
    public final int minZ;
    public final int maxX;
    public final int maxZ;
    public final double centerX;
    public final double centerZ;
    private final PlateLattice lattice;
    private final PlateKey key;

    public PlateDomain(PlateLattice lattice, PlateKey key) {
        this.lattice = lattice;
        this.key = key;
        this.centerX = lattice.siteX(key.cx(), key.cz());
        this.centerZ = lattice.siteZ(key.cx(), key.cz());
        double r = lattice.cellRadius();
        this.minX = (int) Math.floor(centerX - r);
        this.minZ = (int) Math.floor(centerZ - r);
        this.maxX = (int) Math.ceil(centerX + r);
        this.maxZ = (int) Math.ceil(centerZ + r);
    }

    public PlateKey key() { return key; }

    /** Whether the column belongs to this plate, judged at its centre as the engine does. */
    public boolean contains(int x, int z) {
        return key.equals(lattice.plateAt(x + 0.5, z + 0.5));
    }

    /** Distance from the column centre to the nearest border with another plate. */
    public double borderDistance(int x, int z) {
        double px = x + 0.5;
        double pz = z + 0.5;
        double own = lattice.dist2(px, pz, key.cx(), key.cz());
        double best = Double.MAX_VALUE;
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                if (dx == 0 && dz == 0) continue;
                int cx = key.cx() + dx;
                int cz = key.cz() + dz;
                double sx = lattice.siteX(cx, cz) - centerX;
                double sz = lattice.siteZ(cx, cz) - centerZ;
                // Distance to the bisector between the two sites, signed positive on this side.
                best = Math.min(best, (lattice.dist2(px, pz, cx, cz) - own) / (2 * Math.sqrt(sx * sx + sz * sz)));
            }
        }
        return best;
    }
}
