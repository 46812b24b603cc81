// Stand-in for Sable: dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle, reads and pushes the
// velocity of a sub-level's body.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel body;

    private RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public static RigidBodyHandle of(ServerSubLevel body) {
        return body == null ? null : new RigidBodyHandle(body);
    }

    public boolean isValid() {
        return !body.isRemoved();
    }

    public Vector3dc getLinearVelocity() {
        return body.linearVelocity;
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        body.linearVelocity.add(linear);
        body.angularVelocity.add(angular);
    }
}
