package dev.pritavan.worldgen;

import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.platform.Services;
import dev.pritavan.platform.TestPlatform;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;
import dev.pritavan.worldgen.compat.NoneFeatureConfiguration;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The current of vanilla rivers: it leads along the river to the sea, and the river_flow feature lays it down. */
class RiverFlowFieldsTest {
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    @AfterEach
    void forget() {
        RiverFlowFields.clear();
    }

    private static ServerLevel world(Path dir) {
        ServerLevel level = new MinecraftServer(7L, dir).overworld();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        int sea = generator.getSeaLevel();
        RiverFlowFields.setWaterProbe((x, z) -> generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level,
                level.getChunkSource().randomState()) < sea - 1);
        return level;
    }

    /** A column of river water that is not ocean, searched around the origin. */
    private static BlockPos riverColumn(ServerLevel level, RiverFlowField.BiomeClass classes) {
        for (int r = 0; r < 1024; r += 8) {
            for (int x = -r; x <= r; x += 8) {
                for (int z = -r; z <= r; z += 8) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
                    BlockPos pos = new BlockPos(x, 64, z);
                    if (level.getBiome(pos).is(BiomeTags.IS_RIVER) && classes.classify(x, z) == 0
                            && RiverFlowFields.dirAt(classes, RiverFlowFields.orientationFor(level), x, z) >= 0) return pos;
                }
            }
        }
        return fail("no river near the origin");
    }

    @Test
    void theCurrentLeadsAlongTheRiverToTheSea(@TempDir Path dir) {
        ServerLevel level = world(dir);
        RiverFlowField.BiomeClass classes = RiverFlowFields.classifierFor(level);
        RiverFlowField.OrientationField field = RiverFlowFields.orientationFor(level);
        BlockPos start = riverColumn(level, classes);
        int x = start.getX(), z = start.getZ();
        for (int step = 0; step < 200; step++) {
            int d = RiverFlowFields.dirAt(classes, field, x, z);
            if (d < 0) break;
            x += DX[d] * 8;
            z += DZ[d] * 8;
        }
        assertEquals(2, classes.classify(x, z), "the current from " + start + " ends at the sea, not at " + x + "," + z);
    }

    @Test
    void riverFlowTurnsRiverWaterIntoCurrentWhereTheSettingsAsk(@TempDir Path dir) throws Exception {
        TestPlatform.configDirectory();
        ServerLevel level = world(dir);
        RiverFlowField.BiomeClass classes = RiverFlowFields.classifierFor(level);
        BlockPos river = riverColumn(level, classes);
        ChunkPos chunk = new ChunkPos(river);
        level.getChunkSource().getChunk(chunk.x, chunk.z, ChunkStatus.FULL, true);
        boolean on = Services.PLATFORM.flowVanillaRivers() && !Services.PLATFORM.streamWaterState(0).is(Blocks.WATER);

        boolean placed = new StreamRiverFlowFeature(NoneFeatureConfiguration.CODEC).place(new FeaturePlaceContext<>(level, level.getChunkSource().getGenerator(),
                level.getRandom(), new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ()), NoneFeatureConfiguration.INSTANCE));

        assertEquals(on, placed);
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, river.getX(), river.getZ()) - 1;
        BlockState surface = level.getBlockState(new BlockPos(river.getX(), top, river.getZ()));
        int d = RiverFlowFields.dirAt(classes, RiverFlowFields.orientationFor(level), river.getX(), river.getZ());
        assertTrue(on ? surface.equals(Services.PLATFORM.streamWaterState(d)) : surface.is(Blocks.WATER), surface.toString());
    }
}
