package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pritavan.worldgen.compat.CompatFeature;
import dev.pritavan.worldgen.compat.FeatureConfiguration;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Rock formations placed just below the feature origin.
 *
 * <h2>Styles</h2>
 * <ul>
 *   <li><b>boulder</b> - one lumpy, slightly flattened blob.</li>
 *   <li><b>spike</b> - a tall column with up to two shorter companion
 *       columns beside it for larger sizes.</li>
 * </ul>
 *
 * <p>Rock blocks come from a block-state provider sampled per placed block.
 * Optionally, the top of each placed column may receive a topper block.
 */
public class BankRockFeature extends CompatFeature<BankRockFeature.Config> {

	public BankRockFeature(Codec<Config> codec) {
		super(codec);
	}

	@Override
	public boolean place(FeaturePlaceContext<Config> place) {
		WorldGenLevel level = place.level();
		RandomSource random = place.random();
		Config config = place.config();
		BlockPos origin = place.origin();

		// Highest placed block y per column, keyed by packed (x, 0, z)
		Map<Long, Integer> columns = new HashMap<>();
		// Any style other than "spike", including an unknown string, builds the boulder.
		boolean placed = "spike".equals(config.style())
				? placeSpike(level, random, config, origin, columns)
				: placeDome(level, random, config, origin, columns);
		// When nothing was placed there is no column to top, so the feature fails without drawing
		// any topper randomness.
		if (!placed) return false;

		// Chance to decorate the top of each placed column
		if (config.topper().isPresent() && config.topperChance() > 0f) {
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			for (Map.Entry<Long, Integer> column : columns.entrySet()) {
				// One roll per column. With a chance of 1, nextFloat is always below it, so every
				// column is tried.
				if (random.nextFloat() >= config.topperChance()) continue;
				pos.set(BlockPos.getX(column.getKey()), column.getValue() + 1, BlockPos.getZ(column.getKey()));
				// Only air above the column top is decorated, and the topper must also pass
				// canSurvive there.
				if (!level.getBlockState(pos).isAir()) continue;
				BlockState topper = sampleState(config.topper().get(), level, random, pos);
				if (topper.canSurvive(level, pos)) level.setBlock(pos, topper, 2);
			}
		}
		return true;
	}

	// An irregular ellipsoid, flattened a touch. The radius is sloppy by design:
	// cells are kept by distance against radius^2 plus a per-column wobble, so
	// the silhouette never reads as a sphere.
	private boolean placeDome(WorldGenLevel level, RandomSource random, Config config, BlockPos origin, Map<Long, Integer> columns) {
		// A sampled size of zero or less still gives a radius of 1.
		int radius = Math.max(1, config.size().sample(random));
		BlockPos center = origin.below();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		boolean placed = false;
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				// Wobble is 0 or 1 per (dx, dz) column, so edge cells come and go column by
				// column.
				int wobble = random.nextInt(2);
				// dy counts double in the distance test, which flattens the shape. With radius 3
				// and no wobble at dx = dz = 0, dy = 2 gives 8 <= 9 and stays, while dy = 3 gives
				// 18 and is dropped.
				for (int dy = -1; dy <= radius; dy++) {
					// Planted one cell into the floor so the base never floats
					int distanceSq = dx * dx + dz * dz + dy * dy * 2;
					if (distanceSq > radius * radius + wobble) continue;
					pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
					// Only the dy = -1 layer is buried and may replace solid ground. The center
					// layer and everything above keep to air or replaceable blocks.
					if (placeBlock(level, random, config, pos, dy < 0)) {
						placed = true;
						// y is packed as 0 so the key names only the column, and merge keeps its
						// highest y for the topper pass.
						columns.merge(BlockPos.asLong(pos.getX(), 0, pos.getZ()), pos.getY(), Math::max);
					}
				}
			}
		}
		return placed;
	}

	// A column rising from just below the anchor, with a shorter satellite
	// or two beside it for larger sizes.
	private boolean placeSpike(WorldGenLevel level, RandomSource random, Config config, BlockPos origin, Map<Long, Integer> columns) {
		// Height is at least 2, and the main column asks for height + 1 cells with the first one
		// buried at origin.below(). The default size 2 gives three cells.
		int height = Math.max(2, config.size().sample(random));
		boolean placed = placeColumn(level, random, config, origin.below(), height + 1, columns);

		if (height >= 3) {
			Direction leaning = Direction.Plane.HORIZONTAL.getRandomDirection(random);
			// Satellites use height / 2 and height / 3 with a floor of 2, plus one buried cell. At
			// height 6 the main column gets 7 cells, the first satellite 4 and the second 3.
			placed |= placeColumn(level, random, config, origin.below().relative(leaning), Math.max(2, height / 2) + 1, columns);
			if (height >= 5) {
				// Clockwise of or opposite to the first lean, so it never lands on the first
				// satellite's cell.
				Direction outward = random.nextBoolean() ? leaning.getClockWise() : leaning.getOpposite();
				placed |= placeColumn(level, random, config, origin.below().relative(outward), Math.max(2, height / 3) + 1, columns);
			}
		}
		return placed;
	}

	// Grows one column upward to at most 'height' cells. The base cell may replace
	// solid ground; above it, growth stops at the first fluid or solid block.
	private boolean placeColumn(WorldGenLevel level, RandomSource random, Config config, BlockPos base, int height, Map<Long, Integer> columns) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		boolean placed = false;
		for (int y = 0; y < height; y++) {
			pos.set(base.getX(), base.getY() + y, base.getZ());
			if (placeBlock(level, random, config, pos, y == 0)) {
				placed = true;
				columns.merge(BlockPos.asLong(pos.getX(), 0, pos.getZ()), pos.getY(), Math::max);
			} else if (y > 0) {
				// Blocked before reaching the planned height
				break;
			} else {
				// The base is buried, so it fails only on fluid, and then the whole column is
				// skipped.
				return false;
			}
		}
		return placed;
	}

	private boolean placeBlock(WorldGenLevel level, RandomSource random, Config config, BlockPos.MutableBlockPos pos, boolean buried) {
		BlockState current = level.getBlockState(pos);
		// Cells holding any fluid are never replaced, buried or not.
		if (!current.getFluidState().isEmpty()) return false;
		// Cells that are not buried only overwrite air or replaceable blocks
		if (!buried && !current.isAir() && !current.canBeReplaced()) return false;
		// The provider is sampled per cell, so one formation can mix states.
		level.setBlock(pos, sampleState(config.block(), level, random, pos), Block.UPDATE_CLIENTS);
		return true;
	}

	private static BlockState sampleState(BlockStateProvider provider, WorldGenLevel level, RandomSource random, BlockPos pos) {
		return provider.getState(level, random, pos);
	}

	public record Config(
			BlockStateProvider block,
			String style,
			IntProvider size,
			Optional<BlockStateProvider> topper,
			float topperChance
	) implements FeatureConfiguration {

		/**
		 * Sizes outside 1..8 fail to decode.
		 */
		private static final Codec<IntProvider> SIZE_CODEC = IntProviders.codec(1, 8);

		/**
		 * Without topper_chance the chance is 0 and no topper is ever placed, even when one is
		 * configured.
		 */
		public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
				BlockStateProvider.CODEC.fieldOf("block").forGetter(Config::block),
				Codec.STRING.optionalFieldOf("style", "boulder").forGetter(Config::style),
				SIZE_CODEC.optionalFieldOf("size", ConstantInt.of(2)).forGetter(Config::size),
				BlockStateProvider.CODEC.optionalFieldOf("topper").forGetter(Config::topper),
				Codec.floatRange(0f, 1f).optionalFieldOf("topper_chance", 0f).forGetter(Config::topperChance)
		).apply(i, Config::new));
	}
}
