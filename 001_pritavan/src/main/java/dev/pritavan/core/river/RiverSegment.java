package dev.pritavan.core.river;

/**
 * One straight piece of a stream's centre line, flowing from (x1, z1) to (x2, z2). y is the
 * water grade and w the half width at each end; sp is the distance along the stream to its
 * outlet at each end.
 */
public record RiverSegment(double x1, double z1, double y1, double w1, double x2, double z2, double y2, double w2,
                           double sp1, double sp2) {
    /** For stored networks that carry no outlet distances. */
    public RiverSegment(double x1, double z1, double y1, double w1, double x2, double z2, double y2, double w2) {
        this(x1, z1, y1, w1, x2, z2, y2, w2, 0, 0);
    }

    public double minX() { return Math.min(x1, x2); }
    public double maxX() { return Math.max(x1, x2); }
    public double minZ() { return Math.min(z1, z2); }
    public double maxZ() { return Math.max(z1, z2); }
}
