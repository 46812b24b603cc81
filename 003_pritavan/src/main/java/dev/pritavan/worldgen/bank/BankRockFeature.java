/*
 * Places one rock formation at the origin, then optionally toppers on it. The place method
 * dispatches on style: the exact string "spike" builds columns through placeSpike and placeColumn,
 * and any other string builds a boulder. Both shapes write through placeBlock and record, in a
 * shared map, the highest Y written in each x/z column. The topper pass reads only that map, so it
 * runs after the shape is complete, and the result reports whether any rock block was written,
 * regardless of toppers.
 */
package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Rocks: round boulders by default, or columns of rock with the style {@code "spike"},
 * optionally with a topper placed on top.
 */
public class BankRockFeature extends Feature<BankRockFeature.Config> {

    public BankRockFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource rand = context.m_225041_();
        Config config = context.m_159778_();
        BlockPos origin = context.m_159777_();

        // highest placed Y per x/z column, for the topper pass
        Map<Long, Integer> tops = new HashMap<>();
        boolean placed = "spike".equals(config.style())
            ? placeSpike(level, rand, config, origin, tops)
            : placeBoulder(level, rand, config, origin, tops);

        if (placed && config.topper().isPresent() && config.topperChance() > 0) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (var entry : tops.entrySet()) {
                // There is one roll per column, so a column gets at most one topper. It goes one
                // above the column's highest rock, if that spot is air and the state passes
                // m_60710_.
                if (rand.m_188501_() >= config.topperChance()) continue;
                pos.m_122178_(BlockPos.m_121983_(entry.getKey()), entry.getValue() + 1, BlockPos.m_122015_(entry.getKey()));
                if (level.m_8055_(pos).m_60795_()) {
                    BlockState topper = sampleState(config.topper().get(), level, rand, pos);
                    if (topper.m_60710_(level, pos)) level.m_7731_(pos, topper, 2);
                }
            }
        }
        return placed;
    }

    // Vertically flattened blob around the block below the origin, with a slightly ragged edge.
    private boolean placeBoulder(WorldGenLevel level, RandomSource rand, Config config, BlockPos origin, Map<Long, Integer> tops) {
        // Sizes below 1 are raised to 1, though the codec already bounds size to 1..8.
        int size = Math.max(1, config.size().m_214085_(rand));
        // The boulder is centered one block below the origin, so its lower part sits in the
        // ground.
        BlockPos start = origin.m_7495_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                // Each x/z column rolls 0 or 1 once, which widens the threshold for that whole
                // column and roughens the edge.
                int yOffset = rand.m_188503_(2);
                for (int y = -1; y <= size; y++) {
                    // Y counts double, which flattens the shape. With size 2 the limit is 4 or 5,
                    // so y = 1 admits only x² + z² up to 2 or 3, and y = 2 (which gives 8) is
                    // always out.
                    int ellipsoid = x * x + z * z + y * y * 2;
                    if (ellipsoid > size * size + yOffset) continue;
                    pos.m_122178_(start.m_123341_() + x, start.m_123342_() + y, start.m_123343_() + z);
                    // Only the y = -1 layer may replace solid blocks, which seats the boulder in
                    // the terrain; higher layers fill only air or replaceable spots.
                    if (placeBlock(level, rand, config, pos, y < 0)) {
                        any = true;
                        tops.merge(BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_()), pos.m_123342_(), Math::max);
                    }
                }
            }
        }
        return any;
    }

    // Spike: a main column with up to two shorter columns beside it.
    private boolean placeSpike(WorldGenLevel level, RandomSource rand, Config config, BlockPos origin, Map<Long, Integer> tops) {
        // Spikes have a size of at least 2, so the main column is at least 3 tall.
        int size = Math.max(2, config.size().m_214085_(rand));
        BlockPos start = origin.m_7495_();
        boolean any = placeColumn(level, rand, config, start, size + 1, tops);
        if (size >= 3) {
            Direction lean = Direction.Plane.HORIZONTAL.m_235690_(rand);
            // With size 6 the main column is 7 tall and the leaning one is max(2, 3) + 1 = 4. From
            // size 5 on, a third column follows, here max(2, 2) + 1 = 3. With size 3 the second
            // column is max(2, 1) + 1 = 3.
            any |= placeColumn(level, rand, config, start.m_121945_(lean), Math.max(2, size / 2) + 1, tops);
            if (size >= 5) {
                // The third column goes clockwise of lean or opposite it. The opposite case puts
                // it on the other side of the main column.
                Direction side = rand.m_188499_() ? lean.m_122427_() : lean.m_122424_();
                any |= placeColumn(level, rand, config, start.m_121945_(side), Math.max(2, size / 3) + 1, tops);
            }
        }
        return any;
    }

    private boolean placeColumn(WorldGenLevel level, RandomSource rand, Config config, BlockPos start, int height, Map<Long, Integer> tops) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int y = 0; y < height; y++) {
            pos.m_122178_(start.m_123341_(), start.m_123342_() + y, start.m_123343_());
            // only the bottom block of a column may replace solid blocks
            if (!placeBlock(level, rand, config, pos, y == 0)) {
                // A blocked upper block just ends the column and keeps what was placed. A blocked
                // bottom block can only be one holding fluid, and it aborts the column with
                // nothing written.
                if (y > 0) break;
                return false;
            }
            any = true;
            tops.merge(BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_()), pos.m_123342_(), Math::max);
        }
        return any;
    }

    // replaceSolid: the block may replace any non-fluid block, not only air or replaceable ones.
    // Blocks holding a fluid are never replaced.
    private boolean placeBlock(WorldGenLevel level, RandomSource rand, Config config, BlockPos.MutableBlockPos pos, boolean replaceSolid) {
        BlockState at = level.m_8055_(pos);
        if (!at.m_60819_().m_76178_()) return false;
        if (!replaceSolid && !at.m_60795_() && !at.m_247087_()) return false;
        level.m_7731_(pos, sampleState(config.block(), level, rand, pos), 2);
        return true;
    }

    private static BlockState sampleState(BlockStateProvider provider, WorldGenLevel level, RandomSource rand, BlockPos pos) {
        return provider.m_213972_(rand, pos);
    }

    public record Config(
            BlockStateProvider block, String style, IntProvider size,
            Optional<BlockStateProvider> topper, float topperChance) implements FeatureConfiguration {

        /**
         * Sizes are bounded to 1..8. Style defaults to boulder and size to a constant 2.
         */
        private static final Codec<IntProvider> SIZE_CODEC = IntProvider.m_146545_(1, 8);

        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockStateProvider.f_68747_.fieldOf("block").forGetter(Config::block),
                Codec.STRING.optionalFieldOf("style", "boulder").forGetter(Config::style),
                SIZE_CODEC.optionalFieldOf("size", ConstantInt.m_146483_(2)).forGetter(Config::size),
                BlockStateProvider.f_68747_.optionalFieldOf("topper").forGetter(Config::topper),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("topper_chance", 0.0F).forGetter(Config::topperChance)
        ).apply(i, Config::new));
    }
}
