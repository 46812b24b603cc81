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
 * Orients the vanilla rivers in a chunk to follow the flow field: water blocks between the
 * surface and the ocean floor of each non-ocean column are replaced with the platform's
 * directional stream water for the column's flow direction.
 *
 * <p>Columns without a direction, and ocean columns, keep their original blocks.
 */
public class StreamRiverFlowFeature extends Feature<NoneFeatureConfiguration> {

    public StreamRiverFlowFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Disabled in config: report that nothing was placed.
        if (!Services.PLATFORM.flowVanillaRivers()) return false;
        // Nothing to orient when the platform's stream water is plain water.
        if (Services.PLATFORM.streamWaterState(0).m_60713_(Blocks.f_49990_)) return false;
        WorldGenLevel level = context.m_159774_();
        RiverFlowField.BiomeClass cls = RiverFlowFields.classifierFor(level.m_6018_());
        RiverFlowField.OrientationField orientField = RiverFlowFields.orientationFor(level.m_6018_());
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        int baseX = chunk.m_45604_();
        int baseZ = chunk.m_45605_();
        RiverFlowFields.regionSize();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean touched = false;

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = baseX + x, wz = baseZ + z;
                // Heightmap heights are one above the top block, so subtracting 1 gives the block
                // itself. The world-surface map counts water; the ocean-floor map doesn't.
                int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, wx, wz) - 1;
                int floorY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, wx, wz) - 1;
                // Equal heights mean no fluid sits above the floor in this column.
                if (surfaceY <= floorY) continue;

                // Never touch ocean water.
                pos.m_122178_(wx, surfaceY, wz);
                // Only the biome at the surface block is checked; an ocean there skips the whole
                // column.
                if (level.m_204166_(pos).m_203656_(BiomeTags.f_207603_)) continue;

                int dir = RiverFlowFields.dirAt(cls, orientField, wx, wz);
                // A negative direction means the field gives this column no flow.
                if (dir < 0) continue;
                BlockState flowWater = Services.PLATFORM.streamWaterState(dir);
                // Stops above floorY, so the floor block is never replaced. Only plain water is
                // swapped; other blocks in the span stay.
                for (int y = surfaceY; y > floorY; y--) {
                    pos.m_122178_(wx, y, wz);
                    if (level.m_8055_(pos).m_60713_(Blocks.f_49990_)) {
                        // Flag 2 sends the change to clients without triggering neighbour block
                        // updates.
                        level.m_7731_(pos, flowWater, 2);
                        touched = true;
                    }
                }
            }
        }
        // True only if at least one block was replaced.
        return touched;
    }
}
