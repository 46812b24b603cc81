package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.GenerationStep;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** A world with the river feature at the LAKES step: planned channels are carved and filled, the rest is left alone. */
class RiverCarverTest {
    @BeforeAll
    static void setUp() throws Exception {
        StreamWorld.setUp();
    }

    private static ChunkPos chunkWithoutPlans(RiverEngine engine) {
        for (int cx = -20; cx <= 20; cx++)
            for (int cz = -20; cz <= 20; cz++)
                if (!engine.corridorNearChunk(cx << 4, cz << 4, 16) && !engine.lakeNearChunk(cx << 4, cz << 4, 16))
                    return new ChunkPos(cx, cz);
        return fail("every chunk near the origin is planned");
    }

    @Test
    void aPlannedChannelIsCarvedAndFilledWithWater() {
        ServerLevel level = StreamWorld.world("world", GenerationStep.Decoration.LAKES, StreamsWorldgen.RIVER_PLACED);
        BlockPos surface = StreamWorld.channelAboveSea(StreamsWorldgen.engine(level));
        StreamWorld.generate(level, new ChunkPos(surface), 0);

        assertTrue(level.getFluidState(surface).is(FluidTags.WATER), "water at the planned surface " + surface);
        assertTrue(level.getBlockState(surface.above()).isAir(), "open sky over the channel at " + surface);
    }

    @Test
    void aChunkWithNothingPlannedIsLeftAsTheTerrainMadeIt() {
        ServerLevel carved = StreamWorld.world("bare", GenerationStep.Decoration.LAKES, StreamsWorldgen.RIVER_PLACED);
        ServerLevel plain = StreamWorld.world("plain");
        ChunkPos chunk = chunkWithoutPlans(StreamsWorldgen.engine(carved));
        StreamWorld.generate(carved, chunk, 0);
        StreamWorld.generate(plain, chunk, 0);
        for (int x = chunk.getMinBlockX(); x < chunk.getMinBlockX() + 16; x++)
            for (int z = chunk.getMinBlockZ(); z < chunk.getMinBlockZ() + 16; z++)
                for (int y = carved.getMinY(); y <= carved.getMaxY(); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    assertEquals(plain.getBlockState(pos), carved.getBlockState(pos), pos.toString());
                }
    }
}
