package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Makes vanilla river water flow: in every non-ocean column of the chunk that holds water above the floor, plain
 * water blocks are replaced with the directional stream water state given by the river flow field
 * ({@link RiverFlowFields}). Does nothing unless rivers are generated and vanilla-river flowing is enabled.
 */
public class StreamRiverFlowFeature extends Feature<NoneFeatureConfiguration> {
    public StreamRiverFlowFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // The state for direction 0 is used as a probe: if it is plain water, replacing blocks
        // would change nothing.
        if (!Services.PLATFORM.generateRivers() || !Services.PLATFORM.flowVanillaRivers()
                || Services.PLATFORM.streamWaterState(0).is(Blocks.WATER)) {
            // disabled, or the stream water state is plain water (nothing to change)
            return false;
        }
        WorldGenLevel world = context.level();
        RiverFlowField.BiomeClass classifier = RiverFlowFields.classifierFor(world.getLevel());
        RiverFlowField.OrientationField orient = RiverFlowFields.orientationFor(world.getLevel());
        // An arithmetic shift floors negatives correctly; for example, block x = -1 falls in chunk
        // -1.
        ChunkPos chunk = new ChunkPos(context.origin().getX() >> 4, context.origin().getZ() >> 4);
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        RiverFlowFields.regionSize();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changed = false;

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = minX + dx;
                int wz = minZ + dz;
                // The worldgen heightmaps give the first y above the top block, hence the -1.
                // WORLD_SURFACE_WG counts any non-air block, including water; OCEAN_FLOOR_WG
                // counts only blocks that block motion.
                int surface = world.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz) - 1;
                int floor = world.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, wx, wz) - 1;
                if (surface <= floor) {
                    continue; // nothing above the floor in this column
                }
                pos.set(wx, surface, wz);
                // The biome is sampled at the top block of the column.
                if (world.getBiome(pos).is(BiomeTags.IS_OCEAN)) {
                    continue; // leave ocean water alone
                }
                // The direction is computed once per column, so every water block in that column
                // gets the same state.
                int dir8 = RiverFlowFields.dirAt(classifier, orient, wx, wz);
                if (dir8 < 0) {
                    continue; // no flow direction here
                }
                BlockState flow = Services.PLATFORM.streamWaterState(dir8);
                // The floor block itself is excluded, and only plain water blocks above it are
                // replaced.
                for (int y = surface; y > floor; y--) {
                    pos.set(wx, y, wz);
                    if (world.getBlockState(pos).is(Blocks.WATER)) {
                        world.setBlock(pos, flow, 2); // 2 = send to clients, no neighbour updates
                        changed = true;
                    }
                }
            }
        }
        // Returns true only if at least one block was replaced.
        return changed;
    }
}
