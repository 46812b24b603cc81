// Stand-in for Minecraft: TreeFeature, reduced to a small oak (trunk and leaf blob) on dirt.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Minecraft's TreeFeature is configured by a TreeConfiguration; this stub takes none and always
 * grows one small oak with a trunk of 4 to 6 logs.
 */
public class TreeFeature extends Feature<NoneFeatureConfiguration> {
    public TreeFeature() { super(NoneFeatureConfiguration.CODEC); }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        if (!level.getBlockState(origin.below()).is(BlockTags.DIRT)) return false;
        int height = 4 + context.random().nextInt(3);
        for (int dy = 0; dy <= height; dy++) {
            if (!free(level.getBlockState(origin.above(dy)))) return false;
        }
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int r = dy > height - 1 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = origin.offset(dx, dy, dz);
                    if (free(level.getBlockState(p))) level.setBlock(p, leaves, 19);
                }
            }
        }
        for (int dy = 0; dy < height; dy++) level.setBlock(origin.above(dy), Blocks.OAK_LOG.defaultBlockState(), 19);
        level.setBlock(origin.below(), Blocks.DIRT.defaultBlockState(), 19);
        return true;
    }

    private static boolean free(BlockState s) { return s.isAir() || s.is(BlockTags.REPLACEABLE_BY_TREES); }
}
