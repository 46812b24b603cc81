// Stand-in for Sable: dev.ryanhcode.sable.companion.math.Pose3d, where a sub-level sits in the world:
// a position and a rotation.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Pose3d {
    private final Vector3d position;
    private final Quaterniondc orientation;

    public Pose3d(Vector3dc position, Quaterniondc orientation) {
        this.position = new Vector3d(position);
        this.orientation = orientation;
    }

    public Vector3dc position() {
        return position;
    }

    /** A point of the sub-level's own space, in world space. */
    public Vec3 transformPosition(Vec3 local) {
        Vector3d p = orientation.transform(new Vector3d(local.x, local.y, local.z)).add(position);
        return new Vec3(p.x, p.y, p.z);
    }
}
