/*
 * Places a fallen log on the ground: a straight run of logs laid in one random horizontal
 * direction from the origin. The log is decorated either with scattered leaves or, when the tree
 * roll succeeds, with a stump, roots, side branches and leaf blobs. place scans the whole run
 * before writing any block, so every later step works from the same positions list, whose first
 * entry is the origin end. Logs go through placeLog, which accepts only air or replaceable cells.
 * Leaves go through placeLeaf, which accepts only air.
 */
package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pritavan.worldgen.compat.CompatFeature;
import dev.pritavan.worldgen.compat.FeatureConfiguration;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class BankFallenLogFeature extends CompatFeature<BankFallenLogFeature.Config> {
	public BankFallenLogFeature(Codec<Config> codec) {
		super(codec);
	}

	@Override
	public boolean place(FeaturePlaceContext<Config> context) {
		WorldGenLevel level = context.level();
		RandomSource random = context.random();
		Config config = context.config();
		BlockPos origin = context.origin();

		// The direction is drawn once and is shared by the scan, the log axis and the side choices
		// in the helpers.
		Direction direction = Direction.Plane.HORIZONTAL.getRandomDirection(random);
		// The extra greater-than-zero test keeps a zero tree chance from using up a random draw.
		// With a trunk the run gets two extra cells, so a sampled length of 4 scans up to 6 cells.
		boolean hasTrunk = config.treeChance() > 0.0F && random.nextFloat() < config.treeChance();
		int maxLength = config.length().sample(random) + (hasTrunk ? 2 : 0);

		List<BlockPos> positions = new ArrayList<>(maxLength);
		int airGap = 0;

		// The scan stops at the first fluid or non-replaceable block. A cell whose block below has
		// no sturdy top counts as overhang. The third overhanging cell in a row ends the run, so a
		// log sticks out at most two cells over a drop.
		for (int i = 0; i < maxLength; i++) {
			BlockPos pos = origin.relative(direction, i);
			BlockState state = level.getBlockState(pos);
			if (!state.getFluidState().isEmpty() || (!state.isAir() && !state.canBeReplaced())) {
				break;
			}

			BlockPos below = pos.below();
			BlockState ground = level.getBlockState(below);
			boolean supported = ground.isFaceSturdy(level, below, Direction.UP);
			if (!supported) airGap++;
			else airGap = 0;
			if (airGap > 2) break;

			positions.add(pos);
		}

		// A single cell makes no log, and returning false reports that nothing was placed.
		if (positions.size() < 2) {
			return false;
		}

		// Every scanned cell gets a log lying along the travel axis.
		for (BlockPos pos : positions) {
			placeLog(level, random, config, pos, direction.getAxis());
		}

		if (hasTrunk) {
			placeBranches(level, random, config, positions, direction);
		} else {
			placeLeaves(level, random, config, positions, direction);
		}

		// Toppers are rolled separately for each log cell. One is placed only into air above the
		// log and only if the sampled state can survive there, so leaves placed earlier can take
		// that spot.
		if (config.topper().isPresent() && config.topperChance() > 0.0F) {
			for (BlockPos pos : positions) {
				BlockPos above = pos.above();
				if (random.nextFloat() < config.topperChance() && level.getBlockState(above).isAir()) {
					BlockState topper = sampleState(config.topper().get(), level, random, above);
					if (topper.canSurvive(level, above)) {
						// Flag 2 sends the change to clients without triggering neighbour updates.
						level.setBlock(above, topper, 2);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Skips the first log. Above and to both sides of every other log, each of the three spots is
	 * rolled separately against leavesChance. A missing leaves provider or a zero chance skips all
	 * of them.
	 */
	private void placeLeaves(
			WorldGenLevel level,
			RandomSource random,
			Config config,
			List<BlockPos> positions,
			Direction direction
	) {
		if (config.leaves().isEmpty() || config.leavesChance() <= 0.0F) return;

		Direction side = direction.getClockWise();
		for (int i = 1; i < positions.size(); i++) {
			BlockPos pos = positions.get(i);
			for (BlockPos target : new BlockPos[]{
					pos.above(),
					pos.relative(side),
					pos.relative(side.getOpposite())
			}) {
				if (random.nextFloat() < config.leavesChance()) {
					placeLeaf(level, random, config, target);
				}
			}
		}
	}

	private void placeBranches(
			WorldGenLevel level,
			RandomSource random,
			Config config,
			List<BlockPos> positions,
			Direction direction
	) {
		// The first position acts as the stump end and the last as the crown end.
		BlockPos trunkBase = positions.get(0);
		BlockPos trunkTop = positions.get(positions.size() - 1);
		Direction left = direction.getClockWise();
		Direction right = direction.getCounterClockWise();

		// The stump rises 1 or 2 upright logs above the base. Then roots are tried to both sides
		// and behind, each on its own coin flip.
		int trunkHeight = 1 + random.nextInt(2);
		for (int y = 1; y <= trunkHeight; y++) {
			placeLog(level, random, config, trunkBase.above(y), Direction.Axis.Y);
		}

		for (Direction root : new Direction[]{left, right, direction.getOpposite()}) {
			if (random.nextBoolean()) {
				placeLog(level, random, config, trunkBase.relative(root), root.getAxis());
			}
		}

		boolean leftFirst = random.nextBoolean();
		// Branches only go on inner cells from index 2 to size minus 2, so a run needs at least 4
		// logs to get any. Each cell has a 2-in-3 chance, and the side flips only after a branch
		// is made, so consecutive branches alternate sides.
		for (int i = 2; i < positions.size() - 1; i++) {
			if (random.nextInt(3) != 0) {
				Direction branch = leftFirst ? left : right;
				leftFirst = !leftFirst;
				BlockPos branchPos = positions.get(i).relative(branch);
				// Leaves follow only when the branch log was actually placed. Half the time the
				// branch is raised by one upright log and the blob centers on that log.
				if (placeLog(level, random, config, branchPos, branch.getAxis())) {
					if (random.nextBoolean()) {
						placeLog(level, random, config, branchPos.above(), Direction.Axis.Y);
						placeLeafBlob(level, random, config, branchPos.above(), 1);
					} else {
						placeLeafBlob(level, random, config, branchPos, 1);
					}
				}
			}
		}

		// The crown is a radius-2 blob above the last log and a radius-1 blob just past the end.
		placeLeafBlob(level, random, config, trunkTop.above(), 2);
		placeLeafBlob(level, random, config, trunkTop.relative(direction), 1);
	}

	/**
	 * Tries every cell of the cube whose Manhattan distance from the center is at most radius+1,
	 * keeping each with 3-in-4 odds. The center itself never gets a leaf. For radius 1, the 3x3x3
	 * cube loses its 8 corners (distance 3), leaving 18 candidates.
	 */
	private void placeLeafBlob(
			WorldGenLevel level,
			RandomSource random,
			Config config,
			BlockPos center,
			int radius
	) {
		if (config.leaves().isEmpty()) return;

		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		for (int x = -radius; x <= radius; x++) {
			for (int y = -radius; y <= radius; y++) {
				for (int z = -radius; z <= radius; z++) {
					if (Math.abs(x) + Math.abs(y) + Math.abs(z) > radius + 1) continue;
					if (random.nextInt(4) == 0 && !(x == 0 && y == 0 && z == 0 && radius > 0)) continue;
					if (x == 0 && y == 0 && z == 0) continue;
					placeLeaf(level, random, config, mutable.set(center.getX() + x, center.getY() + y, center.getZ() + z));
				}
			}
		}
	}

	/**
	 * Applies the same occupancy rule as the scan and returns false without writing when the cell
	 * holds fluid or a non-replaceable block. AXIS is set only on states that have it.
	 */
	private boolean placeLog(
			WorldGenLevel level,
			RandomSource random,
			Config config,
			BlockPos pos,
			Direction.Axis axis
	) {
		BlockState current = level.getBlockState(pos);
		if (!current.getFluidState().isEmpty() || (!current.isAir() && !current.canBeReplaced())) {
			return false;
		}

		BlockState state = sampleState(config.log(), level, random, pos);
		if (state.hasProperty(BlockStateProperties.AXIS)) {
			state = state.setValue(BlockStateProperties.AXIS, axis);
		}
		level.setBlock(pos, state, 2);
		return true;
	}

	private void placeLeaf(
			WorldGenLevel level,
			RandomSource random,
			Config config,
			BlockPos pos
	) {
		if (config.leaves().isEmpty() || !level.getBlockState(pos).isAir()) return;
		BlockState state = sampleState(config.leaves().get(), level, random, pos);
		// Marking leaves persistent stops them decaying when no log is close enough.
		if (state.hasProperty(BlockStateProperties.PERSISTENT)) {
			state = state.setValue(BlockStateProperties.PERSISTENT, true);
		}
		level.setBlock(pos, state, 2);
	}

	private static BlockState sampleState(
			BlockStateProvider provider,
			WorldGenLevel level,
			RandomSource random,
			BlockPos pos
	) {
		return provider.getState(level, random, pos);
	}

	/**
	 * The codec limits length to 2–26 and defaults it to 3–5. Each chance lies in 0–1 and defaults
	 * to 0, so trunks, scattered leaves and toppers are off unless configured. Trunk blobs need
	 * only a leaves provider, not leaves_chance.
	 */
	public record Config(
			BlockStateProvider log,
			IntProvider length,
			float treeChance,
			Optional<BlockStateProvider> leaves,
			float leavesChance,
			Optional<BlockStateProvider> topper,
			float topperChance
	) implements FeatureConfiguration {
		private static final Codec<IntProvider> LENGTH_CODEC = IntProviders.codec(2, 26);

		public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				BlockStateProvider.DIRECT_CODEC.fieldOf("log").forGetter(Config::log),
				LENGTH_CODEC.optionalFieldOf("length", UniformInt.of(3, 5)).forGetter(Config::length),
				Codec.floatRange(0.0F, 1.0F).optionalFieldOf("tree_chance", 0.0F).forGetter(Config::treeChance),
				BlockStateProvider.DIRECT_CODEC.optionalFieldOf("leaves").forGetter(Config::leaves),
				Codec.floatRange(0.0F, 1.0F).optionalFieldOf("leaves_chance", 0.0F).forGetter(Config::leavesChance),
				BlockStateProvider.DIRECT_CODEC.optionalFieldOf("topper").forGetter(Config::topper),
				Codec.floatRange(0.0F, 1.0F).optionalFieldOf("topper_chance", 0.0F).forGetter(Config::topperChance)
		).apply(instance, Config::new));
	}
}
