package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.compat.CompatFeature;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;
import dev.pritavan.worldgen.compat.NoneFeatureConfiguration;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Flowing water-block orientations for vanilla rivers in {@code flowVanillaRivers} mode: in each land column of the
 * chunk that is not ocean, the water between the ocean floor and the surface is replaced by stream water facing the
 * direction the river flow field gives for that column.
 */
public class StreamRiverFlowFeature extends CompatFeature<NoneFeatureConfiguration> {

    public StreamRiverFlowFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        if (!Services.PLATFORM.flowVanillaRivers()) return false;
        // Stream water that is plain water leaves nothing to orient.
        if (Services.PLATFORM.streamWaterState(0).is(Blocks.WATER)) return false;
        var level = ctx.level();
        var classifier = RiverFlowFields.classifierFor(level.getLevel());
        var field = RiverFlowFields.orientationFor(level.getLevel());
        // The feature origin is turned into its chunk with >>4, and the whole 16x16 chunk is
        // covered.
        var cp = new ChunkPos(ctx.origin().getX() >> 4, ctx.origin().getZ() >> 4);
        int minX = cp.getMinBlockX(), minZ = cp.getMinBlockZ();
        RiverFlowFields.regionSize();
        var pos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = minX + lx, z = minZ + lz;
                // Each heightmap gives the first Y above its top block, so -1 gives the top block
                // itself.
                int surfY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                // Only columns with something above the ocean floor.
                if (surfY <= floorY) continue;
                pos.set(x, surfY, z);
                // The biome is sampled at the surface block of the column.
                if (level.getBiome(pos).is(BiomeTags.IS_OCEAN)) continue;
                int dir = RiverFlowFields.dirAt(classifier, field, x, z);
                // A negative direction means the field gives no flow here, and the column is left
                // unchanged.
                if (dir < 0) continue;
                var state = Services.PLATFORM.streamWaterState(dir);
                for (int y = surfY; y > floorY; y--) {
                    pos.set(x, y, z);
                    // Water only.
                    if (level.getBlockState(pos).is(Blocks.WATER)) {
                        // Only UPDATE_CLIENTS is passed, so neighbouring blocks are not notified
                        // of the change.
                        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
                        placed = true;
                    }
                }
            }
        }
        return placed;
    }
}
