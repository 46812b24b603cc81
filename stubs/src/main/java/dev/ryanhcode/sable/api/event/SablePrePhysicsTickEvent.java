// Stand-in for Sable: dev.ryanhcode.sable.api.event.SablePrePhysicsTickEvent, called before each
// physics step.
package dev.ryanhcode.sable.api.event;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

@FunctionalInterface
public interface SablePrePhysicsTickEvent {
    void prePhysicsTick(SubLevelPhysicsSystem system, double timeStep);
}
