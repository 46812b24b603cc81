// Stand-in for NeoForge: EntityTeleportEvent, fired on the game bus before an entity teleports.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public class EntityTeleportEvent extends Event {
    private final Entity entity;
    private final ServerLevel targetLevel;
    private final double targetX;
    private final double targetZ;

    /**
     * targetY is dropped here; NeoForge's event keeps it and offers getTargetY.
     */
    public EntityTeleportEvent(Entity entity, ServerLevel targetLevel, double targetX, double targetY, double targetZ) {
        this.entity = entity;
        this.targetLevel = targetLevel;
        this.targetX = targetX;
        this.targetZ = targetZ;
    }

    public Entity getEntity() { return entity; }

    public ServerLevel getTargetLevel() { return targetLevel; }

    public double getTargetX() { return targetX; }

    public double getTargetZ() { return targetZ; }
}
