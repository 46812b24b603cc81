// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3i, an integer block box.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
