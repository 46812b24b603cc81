/*
 * Surrounds the baked stream's column with a 9 by 9 sheet of water, one block deep with three
 * blocks of air above it. Single entities are then moved by one DriftingEntities.carry call, and
 * their displacement is measured. A boat must move along the baked flow angle and stay level, and
 * a guardian, which lacks the drift tag, must not move at all.
 */
package dev.pritavan.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Entities in the current of a baked stream, carried by {@link DriftingEntities}. */
class DriftingEntitiesTest {
    static StreamFlowTest.Stream stream;
    /**
     * This is the water surface height of the stream column, used as the base of every test
     * entity's spawn height.
     */
    static int y;

    @BeforeAll
    static void pool() throws Exception {
        StreamFlowTest.platform();
        stream = StreamFlowTest.bakedStream();
        y = stream.plan().waterSurfaceY();
        // Open water around the stream column: one layer of water with air above it.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                stream.level().setBlock(new BlockPos(stream.x() + dx, y, stream.z() + dz), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int up = 1; up <= 3; up++) {
                    stream.level().setBlock(new BlockPos(stream.x() + dx, y + up, stream.z() + dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** How far one carry moves an entity of the type standing in the stream column. */
    static Vec3 carried(EntityType<?> type) throws Exception {
        // Bakes the chunk's flow again in case another test cleared the flow cache, and returns
        // the same shared stream.
        StreamFlowTest.bakedStream();
        Entity entity = type.create(stream.level());
        // The entity is placed at the column's centre, 0.1 above the base of the surface water
        // block, so it sits in the water.
        entity.setPos(stream.x() + 0.5, y + 0.1, stream.z() + 0.5);
        // The base tick runs before the starting position is read, so only the carry's movement is
        // measured.
        entity.baseTick();
        Vec3 before = entity.position();
        DriftingEntities.carry(entity);
        return entity.position().subtract(before);
    }

    @Test
    void aBoatIsCarriedDownstreamAtTheVesselDriftSpeed() throws Exception {
        Vec3 moved = carried(EntityType.OAK_BOAT);
        byte angle = StreamFlowGrid.angleForEntityPush(stream.level(), stream.x(), y, stream.z());
        assertNotEquals(StreamFlowGrid.NONE, angle);
        // The expected move per tick is drift speed times physics speed, divided by 20 ticks a
        // second; for example, a drift of 1.0 and a speed of 0.4 give 0.02 blocks.
        double perTick = Services.PLATFORM.vesselDriftSpeed()
                * StreamFlowGrid.speedForPhysics(stream.level(), stream.x(), y, stream.z()) / 20.0;
        assertEquals(StreamFlowGrid.vx(angle) * perTick, moved.x, 1e-6);
        assertEquals(StreamFlowGrid.vz(angle) * perTick, moved.z, 1e-6);
        // The carry must move the boat only horizontally.
        assertEquals(0.0, moved.y, 1e-9);
    }

    @Test
    void aTypeTheCurrentIgnoresStaysPut() throws Exception {
        // This checks the test's premise, because if guardians carried DRIFTS_IN_CURRENT the zero
        // move below would prove nothing.
        assertFalse(EntityType.GUARDIAN.is(StreamsWorldgen.DRIFTS_IN_CURRENT));
        assertEquals(Vec3.ZERO, carried(EntityType.GUARDIAN));
    }
}
