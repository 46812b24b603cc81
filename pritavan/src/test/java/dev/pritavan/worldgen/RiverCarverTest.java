/*
 * Builds test worlds with the river carver placed at the LAKES decoration step and checks three
 * outcomes. A planned channel above sea level ends up as water with air above it. A channel that
 * the carver lifts toward a nearby lake keeps a current up to its topmost water block. A chunk
 * with no corridor or lake near it matches, block for block, the same chunk of a world without the
 * feature. Each test makes its own named world through StreamWorld, asks that world's river engine
 * for a suitable column, and forces the chunks to full status before reading blocks.
 */
package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.flow.StreamFlowGrid;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.GenerationStep;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** A world with the river feature at the LAKES step: planned channels are carved and filled, the rest is left alone. */
class RiverCarverTest {
    /**
     * Runs once before the tests, because every world below needs the mod's features registered
     * and the bank-style registry added.
     */
    @BeforeAll
    static void setUp() throws Exception {
        StreamWorld.setUp();
    }

    /**
     * Scans a 41 by 41 square of chunks around the origin and returns the first where both the
     * corridor and the lake query come back negative. cx << 4 turns a chunk index into its lowest
     * block coordinate, so chunk 3 starts at block 48 and chunk -1 at block -16.
     */
    private static ChunkPos chunkWithoutPlans(RiverEngine engine) {
        for (int cx = -20; cx <= 20; cx++)
            for (int cz = -20; cz <= 20; cz++)
                if (!engine.corridorNearChunk(cx << 4, cz << 4, 16) && !engine.lakeNearChunk(cx << 4, cz << 4, 16))
                    return new ChunkPos(cx, cz);
        // fail throws, and its generic return type lets the method end in a return statement.
        return fail("every chunk near the origin is planned");
    }

    @Test
    void aPlannedChannelIsCarvedAndFilledWithWater() {
        ServerLevel level = StreamWorld.world("world", GenerationStep.Decoration.LAKES, StreamsWorldgen.RIVER_PLACED);
        // The column lies above sea level and outside any lake, so water found there can only come
        // from the carver.
        BlockPos surface = StreamWorld.channelAboveSea(StreamsWorldgen.engine(level));
        // Radius 0 generates only the chunk that holds the column.
        StreamWorld.generate(level, new ChunkPos(surface), 0);

        assertTrue(level.getFluidState(surface).is(FluidTags.WATER), "water at the planned surface " + surface);
        assertTrue(level.getBlockState(surface.above()).isAir(), "open sky over the channel at " + surface);
    }

    @Test
    void aStreamRaisedToMeetALakeCarriesItsCurrentUpToItsTopWaterBlock() {
        ServerLevel level = StreamWorld.world("lakeside", GenerationStep.Decoration.LAKES, StreamsWorldgen.RIVER_PLACED);
        RiverEngine engine = StreamsWorldgen.engine(level);
        // The carver raises a channel beside a still lake toward the lake's level, above its planned surface.
        BlockPos top = null;
        // Steps every fourth block over a 1601 by 1601 square and stops at the first column where
        // the carver actually put water above the planned surface.
        for (int x = -800; x <= 800 && top == null; x += 4)
            for (int z = -800; z <= 800 && top == null; z += 4) {
                ColumnPlan plan = engine.plan(x, z);
                if (!plan.inChannel() || RiverCarverFeature.nearbyLakeLevel(engine, x, z, level.getMinY(), level.getMaxY()) <= plan.waterSurfaceY()) continue;
                // The shift floors toward negative infinity, so block -1 falls in chunk -1, not
                // chunk 0.
                StreamWorld.generate(level, new ChunkPos(x >> 4, z >> 4), 0);
                BlockPos above = new BlockPos(x, plan.waterSurfaceY() + 1, z);
                while (level.getFluidState(above).is(FluidTags.WATER)) above = above.above();
                // Example: with a planned surface of 70 and water at 71 and 72, the walk stops at
                // 73, which is above 71, so top becomes 72. With no water at 71 the search moves
                // on.
                if (above.getY() > plan.waterSurfaceY() + 1) top = above.below();
            }
        if (top == null) fail("no stream raised to meet a lake near the origin");
        // The flow grid for the chunk holding top is built before the push angle is read, because
        // the angle is looked up from that grid.
        StreamFlowGrid.getOrBuild(level, engine, (x, z) -> 0, null, false, top.getX() >> 4, top.getZ() >> 4);
        assertNotEquals(StreamFlowGrid.NONE, StreamFlowGrid.angleForEntityPush(level, top.getX(), top.getY(), top.getZ()), "current at " + top);
    }

    @Test
    void aChunkWithNothingPlannedIsLeftAsTheTerrainMadeIt() {
        ServerLevel carved = StreamWorld.world("bare", GenerationStep.Decoration.LAKES, StreamsWorldgen.RIVER_PLACED);
        // Same seed and no added features, so this world gives the terrain the carved world has to
        // match wherever nothing was planned.
        ServerLevel plain = StreamWorld.world("plain");
        ChunkPos chunk = chunkWithoutPlans(StreamsWorldgen.engine(carved));
        StreamWorld.generate(carved, chunk, 0);
        StreamWorld.generate(plain, chunk, 0);
        // Compares every column of the chunk from the minimum to the maximum Y, both ends
        // included.
        for (int x = chunk.getMinBlockX(); x < chunk.getMinBlockX() + 16; x++)
            for (int z = chunk.getMinBlockZ(); z < chunk.getMinBlockZ() + 16; z++)
                for (int y = carved.getMinY(); y <= carved.getMaxY(); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    assertEquals(plain.getBlockState(pos), carved.getBlockState(pos), pos.toString());
                }
    }
}
