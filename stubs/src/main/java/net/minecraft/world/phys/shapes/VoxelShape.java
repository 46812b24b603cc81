// Stand-in for Minecraft: VoxelShape, reduced to a box or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB bounds;

    VoxelShape(AABB bounds) { this.bounds = bounds; }

    public boolean isEmpty() { return bounds == null; }
}
