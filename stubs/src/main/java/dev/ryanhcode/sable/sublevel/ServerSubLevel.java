// Stand-in for Sable: dev.ryanhcode.sable.sublevel.ServerSubLevel, a moving body of blocks on the
// server, with its pose and velocity.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import org.joml.Vector3d;

public class ServerSubLevel {
    private final int runtimeId;
    private final BoundingBox3i box;
    private Pose3d pose;
    private boolean removed;
    /** Linear and angular velocity, changed by the physics handle. */
    public final Vector3d linearVelocity = new Vector3d();
    public final Vector3d angularVelocity = new Vector3d();

    public ServerSubLevel(int runtimeId, BoundingBox3i box, Pose3d pose) {
        this.runtimeId = runtimeId;
        this.box = box;
        this.pose = pose;
    }

    public int getRuntimeId() {
        return runtimeId;
    }

    public boolean isRemoved() {
        return removed;
    }

    public BoundingBox3i lastNetworkedBoundingBox() {
        return box;
    }

    public Pose3d logicalPose() {
        return pose;
    }
}
