/*
 * Checks the current at the surface of a baked stream column and how CurrentPush scales it per
 * entity. The flow's length must equal the physics speed, and the flow must point mostly
 * downstream. The drowned and the boat take their factors from StreamsSettings, and the item's
 * factor is 1.0.
 */
package dev.pritavan.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.config.StreamsSettings;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The push the current gives what floats in it: the stream's flow, scaled per kind of entity. */
class CurrentPushTest {
    @Test
    void anEntityAnItemAndABoatArePushedDownstreamEachAtItsOwnStrength() throws Exception {
        // This class has no @BeforeAll, so it prepares the test config directory itself before any
        // flow is baked.
        StreamFlowTest.platform();
        StreamFlowTest.Stream s = StreamFlowTest.bakedStream();
        int y = s.plan().waterSurfaceY();
        BlockPos pos = new BlockPos(s.x(), y, s.z());
        double speed = StreamFlowGrid.speedForPhysics(s.level(), s.x(), y, s.z());
        // With Vec3.ZERO as the last argument, the result is expected to be the stream's flow
        // alone, so its length is compared with speed on its own.
        Vec3 flow = StreamFlowGrid.imposedFlow(s.level(), pos, Fluids.WATER.defaultFluidState(),
                StreamFlowGrid.angleForEntityPush(s.level(), s.x(), y, s.z()), speed, Vec3.ZERO);
        // This is the segment's horizontal unit direction from its first end to its second, which
        // the test takes as downstream.
        Vec3 downstream = new Vec3(s.segment().x2() - s.segment().x1(), 0, s.segment().z2() - s.segment().z1()).normalize();
        Map<EntityType<?>, Double> strength = Map.of(EntityType.DROWNED, StreamsSettings.mobPush(),
                EntityType.ITEM, 1.0, EntityType.OAK_BOAT, StreamsSettings.boatPush());
        assertEquals(speed, flow.length(), 1e-9);
        // The 0.7 bound lets the flow bend up to about 45 degrees from the segment line, since cos
        // 45° ≈ 0.707.
        assertTrue(flow.dot(downstream) > 0.7 * speed, "the current runs downstream");
        strength.forEach((type, expected) ->
                assertEquals(expected, CurrentPush.factor(type.create(s.level())), 1e-9, type.toShortString()));
    }
}
