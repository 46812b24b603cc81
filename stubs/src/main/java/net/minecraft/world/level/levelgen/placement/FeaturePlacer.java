// Stand-in for Minecraft: FeaturePlacer, places placed features into a world being generated: runs the
// placement modifiers, then the feature at each position.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public class FeaturePlacer {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;

    public FeaturePlacer(WorldGenLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    /** Places {@code placed} from {@code origin}; with {@code biomeCheck} the biome filter sees the feature. */
    public boolean place(PlacedFeature placed, RandomSource random, BlockPos origin, boolean biomeCheck) {
        PlacementContext context = new PlacementContext(level, generator, biomeCheck ? placed : null);
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placed.placement()) {
            positions = positions.flatMap(p -> modifier.getPositions(context, random, p));
        }
        ConfiguredFeature<?, ?> configured = placed.feature().value();
        boolean[] placedAny = {false};
        positions.forEach(p -> {
            if (configured.place(level, generator, random, p)) placedAny[0] = true;
        });
        return placedAny[0];
    }
}
