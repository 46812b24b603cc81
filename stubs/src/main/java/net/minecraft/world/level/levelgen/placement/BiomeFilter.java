// Stand-in for Minecraft: BiomeFilter, keeps positions whose biome holds the feature being placed.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class BiomeFilter extends PlacementModifier {
    private static final BiomeFilter INSTANCE = new BiomeFilter();

    public static BiomeFilter biome() { return INSTANCE; }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        PlacedFeature top = context.topFeature();
        // Without a top feature the stub keeps pos; Minecraft's BiomeFilter throws instead.
        if (top == null) return Stream.of(pos);
        return context.getLevel().getBiome(pos).value().getGenerationSettings().hasFeature(top) ? Stream.of(pos) : Stream.of();
    }
}
