/*
 * Lays a fallen log on the ground, starting at the origin and heading in a random horizontal
 * direction. The place method first measures the run, which stops at blocked or poorly supported
 * spots, and writes nothing if fewer than two positions fit. It then lays logs along the run's
 * axis. A roll against tree_chance chooses the decoration: placeBranches adds a stump, roots,
 * branches and leaf blobs, while placeLeaves scatters single leaves. Toppers come last, so they
 * sit on the finished logs, and every log or leaf write goes through placeLog or placeLeaf, which
 * check the target spot first.
 */
package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Fallen logs: short runs of logs across the floor. With {@code tree_chance} the run gets an
 * upright stump, side branches and leaf blobs at the far end; otherwise leaves are scattered along
 * the sides of the run. The topper sits on a random subset of the run.
 */
public class BankFallenLogFeature extends Feature<BankFallenLogFeature.Config> {

    public BankFallenLogFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource rand = context.m_225041_();
        Config config = context.m_159778_();
        BlockPos origin = context.m_159777_();

        Direction dir = Direction.Plane.HORIZONTAL.m_235690_(rand);
        // The treeChance > 0 test short-circuits, so no random float is drawn when tree_chance is
        // 0.
        boolean live = config.treeChance() > 0 && rand.m_188501_() < config.treeChance();
        // A live log is two blocks longer. With the default length of 3 to 5 the target becomes 5
        // to 7, before the run loop may cut it short.
        int lengthTarget = config.length().m_214085_(rand) + (live ? 2 : 0);

        List<BlockPos> run = new ArrayList<>(lengthTarget);
        // gap counts consecutive positions whose block below fails the test against Direction.UP;
        // any supported position resets it to 0.
        int gap = 0;
        for (int i = 0; i < lengthTarget; i++) {
            BlockPos pos = origin.m_5484_(dir, i);
            BlockState at = level.m_8055_(pos);
            // The run ends at the first spot holding fluid or that is neither air nor replaceable,
            // so logs never cut into terrain.
            if (!at.m_60819_().m_76178_() || (!at.m_60795_() && !at.m_247087_())) break;
            BlockPos below = pos.m_7495_();
            gap = level.m_8055_(below).m_60783_(level, below, Direction.UP) ? 0 : gap + 1;
            // Up to two unsupported positions in a row are allowed, so a log can overhang a dip.
            // For example, supported, unsupported, unsupported, unsupported gives a run of three,
            // breaking at index 3 when gap reaches 3.
            if (gap > 2) break;
            run.add(pos);
        }
        // Nothing has been written yet, so a run shorter than two leaves the world untouched and
        // reports failure.
        if (run.size() < 2) return false;

        for (BlockPos pos : run) {
            // Every run log lies along the axis of dir, whichever of the two opposite directions
            // was picked.
            placeLog(level, rand, config, pos, dir.m_122434_());
        }

        if (live) {
            placeBranches(level, rand, config, run, dir);
        } else {
            placeLeaves(level, rand, config, run, dir);
        }

        // toppers on a random subset of the run
        if (config.topper().isPresent() && config.topperChance() > 0) {
            for (BlockPos pos : run) {
                BlockPos above = pos.m_7494_();
                // Each run position is rolled separately and needs air above. A topper is written
                // only if the sampled state passes its m_60710_ check at that spot.
                if (rand.m_188501_() < config.topperChance() && level.m_8055_(above).m_60795_()) {
                    BlockState topper = sampleState(config.topper().get(), level, rand, above);
                    if (topper.m_60710_(level, above)) {
                        level.m_7731_(above, topper, 2);
                    }
                }
            }
        }
        return true;
    }

    // Leaves above and on either side of a branchless run, each rolled against leaves_chance.
    private void placeLeaves(WorldGenLevel level, RandomSource rand, Config config, List<BlockPos> run, Direction dir) {
        // Without a leaves provider, or with leaves_chance 0, no random values are drawn here.
        if (config.leaves().isEmpty() || config.leavesChance() <= 0) return;
        Direction side = dir.m_122427_();
        // The loop starts at index 1, so the first log never gets leaves. Each later log has three
        // candidate spots (above and both sides), each rolled independently.
        for (int i = 1; i < run.size(); i++) {
            BlockPos pos = run.get(i);
            for (BlockPos spot : new BlockPos[]{pos.m_7494_(), pos.m_121945_(side), pos.m_121945_(side.m_122424_())}) {
                if (rand.m_188501_() < config.leavesChance()) {
                    placeLeaf(level, rand, config, spot);
                }
            }
        }
    }

    private void placeBranches(WorldGenLevel level, RandomSource rand, Config config, List<BlockPos> run, Direction dir) {
        // upright stump of one or two logs at the start of the run
        BlockPos start = run.get(0);
        // far always differs from start, because the run has at least two entries.
        BlockPos far = run.get(run.size() - 1);
        // The stump is 1 or 2 upright logs stacked directly above the first log.
        int saplingTall = 1 + rand.m_188503_(2);
        for (int i = 1; i <= saplingTall; i++) {
            placeLog(level, rand, config, start.m_6630_(i), Direction.Axis.Y);
        }
        // small roots splaying out at the base
        for (Direction root : new Direction[]{dir.m_122427_(), dir.m_122428_(), dir.m_122424_()}) {
            // Each of the three directions (both sides, and backward away from the run) gets a
            // root with a 1 in 2 chance, lying along its own axis.
            if (rand.m_188499_()) placeLog(level, rand, config, start.m_121945_(root), root.m_122434_());
        }
        // branches off along the run, alternating sides
        boolean left = rand.m_188499_();
        // Branches skip the first two logs and the last one, so a run of 5 only tries indices 2
        // and 3, and runs of 3 or fewer get none. Each candidate is dropped with a 1 in 3 chance.
        for (int i = 2; i < run.size() - 1; i++) {
            if (rand.m_188503_(3) == 0) continue;
            Direction side = left ? dir.m_122427_() : dir.m_122428_();
            // Sides alternate only between attempted branches, because dropped indices continue
            // before the toggle.
            left = !left;
            BlockPos branchRoot = run.get(i).m_121945_(side);
            // A branch blocked by terrain gets no twig and no leaves.
            if (placeLog(level, rand, config, branchRoot, side.m_122434_())) {
                if (rand.m_188499_()) {
                    // a little upright twig
                    placeLog(level, rand, config, branchRoot.m_7494_(), Direction.Axis.Y);
                    // Leaves gather round the twig top when there is one, otherwise round the
                    // branch itself.
                    placeLeafBlob(level, rand, config, branchRoot.m_7494_(), 1);
                } else {
                    placeLeafBlob(level, rand, config, branchRoot, 1);
                }
            }
        }
        // leaf blobs above and beyond the far end
        placeLeafBlob(level, rand, config, far.m_7494_(), 2);
        placeLeafBlob(level, rand, config, far.m_121945_(dir), 1);
    }

    // Blob of leaves within a diamond around the center; each cell is kept with a 3 in 4 chance.
    private void placeLeafBlob(WorldGenLevel level, RandomSource rand, Config config, BlockPos center, int radius) {
        if (config.leaves().isEmpty()) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The box limits each axis to radius, while the diamond test allows a coordinate sum of
        // radius + 1. Radius 1 therefore keeps 19 cells (the 8 corners drop out) and radius 2
        // keeps 57.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > radius + 1) continue;
                    if (rand.m_188503_(4) == 0 && !(dx == 0 && dy == 0 && dz == 0 && radius > 0)) continue;
                    // The center cell is never filled, whatever the roll above. That leaves 18
                    // candidates at radius 1 and 56 at radius 2, and placeLeaf further limits them
                    // to air.
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    placeLeaf(level, rand, config, pos.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz));
                }
            }
        }
    }

    private boolean placeLog(WorldGenLevel level, RandomSource rand, Config config, BlockPos pos, Direction.Axis axis) {
        BlockState at = level.m_8055_(pos);
        // This is the same blocked-spot test as the run loop. Returning false lets placeBranches
        // skip decorating a branch that was not placed.
        if (!at.m_60819_().m_76178_() || (!at.m_60795_() && !at.m_247087_())) return false;
        BlockState state = sampleState(config.log(), level, rand, pos);
        // Sampled states without the f_61365_ property are written unchanged, so blocks without
        // that property also work as logs.
        if (state.m_61138_(BlockStateProperties.f_61365_)) {
            state = state.m_61124_(BlockStateProperties.f_61365_, axis);
        }
        level.m_7731_(pos, state, 2);
        return true;
    }

    private void placeLeaf(WorldGenLevel level, RandomSource rand, Config config, BlockPos pos) {
        if (config.leaves().isEmpty()) return;
        // Leaves go only into air, never into replaceable blocks, unlike logs.
        if (!level.m_8055_(pos).m_60795_()) return;
        BlockState leaf = sampleState(config.leaves().get(), level, rand, pos);
        if (leaf.m_61138_(BlockStateProperties.f_61447_)) {
            leaf = leaf.m_61124_(BlockStateProperties.f_61447_, true);
        }
        level.m_7731_(pos, leaf, 2);
    }

    private static BlockState sampleState(BlockStateProvider provider, WorldGenLevel level, RandomSource rand, BlockPos pos) {
        return provider.m_213972_(rand, pos);
    }

    /**
     * The codec limits every chance to 0..1 and defaults it to 0. Scattered leaves and toppers
     * therefore need both a provider and a positive chance, while the leaf blobs on live logs need
     * only the leaves provider.
     */
    public record Config(
            BlockStateProvider log, IntProvider length, float treeChance,
            Optional<BlockStateProvider> leaves, float leavesChance,
            Optional<BlockStateProvider> topper, float topperChance) implements FeatureConfiguration {

        /**
         * Any length provider is bounded to 2 through 26, and the default is uniform 3 to 5.
         */
        private static final Codec<IntProvider> LENGTH_CODEC = IntProvider.m_146545_(2, 26);

        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockStateProvider.f_68747_.fieldOf("log").forGetter(Config::log),
                LENGTH_CODEC.optionalFieldOf("length", UniformInt.m_146622_(3, 5)).forGetter(Config::length),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("tree_chance", 0.0F).forGetter(Config::treeChance),
                BlockStateProvider.f_68747_.optionalFieldOf("leaves").forGetter(Config::leaves),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("leaves_chance", 0.0F).forGetter(Config::leavesChance),
                BlockStateProvider.f_68747_.optionalFieldOf("topper").forGetter(Config::topper),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("topper_chance", 0.0F).forGetter(Config::topperChance)
        ).apply(i, Config::new));
    }
}
