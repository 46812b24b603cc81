package dev.pritavan.flow;

import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Carries entities tagged {@code drifts_in_current} along the stream current while they are in water,
 * on the server only. Each tick moves them in the flow direction by the vessel drift speed scaled by the
 * local stream speed.
 */
public final class DriftingEntities {
    private DriftingEntities() {
    }

    /** One tick of carrying: the flow direction at the entity, at the vessel drift speed scaled by the stream speed. */
    public static void carry(Entity self) {
        // The cheap checks come first and the tag lookup last. Nothing moves on the client, out of
        // water, or for untagged types.
        if (!(self.level() instanceof ServerLevel) || !self.isInWater() || !driftsInCurrent(self)) return;
        BlockPos bp = self.blockPosition();
        byte angle = StreamFlowGrid.angleForEntityPush(self.level(), bp.getX(), bp.getY(), bp.getZ());
        // -1 is the grid's marker for no flow at this block.
        if (angle == -1) return; // no flow here
        // Speed per second, converted to per tick.
        double dv = Services.PLATFORM.vesselDriftSpeed() * StreamFlowGrid.speedForPhysics(self.level(), bp.getX(), bp.getY(), bp.getZ()) / 20.0;
        // A zero or negative speed is skipped, not applied, so the entity never moves against the
        // flow.
        if (dv <= 0.0) return;
        // The move is horizontal only. MoverType.SELF sends it through the entity's normal
        // collision.
        self.move(MoverType.SELF, new Vec3(StreamFlowGrid.vx(angle) * dv, 0.0, StreamFlowGrid.vz(angle) * dv));
    }

    /** Whether the entity's type carries the {@code drifts_in_current} tag. */
    private static boolean driftsInCurrent(Entity self) {
        return self.getType().builtInRegistryHolder()
                .is(StreamsWorldgen.DRIFTS_IN_CURRENT);
    }
}
