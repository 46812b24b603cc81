// Stand-in for Minecraft: FeaturePlacer, places placed features into a world being generated: runs the
// placement modifiers, then the feature at each position (with the configured feature's configuration).
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public class FeaturePlacer {
    private static final ThreadLocal<ConfiguredFeature<?, ?>> PLACING = new ThreadLocal<>();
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
        ConfiguredFeature<?, ?> outer = PLACING.get();
        PLACING.set(configured);
        boolean placedAny = false;
        try {
            for (BlockPos p : positions.toList()) {
                if (configured.feature().place(level, generator, random, p)) placedAny = true;
            }
        } finally {
            PLACING.set(outer);
        }
        return placedAny;
    }

    /** The configured feature being placed on this thread, whose configuration Feature.place uses. */
    public static ConfiguredFeature<?, ?> placing() { return PLACING.get(); }
}
