// Stand-in for Sable: dev.ryanhcode.sable.fabric.event.FabricSablePrePhysicsTickEvent, the Fabric
// event of Sable's pre-physics tick.
package dev.ryanhcode.sable.fabric.event;

import dev.ryanhcode.sable.api.event.SablePrePhysicsTickEvent;
import net.fabricmc.fabric.api.event.Event;

public final class FabricSablePrePhysicsTickEvent {
    public static final Event<SablePrePhysicsTickEvent> EVENT = new Event<>(listeners -> (system, timeStep) -> {
        for (SablePrePhysicsTickEvent l : listeners) l.prePhysicsTick(system, timeStep);
    });

    private FabricSablePrePhysicsTickEvent() {
    }
}
