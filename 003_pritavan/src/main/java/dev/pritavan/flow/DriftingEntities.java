/*
 * Pushes an entity horizontally along the stream current when called. It acts only on a
 * ServerLevel, after passing the entity check and the DRIFTS_IN_CURRENT type test. Direction comes
 * from StreamFlowGrid's angle at the entity's block, and speed is the platform drift speed times
 * the grid speed, spread over 20 ticks.
 */
package dev.pritavan.flow;

import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class DriftingEntities {

    private DriftingEntities() {}

    public static void carry(Entity self) {
        if (!(self.m_9236_() instanceof ServerLevel)) return;
        if (!self.m_20069_()) return;
        if (!driftsInCurrent(self)) return;

        BlockPos bp = self.m_20183_();
        byte angle = StreamFlowGrid.angleForEntityPush(self.m_9236_(), bp.m_123341_(), bp.m_123342_(), bp.m_123343_());
        // An angle of -1 means the grid has no push direction for this block.
        if (angle == -1) return;

        // Dividing by 20 spreads a per-second rate over the 20 server ticks in a second. Drift
        // speed 1.0 and grid speed 2.0 give 0.1 blocks per tick.
        double perTick = Services.PLATFORM.vesselDriftSpeed()
                * StreamFlowGrid.speedForPhysics(self.m_9236_(), bp.m_123341_(), bp.m_123342_(), bp.m_123343_()) / 20.0;
        if (perTick <= 0.0) return;
        // The vertical component stays 0, so only horizontal position is driven by the current.
        self.m_6478_(MoverType.SELF, new Vec3(StreamFlowGrid.vx(angle) * perTick, 0.0,
                StreamFlowGrid.vz(angle) * perTick));
    }

    private static boolean driftsInCurrent(Entity self) {

        return self.m_6095_().m_204039_(StreamsWorldgen.DRIFTS_IN_CURRENT);
    }
}
