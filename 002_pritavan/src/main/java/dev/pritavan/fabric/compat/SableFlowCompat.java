/*
 * Hooks Sable's Fabric pre-physics tick event so the shared SableFlowCore handler receives the
 * physics system, then logs the registration.
 */
package dev.pritavan.fabric.compat;

import dev.ryanhcode.sable.api.event.SablePrePhysicsTickEvent;
import dev.ryanhcode.sable.fabric.event.FabricSablePrePhysicsTickEvent;
import dev.pritavan.Constants;
import dev.pritavan.compat.SableFlowCore;

/**
 * Fabric implementation of the tiny Sable integration.
 */
public final class SableFlowCompat {
    private SableFlowCompat() {}

    public static void register() {
        // The time step dt is dropped; only the physics system reaches the handler.
        FabricSablePrePhysicsTickEvent.EVENT.register((SablePrePhysicsTickEvent) (system, dt) ->
                SableFlowCore.onPrePhysics(system));
        Constants.LOG.info("[SR-SABLE] compat registered (Sable present)");
    }
}
