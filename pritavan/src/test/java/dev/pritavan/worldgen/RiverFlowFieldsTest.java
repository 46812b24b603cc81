/*
 * Checks the current on vanilla rivers. Starting from a river column found near the origin, the
 * test follows the direction field in 8-block steps and requires the walk to end in a column the
 * classifier sorts as class 2, which the assertion calls the sea. It then places the river_flow
 * feature by hand on a generated chunk. The feature must report placing exactly when the platform
 * settings enable it, and the surface water must then be the platform's stream water for that
 * column's direction, or plain water otherwise.
 */
package dev.pritavan.worldgen;

import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;
import dev.pritavan.worldgen.compat.NoneFeatureConfiguration;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The current of vanilla rivers: it leads along the river to the sea, and the river_flow feature lays it down. */
class RiverFlowFieldsTest {
    /**
     * The eight neighbours in the order of the indices dirAt returns: index 0 is +x, then the list
     * turns toward +z, so d = 1 gives the offset (1, 1) and d = 6 gives (0, -1).
     */
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    @BeforeAll
    static void setUp() throws Exception {
        StreamWorld.setUp();
    }

    /** The overworld with its river engine, which installs the water probes the fields read. */
    private static ServerLevel world() {
        ServerLevel level = StreamWorld.world("world");
        // Called only so that the engine and its water probes exist; the returned engine is not
        // needed here.
        StreamsWorldgen.engine(level);
        return level;
    }

    /** A column of river water with a current, searched around the origin. */
    private static BlockPos riverColumn(ServerLevel level) {
        RiverFlowField.BiomeClass classes = RiverFlowFields.classifierFor(level);
        // Searches square rings of growing radius in steps of 8, so nearer columns come first. The
        // max(|x|,|z|) == r test keeps only each ring's border: at r = 8 these are the eight
        // columns around the origin. A column counts only if its biome is a river and it has a
        // direction.
        for (int r = 0; r < 1024; r += 8)
            for (int x = -r; x <= r; x += 8)
                for (int z = -r; z <= r; z += 8)
                    if (Math.max(Math.abs(x), Math.abs(z)) == r && level.getBiome(new BlockPos(x, 64, z)).is(BiomeTags.IS_RIVER)
                            && RiverFlowFields.dirAt(classes, RiverFlowFields.orientationFor(level), x, z) >= 0)
                        return new BlockPos(x, 64, z);
        return fail("no river near the origin");
    }

    @Test
    void theCurrentLeadsAlongTheRiverToTheSea() {
        ServerLevel level = world();
        RiverFlowField.BiomeClass classes = RiverFlowFields.classifierFor(level);
        BlockPos start = riverColumn(level);
        int x = start.getX(), z = start.getZ();
        // The walk ends once dirAt returns a negative value, meaning no current, or after 200
        // steps, which caps the walk at 1600 blocks.
        for (int step = 0, d; step < 200 && (d = RiverFlowFields.dirAt(classes, RiverFlowFields.orientationFor(level), x, z)) >= 0; step++) {
            x += DX[d] * 8;
            z += DZ[d] * 8;
        }
        assertEquals(2, classes.classify(x, z), "the current from " + start + " ends at the sea, not at " + x + "," + z);
    }

    @Test
    void riverFlowTurnsRiverWaterIntoCurrentWhereTheSettingsAsk() {
        ServerLevel level = world();
        BlockPos river = riverColumn(level);
        ChunkPos chunk = new ChunkPos(river);
        StreamWorld.generate(level, chunk, 0);
        // The feature is expected to act only when vanilla rivers are set to flow and the
        // platform's stream water differs from plain water.
        boolean on = Services.PLATFORM.flowVanillaRivers() && !Services.PLATFORM.streamWaterState(0).is(Blocks.WATER);

        // Placed at the chunk's minimum corner at y 0, the way the feature would receive its
        // origin.
        boolean placed = StreamsWorldgen.RIVER_FLOW.place(new FeaturePlaceContext<>(level, level.getChunkSource().getGenerator(),
                level.getRandom(), new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ()), NoneFeatureConfiguration.INSTANCE));

        assertEquals(on, placed);
        // The WORLD_SURFACE_WG height is one above the top non-air block, so subtracting 1 gives
        // the surface water block itself.
        BlockState surface = level.getBlockState(new BlockPos(river.getX(),
                level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, river.getX(), river.getZ()) - 1, river.getZ()));
        int d = RiverFlowFields.dirAt(RiverFlowFields.classifierFor(level), RiverFlowFields.orientationFor(level), river.getX(), river.getZ());
        assertTrue(on ? surface.equals(Services.PLATFORM.streamWaterState(d)) : surface.is(Blocks.WATER), surface.toString());
    }
}
