/*
 * Decorates each generated chunk around river and lake water in three passes whose results are
 * ORed into one flag. The passes are data-driven bank features first, then underwater flora, then
 * grass and borrowed biome features on the banks. Two column walkers feed them. One follows the
 * engine's per-column plans for river banks; the other scans surface water within the flora radius
 * for any shoreline. Both hand each column a fraction from 0 beside the water to 1 at the ring's
 * edge. Static caches hold the parsed boost blacklist and the bank feature list per registry
 * access, and a diagnostic entry point replays the bank classification for a 3x3 chunk area and
 * logs its counts.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankFeature;
import dev.pritavan.worldgen.bank.BankFeatureLoader;
import dev.pritavan.worldgen.bank.BankTemplateFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Vegetation around the water laid out by {@link RiverEngine}, in three passes that
 * each place probabilistically:
 *
 * <p>1. Custom bank features from {@link BankFeatureLoader} and the
 * {@link BankFeature#REGISTRY_KEY} registry, placed on river banks and, depending on
 * the bank feature scope, on the shores of other water.
 *
 * <p>2. Underwater flora (seagrass, tall seagrass) on lake floors, river channel floors
 * or every water column, depending on the configured level.
 *
 * <p>3. Bank vegetation within the flora radius of a river or of any water: grass,
 * tall grass and a third bank plant, plus features borrowed from the biome's
 * VEGETAL_DECORATION and LOCAL_MODIFICATIONS steps.
 */
public class StreamVegetationFeature extends Feature<NoneFeatureConfiguration> {

	/** Bank grass density drops by up to 75% towards the outer edge of the ring
	 * (ring fraction 1 = farthest from the water). */
	private static final double BANK_GRASS_FALLOFF = 0.75;

	/**
	 * States are built once at class load and shared by every placement; placeBankGrass chooses
	 * among them.
	 */
	private static final BlockState bankGrassState = Blocks.f_50034_.m_49966_();
	private static final BlockState doublePlantState = Blocks.f_50359_.m_49966_();
	private static final BlockState deadBushState = Blocks.f_50035_.m_49966_();

	// Cached blacklist views keyed by the raw spec string so the spec is not
	// re-parsed per column during generation.
	private static volatile java.util.Set<ResourceLocation> blacklistIdCache = null;
	/**
	 * Written before blacklistIdCache in every parse, so a thread that reads the new id set
	 * through that volatile field also sees the namespace set stored with it.
	 */
	private static volatile java.util.Set<String> blacklistNamespaces = null;
	private static volatile String lastBlacklistSpec = null;
	// Registry identity + the bank features loaded for it.
	private static volatile Object lastRegistryAccess = null;
	/**
	 * Starts empty and is replaced with an immutable copy whenever loadBankFeatures sees a
	 * registry access object other than lastRegistryAccess, which is compared by identity.
	 */
	private static volatile List<BankFeature> cachedBankFeatures = List.of();

	/** Submerged seats are only offered to columns beside water at most this wide. */
	private static final double MAX_SUBMERGED_SEAT_WIDTH = 8.0;

	public StreamVegetationFeature(Codec<NoneFeatureConfiguration> codec) {
		super(codec);
	}

	/**
	 * Returns false without touching the chunk when river generation is off. Otherwise every pass
	 * works from the chunk's minimum corner, this level's engine and the context's random. The
	 * configured flora radius, passed through the call with bounds 1 and 16, sets how far from
	 * water both column walkers reach.
	 */
	@Override
	public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		if (!Services.PLATFORM.generateRivers()) {
			return false;
		}

		WorldGenLevel level = context.m_159774_();
		ChunkPos cp = new ChunkPos(context.m_159777_());
		int minX = cp.m_45604_();
		int minZ = cp.m_45605_();
		RiverEngine engine = StreamsWorldgen.engine(level);
		RandomSource random = context.m_225041_();
		ChunkGenerator generator = context.m_159775_();
		int radius = Mth.m_14045_(Services.PLATFORM.floraRadius(), 1, 16);
		BlockPos.MutableBlockPos tmp = new BlockPos.MutableBlockPos();

		// Each pass is applied with |=, which still evaluates every pass, so the method reports
		// true when any of them placed something.
		boolean placed = false;

		// Custom bank features run first.
		placed |= placeBankFeatures(level, engine, generator, random, minX, minZ, radius, tmp);

		// Underwater flora: level 1 = lakes, 2 = lakes + river channels, 3 = every water column.
		int underwaterFlora = Services.PLATFORM.underwaterFlora();
		// Both the level and the percent must be positive. A zero percent disables underwater
		// flora even with a level set; level 2 with 30 percent runs lake floors, then channel
		// floors, each at base density 30.
		int ubFlatDensity = Services.PLATFORM.underwaterFloraPercent();
		if (underwaterFlora > 0 && ubFlatDensity > 0) {
			// Level 3 replaces the engine-based lake and channel passes instead of adding to them,
			// so those never run alongside the ocean-floor pass.
			if (underwaterFlora >= 3) {
				// "All water bodies": one pass over the ocean floor heightmap.
				placed |= placeOceanFloorFlora(level, random, minX, minZ, ubFlatDensity);
			} else {
				placed |= placeLakeFlora(level, engine, random, minX, minZ, ubFlatDensity);
				if (underwaterFlora >= 2) {
					placed |= placeChannelFlora(level, engine, random, minX, minZ, ubFlatDensity);
				}
			}
		}

		int vegetation = Services.PLATFORM.vegetation();
		// A positive allWaterFlora wins over vegetation: the fringe walker replaces the river
		// walker and its value becomes the intensity for every column. With vegetation 1 and
		// allWaterFlora 2, all shores get intensity 2, which also enables the biome boost.
		int sheetWater = Services.PLATFORM.allWaterFlora();
		if (vegetation > 0 || sheetWater > 0) {
			placed |= sheetWater > 0
				? forEachWaterFringeColumn(level, minX, minZ, radius, tmp,
					(x, z, frac, width) -> placeVegetationColumn(level, generator, random, tmp, x, z, frac, sheetWater))
				: forEachRiverColumn(level, engine, minX, minZ, radius,
					(x, z, frac, width) -> placeVegetationColumn(level, generator, random, tmp, x, z, frac, vegetation));
		}

		return placed;
	}

	/**
	 * For a 3x3 chunk block around (cx,cz), logs where the river-bank features can
	 * land: columns are classified the way the placement passes see them, fits are
	 * sampled with the first feature of every matched entry, and journaled placements
	 * nearby are checked for how much of them still stands.
	 */
	public static void bankMap(net.minecraft.server.level.ServerLevel level, int cx, int cz) {
		RiverEngine engine = StreamsWorldgen.engine(level);
		if (engine == null) {
			Constants.LOG.info("[SR-BANKMAP] no engine (rivers off?)");
			return;
		}
		// The instance exists only to call the instance column walkers; it never places anything
		// here.
		StreamVegetationFeature self = new StreamVegetationFeature(NoneFeatureConfiguration.f_67815_);
		// Without a placed feature registry nothing can be resolved, and the method returns
		// without logging.
		Registry<PlacedFeature> placedRegistry = level.m_9598_().m_6632_(Registries.f_256988_).orElse(null);
		if (placedRegistry == null) {
			return;
		}
		List<ResolvedBankFeature> features = new ArrayList<>();
		// Resolution mirrors placeBankFeatures but drops unknown ids silently. Entries with no
		// resolvable feature take no part in matching or fit counts.
		for (BankFeature bank : loadBankFeatures(level)) {
			List<ConfiguredFeature<?, ?>> resolved = new ArrayList<>();
			for (ResourceLocation locationId : bank.features()) {
				placedRegistry.m_6612_(locationId).ifPresent(holder ->
					resolved.add(holder.f_191775_().m_203334_()));
			}
			if (!resolved.isEmpty()) {
				features.add(new ResolvedBankFeature(bank, resolved));
			}
		}
		int scope = Services.PLATFORM.bankFeatures();
		int radius = Mth.m_14045_(Services.PLATFORM.floraRadius(), 1, 16);
		Constants.LOG.info(
			"[SR-BANKMAP] around ({},{}), scope={}, radius={}, entries={}",
			cx, cz, scope, radius, features.size());
		QuartBiomeMemo biomes = new QuartBiomeMemo();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		long[] columns = new long[8];
		// Per pass: columns, matched, chanceSum, fitSum, fitSamples, occupied, submerged, unseated.
		double[] fitSum = new double[8];
		// fitSum gathers river bank columns and allwaterFitSum gathers fringe columns. Both use
		// the slot layout listed above and are filled by recordColumnStats.
		double[] allwaterFitSum = new double[8];
		for (int dcx = -1; dcx <= 1; dcx++) {
			for (int dcz = -1; dcz <= 1; dcz++) {
				// Shift binds looser than addition, so this is ((cx >> 4) + dcx) << 4. For cx = 37
				// the centre chunk index is 2, and dcx = -1 gives minX = 16.
				int minX = (cx >> 4) + dcx << 4;
				int minZ = (cz >> 4) + dcz << 4;
				// River columns as placeVegetationColumn sees them.
				self.forEachRiverColumn(level, engine, minX, minZ, radius,
					(x, z, frac, width) -> {
						// Passing the river width lets submerged seats be judged as tryBankSite
						// judges them. Returning false keeps the walker from reporting a
						// placement.
						recordColumnStats(level, engine, features, biomes, cursor, x, z, width, fitSum);
						return false;
					});
				// Water-fringe columns, minus the river bank ring; scope 2 also needs a lake nearby.
				if (scope >= 2) {
					ColumnPlan[] plans = ChunkPlanCache.get(engine, minX, minZ);
					self.forEachWaterFringeColumn(level, minX, minZ, radius, cursor,
						(x, z, frac, width) -> {
							// The walker hands over world coordinates, so the chunk corner is
							// subtracted to index the x*16+z plan array.
							ColumnPlan plan = plans != null ? plans[(x - minX) * 16 + (z - minZ)] : null;
							if (plan == null) {
								plan = engine.plan(x, z);
							}
							// Same exclusion as placeBankFeatures: fringe columns already inside
							// the river bank ring are skipped, and at scope 2 so are columns with
							// no lake reported within 1 of them.
							if ((plan != ColumnPlan.NONE && !plan.inChannel()
									&& plan.distance() - plan.width() <= radius)
								|| (scope == 2 && engine.lakeNear(x, z, 1) == null)) {
								return false;
							}
							// Width -1 marks water of unknown width, so every submerged fringe
							// column lands in the submerged denial slot.
							recordColumnStats(level, engine, features, biomes, cursor, x, z, -1.0, allwaterFitSum);
							return false;
						});
				}
			}
		}
		// Branch 0 reports river columns and branch 1 fringe columns. Average chance is summed
		// entry chance per matched column, and average fit is the mean fitFractionAt result as a
		// percent; a dash stands for a zero divisor.
		for (int branch = 0; branch < 2; branch++) {
			double[] sum = branch == 0 ? fitSum : allwaterFitSum;
			Constants.LOG.info(
				"[SR-BANKMAP] {}: columns={} matched={} avgChance%={} avgFit%={} (fits sampled {}) | denials: occupied={} submerged={} unseated={}",
				branch == 0 ? "STREAM cols" : "ALL-WATER cols", (long) sum[0], (long) sum[1],
				sum[1] > 0 ? String.format(java.util.Locale.ROOT, "%.2f", sum[2] / sum[1]) : "-",
				sum[4] > 0 ? String.format(java.util.Locale.ROOT, "%.0f", 100.0 * sum[3] / sum[4]) : "-",
				(long) sum[4], (long) sum[5], (long) sum[6], (long) sum[7]);
		}
		// Survival pass: how much of what this session journaled in the area still stands.
		int placements = 0;
		int intactCells = 0;
		int totalCells = 0;
		Map<String, Integer> usurpers = new HashMap<>();
		Map<String, Integer> nearBranch = new HashMap<>();
		Map<String, Integer> allBranch = new HashMap<>();
		// Every journal record counts toward the whole-session tally by branch. Only records whose
		// origin lies within 48 blocks of (cx, cz) on both axes are checked block by block.
		for (BankTemplateFeature.PlacedRecord record : BankTemplateFeature.JOURNAL) {
			allBranch.merge(record.branch(), 1, Integer::sum);
			if (Math.abs(record.origin().m_123341_() - cx) > 48
					|| Math.abs(record.origin().m_123343_() - cz) > 48) {
				continue;
			}
			nearBranch.merge(record.branch(), 1, Integer::sum);
			placements++;
			int intact = 0;
			for (int i = 0; i < record.cells().size(); i++) {
				BlockState now = level.m_8055_(record.cells().get(i));
				// A cell is intact when it holds the recorded state or any state of the same
				// block, so a changed property alone is no loss. Any other block found there is
				// tallied under its registry id.
				if (now == record.states().get(i) || now.m_60734_() == record.states().get(i).m_60734_()) {
					intact++;
				} else {
					usurpers.merge(BuiltInRegistries.f_256975_.m_7981_(now.m_60734_()).toString(), 1, Integer::sum);
				}
			}
			intactCells += intact;
			totalCells += record.cells().size();
			// Placements with fewer than half their cells left are logged singly. With 3 of 7
			// remaining, 6 < 7 is logged; with 4 of 7, 8 < 7 is not.
			if (intact * 2 < record.cells().size()) {
				Constants.LOG.info(
					"[SR-BANKMAP]   destroyed placement at {}: {} of {} cells remain (cut {} at placement)",
					record.origin().m_123344_(), intact, record.cells().size(), record.cutCells());
			}
		}
		if (placements == 0) {
			Constants.LOG.info("[SR-BANKMAP] survival: no journaled placements within 48 blocks " +
				"(placements are recorded per session -- generate fresh chunks first)");
		} else {
			// The percent uses integer division: 45 intact of 60 gives 75. A zero total prints 0
			// and avoids dividing by zero.
			Constants.LOG.info("[SR-BANKMAP] survival: {} placements within 48 blocks, {}% of their blocks still standing; usurpers: {}",
				placements, totalCells == 0 ? 0 : 100 * intactCells / totalCells, usurpers);
			Constants.LOG.info("[SR-BANKMAP] MEASURED placements by branch: near={}  whole session={}",
				nearBranch, allBranch);
		}
	}

	/** Classifies one column like tryBankSite does, counting denials by cause. */
	private static void recordColumnStats(net.minecraft.server.level.ServerLevel level, RiverEngine engine,
			List<ResolvedBankFeature> features, QuartBiomeMemo biomes, BlockPos.MutableBlockPos cursor,
			int x, int z, double width, double[] sum) {
		// Slot 0 counts every column offered. The first failing seat test adds to slot 5
		// (occupied), 6 (submerged) or 7 (unseated) and returns, so a column lands in at most one
		// denial slot.
		sum[0]++;
		int y = surfaceHeight(level, x, z);
		cursor.m_122178_(x, y, z);
		BlockState state = level.m_8055_(cursor);
		boolean underwater = !state.m_60819_().m_76178_();
		if (underwater) {
			// Submerged seats only beside narrow, known water.
			if (width < 0 || width > MAX_SUBMERGED_SEAT_WIDTH) {
				sum[6]++;
				return;
			}
		} else if (!(state.m_60795_() || state.m_247087_())) {
			sum[5]++;
			return;
		}
		// Ground seats only.
		BlockPos below = cursor.m_7495_();
		if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
			sum[7]++;
			return;
		}
		Holder<Biome> biome = biomes.get(level, x, y, z);
		ResourceKey<Biome> key = biome.m_203543_().orElse(null);
		boolean matched = false;
		double chanceSum = 0;
		BlockPos origin = cursor.m_7949_();
		// Unlike tryBankSite, no chance roll is made, and every matched entry adds its chance. Fit
		// is sampled only when the entry's first feature carries a template config, so other
		// feature kinds raise the match count without adding fit samples.
		for (ResolvedBankFeature feature : features) {
			if (!feature.entry().matches(biome, key)) {
				continue;
			}
			matched = true;
			chanceSum += feature.entry().chance();
			if (feature.features().get(0).f_65378_() instanceof BankTemplateFeature.Config templateConfig) {
				sum[3] += BankTemplateFeature.fitFractionAt(level, origin, templateConfig);
				sum[4]++;
			}
		}
		// Slot 1 counts columns matching at least one entry, and slot 2 sums their total chance.
		// The average can exceed 100 when several entries match one column.
		if (matched) {
			sum[1]++;
			sum[2] += chanceSum;
		}
	}

	/**
	 * Callers treat the returned y as the cell above the floor: they test the block at y and the
	 * floor at y - 1.
	 */
	private static int surfaceHeight(WorldGenLevel level, int x, int z) {
		// A live ServerLevel reads OCEAN_FLOOR; during generation the _WG heightmap is used.
		return level instanceof net.minecraft.server.level.ServerLevel
			? level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, x, z)
			: level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR_WG, x, z);
	}

	/**
	 * Callback for both column walkers; its result is ORed into the walker's return value, so
	 * collecting callbacks return false.
	 */
	@FunctionalInterface
	private interface ColumnAction {
		boolean apply(int x, int z, double bankFraction, double width);
	}

	/** River bank columns within {@code radius} of the channel; {@code width} is the river width. */
	private boolean forEachRiverColumn(WorldGenLevel level, RiverEngine engine,
			int minX, int minZ, int radius, ColumnAction action) {
		// The cache may return null or hold null entries; either way the column falls back to
		// engine.plan.
		ColumnPlan[] plans = ChunkPlanCache.get(engine, minX, minZ);
		BlockPos.MutableBlockPos tmp = new BlockPos.MutableBlockPos();
		boolean placed = false;
		QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				int wx = minX + x;
				int wz = minZ + z;
				ColumnPlan plan = plans != null ? plans[x * 16 + z] : null;
				if (plan == null) {
					plan = engine.plan(wx, wz);
				}
				// NONE plans lie away from any river, and channel columns are the water itself, so
				// only bank columns remain.
				if (plan == ColumnPlan.NONE || plan.inChannel()) {
					continue;
				}
				// Columns in blacklisted biomes are skipped; the cheap inChannel() check runs first
				// so the biome lookup only happens on bank columns.
				if (StreamBiomeBlacklist.isBlocked(biomeMemo.get(level, wx, plan.waterSurfaceY(), wz))) {
					continue;
				}
				// Distance counts from the channel edge. With distance 10 and width 4 the column
				// is 6 blocks out, giving fraction 0.75 at radius 8; distance 13 gives 9 and is
				// skipped.
				double distFromWater = plan.distance() - plan.width();
				if (distFromWater > radius) {
					continue;
				}
				placed |= action.apply(wx, wz, Mth.m_14008_(distFromWater / radius, 0.0, 1.0), plan.width());
			}
		}
		return placed;
	}

	/**
	 * Every dry column within {@code radius} of a water column, for any water (so lake
	 * banks too). A column counts as water when the block at its surface height holds
	 * water. {@code bankFraction} is the distance to the nearest water divided by the
	 * radius; {@code width} is always 0.
	 */
	private boolean forEachWaterFringeColumn(WorldGenLevel level, int minX, int minZ,
			int radius, BlockPos.MutableBlockPos tmp, ColumnAction action) {
		// The water grid extends radius blocks past the chunk on each side, so water beyond the
		// border still counts. At radius 4, span is 24, chunk column (0,0) sits at index 4*24+4 =
		// 100, and offsets -4..4 stay within 0..23.
		int span = 16 + 2 * radius;
		boolean[] water = new boolean[span * span];
		boolean found = false;
		for (int x = -radius; x < 16 + radius; x++) {
			for (int z = -radius; z < 16 + radius; z++) {
				int wx = minX + x;
				int wz = minZ + z;
				tmp.m_122178_(wx, surfaceHeight(level, wx, wz), wz);
				if (level.m_8055_(tmp).m_60819_().m_205070_(FluidTags.f_13131_)) {
					water[(x + radius) * span + (z + radius)] = true;
					found = true;
				}
			}
		}
		// A padded area with no water at all skips the distance search entirely.
		if (!found) {
			return false;
		}
		double radiusSq = (double) radius * radius;
		boolean placed = false;
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				// Water columns get no callback; only dry ones are measured.
				if (water[(x + radius) * span + (z + radius)]) {
					continue;
				}
				double best = Double.MAX_VALUE;
				// The search scans the full square of side 2*radius+1 and keeps the smallest
				// squared distance. That is up to 256 * 33 * 33 grid reads per chunk at radius 16.
				for (int dx = -radius; dx <= radius; dx++) {
					for (int dz = -radius; dz <= radius; dz++) {
						if (water[(x + dx + radius) * span + (z + dz + radius)]) {
							double distSq = (double) dx * dx + (double) dz * dz;
							if (distSq < best) {
								best = distSq;
							}
						}
					}
				}
				// This check drops corners of the square outside the radius circle, and also
				// columns with no water, where best stays at MAX_VALUE. Nearest water at (3,4)
				// gives 25 against 64 at radius 8, so fraction sqrt(25)/8 = 0.625.
				if (best > radiusSq) {
					continue;
				}
				placed |= action.apply(minX + x, minZ + z,
					Mth.m_14008_(Math.sqrt(best) / radius, 0.0, 1.0), 0.0);
			}
		}
		return placed;
	}

	/** The shared per-column planting decision for both river and water-fringe scopes. */
	private boolean placeVegetationColumn(WorldGenLevel level, ChunkGenerator generator,
			RandomSource random, BlockPos.MutableBlockPos tmp, int wx, int wz,
			double bankFraction, int intensity) {
		// The column is skipped unless its surface block passes the state check, so nothing is
		// planted inside terrain or existing plants.
		tmp.m_122178_(wx, surfaceHeight(level, wx, wz), wz);
		if (!level.m_8055_(tmp).m_60795_()) {
			return false;
		}
		boolean placed = false;
		// Biome boost (biome_boost_percent), strongest next to the water and fading to
		// nothing at the outer edge of the ring.
		if (intensity >= 2) {
			// Intensity 1 plants grass only; 2 and up also rolls the boost. A boost percent of 50
			// at fraction 0.2 gives a 0.4 chance, falling to 0 at the ring's edge.
			double boost = Mth.m_14045_(Services.PLATFORM.biomeBoostPercent(), 0, 100) / 100.0;
			if (random.m_188501_() < boost * (1.0 - bankFraction)) {
				placed = placeBiomeFeature(level, generator, random, tmp);
			}
		}
		// Bank grass (bank_grass_percent), thinning towards the outer edge of the ring.
		double grassDensity = Mth.m_14045_(Services.PLATFORM.bankGrassPercent(), 0, 100) / 100.0;
		// At fraction 1 a quarter of the density remains: density 0.8 gives 0.8 beside the water
		// and 0.2 at the outer edge.
		double grassFalloff = grassDensity * (1.0 - BANK_GRASS_FALLOFF * bankFraction);
		// The surface is read again because a biome feature placed just above may now fill it.
		// Biomes with the NO_BANK_GRASS tag get no bank grass.
		if (random.m_188501_() < grassFalloff && level.m_8055_(tmp).m_60795_()
				&& !level.m_204166_(tmp).m_203656_(StreamsWorldgen.NO_BANK_GRASS)) {
			placed |= placeBankGrass(level, tmp, random);
		}
		return placed;
	}

	private boolean placeBankGrass(WorldGenLevel level, BlockPos pos, RandomSource random) {
		// Draws below 0.6 take bankGrassState, draws from 0.6 up to 0.8 the two-block
		// doublePlantState, and the rest deadBushState. Any of them yields false when the chosen
		// state cannot stand at pos.
		float draw = random.m_188501_();
		if (draw < 0.6f) {
			return setIfPlaceable(level, pos, bankGrassState);
		}
		if (draw < 0.8f) {
			return placeTallGrass(level, pos);
		}
		return setIfPlaceable(level, pos, deadBushState);
	}

	private boolean setIfPlaceable(WorldGenLevel level, BlockPos pos, BlockState state) {
		// A state that fails the survival test at pos is not written, and the caller sees false.
		if (state.m_60710_(level, pos)) {
			level.m_7731_(pos, state, 2);
			return true;
		}
		return false;
	}

	private boolean placeTallGrass(WorldGenLevel level, BlockPos lowPos) {
		// Both halves need room: the lower state must survive at lowPos, and the block above must
		// pass the same check placeVegetationColumn applies to the surface.
		if (doublePlantState.m_60710_(level, lowPos)
				&& level.m_8055_(lowPos.m_7494_()).m_60795_()) {
			DoublePlantBlock.m_153173_(level, doublePlantState, lowPos, 2);
			return true;
		}
		return false;
	}

	/**
	 * Runs one randomly chosen placed feature from the biome's VEGETAL_DECORATION +
	 * LOCAL_MODIFICATIONS steps directly at the column, which must stand on a sturdy
	 * floor. Excluded and blacklisted features, height-range placements and this mod's
	 * own features are left out.
	 */
	private boolean placeBiomeFeature(WorldGenLevel level, ChunkGenerator generator,
			RandomSource random, BlockPos origin) {
		// The floor must be sturdy on its upper face; otherwise nothing runs.
		BlockPos groundPos = origin.m_7495_();
		if (!level.m_8055_(groundPos).m_60783_(level, groundPos, Direction.UP)) {
			return false;
		}
		// Holder sets are listed by decoration step ordinal. collectPlacedFeatures takes the two
		// wanted steps and skips an index beyond the list.
		List<HolderSet<PlacedFeature>> steps = level.m_204166_(origin).m_203334_()
			.m_47536_().m_47818_();
		List<Holder<PlacedFeature>> candidates = new ArrayList<>();
		collectPlacedFeatures(steps, GenerationStep.Decoration.VEGETAL_DECORATION, candidates);
		collectPlacedFeatures(steps, GenerationStep.Decoration.LOCAL_MODIFICATIONS, candidates);
		// Filters run after collecting both steps, so a feature listed in both steps is still
		// removed from each.
		candidates.removeIf(StreamVegetationFeature::isBiomeBoostExcluded);
		candidates.removeIf(StreamVegetationFeature::isSurfaceFeature);
		if (candidates.isEmpty()) {
			return false;
		}
		// The choice is uniform over the remaining candidates. Only the configured feature runs,
		// at this column, so the placed feature's own placement modifiers never apply.
		Holder<PlacedFeature> holder = candidates.get(random.m_188503_(candidates.size()));
		ConfiguredFeature<?, ?> feature = (ConfiguredFeature<?, ?>) holder.m_203334_()
			.f_191775_().m_203334_();
		try {
			boolean placed = feature.m_224953_(level, generator, random, origin.m_7949_());
			// Leaves of trees placed here are made persistent.
			if (placed) {
				// Leaves are fixed only after a reported success; a feature that places blocks but
				// returns false leaves them untouched.
				StreamVegetationFeature.markLeavesPersistent(level, origin);
			}
			return placed;
		} catch (RuntimeException ignored) {
			return false; // a feature that refuses the column is never fatal
		}
	}

	/** True for placements using a height-range modifier and for this mod's own and
	 * a few vanilla feature kinds that do not belong on a bank column. */
	private static boolean isSurfaceFeature(Holder<PlacedFeature> holder) {
		// Any height-range modifier excludes the placement, whatever its other modifiers.
		PlacedFeature placed = holder.m_203334_();
		for (net.minecraft.world.level.levelgen.placement.PlacementModifier modifier : placed.f_191776_()) {
			if (modifier instanceof net.minecraft.world.level.levelgen.placement.HeightRangePlacement) {
				return true;
			}
		}
		net.minecraft.world.level.levelgen.feature.Feature<?> kind = ((ConfiguredFeature<?, ?>) placed
			.f_191775_().m_203334_()).f_65377_();
		// This pass and the carver are excluded so a column can never start either from inside
		// itself. The three vanilla kinds are rejected the same way.
		return kind == StreamsWorldgen.STREAM_VEGETATION || kind == StreamsWorldgen.RIVER_CARVER
			|| kind == net.minecraft.world.level.levelgen.feature.Feature.f_65760_
			|| kind == net.minecraft.world.level.levelgen.feature.Feature.f_65754_
			|| kind == net.minecraft.world.level.levelgen.feature.Feature.f_65755_;
	}

	/**
	 * Marks every non-persistent leaves block in a 5x9x5 box above a freshly placed
	 * feature's origin as persistent, so carried trees do not decay.
	 */
	private static void markLeavesPersistent(WorldGenLevel level, BlockPos treeOrigin) {
		// The box runs from one below the origin to seven above it and two blocks out on each
		// horizontal axis, 225 reads in all. Only blocks that have the property and have it unset
		// are rewritten.
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int dy = -1; dy <= 7; dy++) {
			for (int dx = -2; dx <= 2; dx++) {
				for (int dz = -2; dz <= 2; dz++) {
					p.m_122178_(treeOrigin.m_123341_() + dx, treeOrigin.m_123342_() + dy,
						treeOrigin.m_123343_() + dz);
					BlockState state = level.m_8055_(p);
					if (state.m_61138_(LeavesBlock.f_54419_)
							&& !state.m_61143_(LeavesBlock.f_54419_)) {
						level.m_7731_(p, state.m_61124_(LeavesBlock.f_54419_, true), 2);
					}
				}
			}
		}
	}

	/** Per-feature opt-out tag plus a user blacklist (comma-separated; "namespace:path"
	 * ids or whole namespaces). */
	private static boolean isBiomeBoostExcluded(Holder<PlacedFeature> holder) {
		// The opt-out tag is checked before the blacklist is parsed or read.
		if (holder.m_203656_(StreamsWorldgen.BIOME_BOOST_EXCLUDED)) {
			return true;
		}
		// The parse runs before the namespace field is read, so a changed spec is reparsed and its
		// namespaces published before they are used here.
		java.util.Set<ResourceLocation> ids = parseBiomeBoostBlacklist();
		java.util.Set<String> namespaces = blacklistNamespaces;
		if (ids.isEmpty() && (namespaces == null || namespaces.isEmpty())) {
			return false;
		}
		// A holder without a registry key cannot be matched and is kept. With "minecraft:*" in the
		// spec, every placed feature whose id has the minecraft namespace is excluded.
		return holder.m_203543_().map(key -> ids.contains(key.m_135782_())
			|| (namespaces != null && namespaces.contains(key.m_135782_().m_135827_()))).orElse(false);
	}

	private static java.util.Set<ResourceLocation> parseBiomeBoostBlacklist() {
		String spec = Services.PLATFORM.biomeBoostBlacklist();
		if (spec == null) {
			spec = "";
		}
		// A cache hit needs both an existing id set and an identical spec string; any change to
		// the spec forces a full reparse.
		java.util.Set<ResourceLocation> ids = blacklistIdCache;
		if (ids != null && spec.equals(lastBlacklistSpec)) {
			return ids;
		}
		java.util.Set<ResourceLocation> parsedIds = new java.util.HashSet<>();
		java.util.Set<String> parsedNamespaces = new java.util.HashSet<>();
		// Bare namespaces (no colon, or trailing ":*") match every feature under that namespace.
		for (String entry : spec.split(",")) {
			String trimmed = entry.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			if (trimmed.endsWith(":*")) {
				parsedNamespaces.add(trimmed.substring(0, trimmed.length() - 2));
			} else if (trimmed.indexOf(':') < 0) {
				parsedNamespaces.add(trimmed);
			} else {
				// An entry the parse rejects gives null and is dropped silently.
				ResourceLocation id = ResourceLocation.m_135820_(trimmed);
				if (id != null) {
					parsedIds.add(id);
				}
			}
		}
		// Namespaces and spec are stored before the id set, so no reader can see the new ids
		// alongside the old namespaces.
		blacklistNamespaces = parsedNamespaces;
		lastBlacklistSpec = spec;
		blacklistIdCache = parsedIds; // publish last
		return parsedIds;
	}

	private static void collectPlacedFeatures(List<HolderSet<PlacedFeature>> steps,
			GenerationStep.Decoration step, List<Holder<PlacedFeature>> into) {
		// A step whose ordinal is beyond the list adds nothing.
		int index = step.ordinal();
		if (index < steps.size()) {
			steps.get(index).forEach(into::add);
		}
	}

	/**
	 * Plants seagrass or tall seagrass on one underwater floor block, with a chance of
	 * {@code baseDensity} percent scaled down by the biome's temperature and wetness.
	 */
	private boolean placeUnderwaterFlora(WorldGenLevel level, RandomSource random,
			BlockPos.MutableBlockPos tmp, int wx, int topY, int wz, int baseDensity) {
		// topY is the floor block itself, and only floors carrying the UNDERWATER_VEGETATION_FLOOR
		// tag are planted.
		tmp.m_122178_(wx, topY, wz);
		if (!level.m_8055_(tmp).m_204336_(StreamsWorldgen.UNDERWATER_VEGETATION_FLOOR)) {
			return false;
		}
		Holder<Biome> biome = level.m_204166_(tmp);
		// Biomes on the underwater flora blacklist keep their floor clean.
		if (UnderwaterFloraBlacklist.isBlocked(biome)) {
			return false;
		}
		// Scale by the biome's wetness as well as its base climate value.
		double moisture = Services.PLATFORM.biomeWetness(biome);
		// Each factor climbs linearly and is held between 0 and 1. A climate value of 0.5 gives
		// (0.5 - 0.15) / 0.35 = 1, and wetness 0.25 gives (0.25 - 0.10) / 0.30 = 0.5. Base 40
		// therefore becomes density 20, about a one-in-five chance.
		double biomeScale = Mth.m_14008_((biome.m_203334_().m_47554_() - 0.15) / 0.35, 0.0, 1.0) *
			Mth.m_14008_((moisture - 0.10) / 0.30, 0.0, 1.0);
		int density = (int) Math.round(baseDensity * biomeScale);
		if (density > 0 && random.m_188503_(100) < density) {
			tmp.m_122178_(wx, topY + 1, wz);
			// The cell above the floor must be the same block the ocean-floor pass looks for;
			// otherwise the roll was spent for nothing.
			if (!level.m_8055_(tmp).m_60713_(Blocks.f_49990_)) {
				return false;
			}
			// The tall variant needs a second matching block above and wins half the time;
			// otherwise the single-block plant goes in.
			if (level.m_8055_(tmp.m_7494_()).m_60713_(Blocks.f_49990_) && random.m_188499_()) {
				DoublePlantBlock.m_153173_(level, Blocks.f_50038_.m_49966_(), tmp, 2);
				return true;
			}
			level.m_7731_(tmp, Blocks.f_50037_.m_49966_(), 2);
			return true;
		}
		return false;
	}

	/** Underwater flora on every column {@code engine.lakeAt} reports as lake, below the lake level. */
	private boolean placeLakeFlora(WorldGenLevel level, RiverEngine engine, RandomSource random,
			int minX, int minZ, int baseDensity) {
		BlockPos.MutableBlockPos tmp = new BlockPos.MutableBlockPos();
		boolean placed = false;
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				int wx = minX + x;
				int wz = minZ + z;
				Lake lake = engine.lakeAt(wx, wz);
				if (lake == null) {
					continue;
				}
				// The floor must lie below the lake level.
				int topY = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1;
				if (topY >= lake.level()) {
					continue;
				}
				placed |= placeUnderwaterFlora(level, random, tmp, wx, topY, wz, baseDensity);
			}
		}
		return placed;
	}

	/**
	 * Underwater flora on river channel floors below the water surface, skipping
	 * blacklisted biomes. {@code plans} is indexed x*16+z like {@link #forEachRiverColumn}.
	 */
	private boolean placeChannelFlora(WorldGenLevel level, RiverEngine engine, RandomSource random,
			int minX, int minZ, int baseDensity) {
		ColumnPlan[] plans = ChunkPlanCache.get(engine, minX, minZ);
		BlockPos.MutableBlockPos tmp = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
		boolean placed = false;
		QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				int wx = minX + x;
				int wz = minZ + z;
				ColumnPlan plan = plans != null ? plans[x * 16 + z] : null;
				if (plan == null) {
					plan = engine.plan(wx, wz);
				}
				// Only channel columns qualify here, the reverse of the bank walker's filter, and
				// the biome is sampled at the water surface height.
				if (plan == ColumnPlan.NONE || !plan.inChannel()
						|| StreamBiomeBlacklist.isBlocked(
								biomeMemo.get(level, wx, plan.waterSurfaceY(), wz))) {
					continue;
				}
				// The floor must lie below the river's water surface.
				int topY = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1;
				// Floors at or above the planned water surface would sit in air or at the surface,
				// so they are skipped.
				if (topY >= plan.waterSurfaceY()) {
					continue;
				}
				placed |= placeUnderwaterFlora(level, random, tmp, wx, topY, wz, baseDensity);
			}
		}
		return placed;
	}

	/**
	 * Underwater flora on every column whose block at the ocean floor height is water,
	 * independent of the engine's rivers and lakes.
	 */
	private boolean placeOceanFloorFlora(WorldGenLevel level, RandomSource random,
			int minX, int minZ, int baseDensity) {
		BlockPos.MutableBlockPos tmp = new BlockPos.MutableBlockPos();
		boolean placed = false;
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				int wx = minX + x;
				int wz = minZ + z;
				int surface = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, wx, wz);
				tmp.m_122178_(wx, surface, wz);
				// The block at the heightmap height must be this water block, and the floor just
				// below it is then handed on as topY.
				if (!level.m_8055_(tmp).m_60713_(Blocks.f_49990_)) {
					continue; // not under water -- leave the dry land alone
				}
				placed |= placeUnderwaterFlora(level, random, tmp, wx, surface - 1, wz, baseDensity);
			}
		}
		return placed;
	}

	// ---- Data-driven bank features ----

	/** Registry-resolved features for one entry, kept beside their criteria. */
	private record ResolvedBankFeature(BankFeature entry, List<ConfiguredFeature<?, ?>> features) {}

	/**
	 * Bank feature pass: resolves every entry's placed features, then offers river bank
	 * columns and, for scope 2 and up, other water-fringe columns. Returns true if
	 * anything was placed.
	 */
	private boolean placeBankFeatures(WorldGenLevel level, RiverEngine engine, ChunkGenerator generator,
			RandomSource random, int minX, int minZ, int radius, BlockPos.MutableBlockPos tmp) {
		// Entries come from the per-registry cache, but their placed features are resolved again
		// on every chunk.
		List<BankFeature> entries = loadBankFeatures(level);
		if (entries.isEmpty()) {
			return false;
		}
		Registry<PlacedFeature> placedRegistry = level.m_9598_().m_6632_(Registries.f_256988_).orElse(null);
		if (placedRegistry == null) {
			return false;
		}
		List<ResolvedBankFeature> resolved = new ArrayList<>();
		for (BankFeature entry : entries) {
			List<ConfiguredFeature<?, ?>> feats = new ArrayList<>();
			for (ResourceLocation id : entry.features()) {
				// An unknown id is logged each time a chunk resolves the entry, and the entry
				// keeps any features that did resolve.
				placedRegistry.m_6612_(id).ifPresentOrElse(
					holder -> feats.add(holder.f_191775_().m_203334_()),
					() -> Constants.LOG.warn(
						"Custom bank feature references unknown placed feature {}", id));
			}
			if (!feats.isEmpty()) {
				resolved.add(new ResolvedBankFeature(entry, feats));
			}
		}
		if (resolved.isEmpty()) {
			return false;
		}
		QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
		int scope = Services.PLATFORM.bankFeatures();
		// A scope of zero or less turns the whole bank pass off.
		if (scope <= 0) {
			return false;
		}
		// Same columns as forEachRiverColumn, including the biome blacklist.
		List<BankSite> rivers = new ArrayList<>();
		// Sites are collected first and drawn at random later, so the order in which the walker
		// visits columns does not bias placement.
		forEachRiverColumn(level, engine, minX, minZ, radius, (x, z, frac, width) -> {
			rivers.add(new BankSite(x, z, width));
			return false;
		});
		boolean placed = placeBankSites(level, generator, random, tmp, rivers, resolved, biomeMemo, "stream");
		if (scope >= 2) {
			// Water-fringe columns outside the river bank ring, which stays with the river pass
			// above; scope 2 only takes columns with a lake nearby.
			ColumnPlan[] plans = ChunkPlanCache.get(engine, minX, minZ);
			List<BankSite> allWater = new ArrayList<>();
			forEachWaterFringeColumn(level, minX, minZ, radius, tmp, (x, z, frac, width) -> {
				ColumnPlan plan = plans != null ? plans[(x - minX) * 16 + (z - minZ)] : null;
				if (plan == null) {
					plan = engine.plan(x, z);
				}
				if ((plan != ColumnPlan.NONE && !plan.inChannel()
						&& plan.distance() - plan.width() <= radius)
					|| (scope == 2 && engine.lakeNear(x, z, 1) == null)) {
					return false; // river bank column, or scope 2 with no lake nearby
				}
				// Width -1 tells tryBankSite that this water's width is unknown, which denies
				// submerged seats on these sites.
				allWater.add(new BankSite(x, z, -1.0));
				return false;
			});
			placed |= placeBankSites(level, generator, random, tmp, allWater, resolved, biomeMemo, "all-water");
		}
		return placed;
	}

	private record BankSite(int wx, int wz, double width) {}

	/** Draws random sites and tries them, with a capped number of offered seats per chunk. */
	private boolean placeBankSites(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
			BlockPos.MutableBlockPos tmp, List<BankSite> sites, List<ResolvedBankFeature> features,
			QuartBiomeMemo biomeMemo, String branch) {
		if (sites.isEmpty()) {
			return false;
		}
		// Tells BankTemplateFeature's journal which branch is placing.
		BankTemplateFeature.PLACING_BRANCH.set(branch);
		// At most 4 offered seats per chunk (1 per 40 sites), from at most 12 draws.
		int maxPerChunk = Math.min(4, 1 + sites.size() / 40);
		int attempts = Math.min(sites.size(), 12);
		boolean placed = false;
		int count = 0;
		for (int i = 0; i < attempts && count < maxPerChunk; i++) {
			// Draws are with replacement, so one site can be tried more than once.
			BankSite site = sites.get(random.m_188503_(sites.size()));
			int result = tryBankSite(level, generator, random, tmp, site.wx(), site.wz(), features, biomeMemo,
				site.width());
			// An offered seat uses up the quota even when nothing was placed; only result 2 sets
			// the returned flag.
			if (result > 0) {
				count++;
				placed |= result == 2;
			}
		}
		return placed;
	}

	/** 0 = no eligible seat this column; 1 = seat offered but nothing placed; 2 = placed. */
	private int tryBankSite(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
			BlockPos.MutableBlockPos tmp, int wx, int wz, List<ResolvedBankFeature> features,
			QuartBiomeMemo biomeMemo, double width) {
		int y = surfaceHeight(level, wx, wz);
		tmp.m_122178_(wx, y, wz);
		BlockState bankState = level.m_8055_(tmp);
		// Any non-empty fluid state counts as underwater, so waterlogged blocks take the submerged
		// branch too.
		boolean underwater = !bankState.m_60819_().m_76178_();
		if (underwater) {
			// Submerged seats only beside narrow, known water.
			if (width < 0 || width > MAX_SUBMERGED_SEAT_WIDTH) {
				return 0;
			}
		} else if (!(bankState.m_60795_() || bankState.m_247087_())) {
			return 0; // occupied
		}
		// Seat on a sturdy floor only.
		BlockPos below = tmp.m_7495_();
		if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
			return 0;
		}
		// The biome is sampled at the seat height, not at the water surface.
		Holder<Biome> biome = biomeMemo.get(level, wx, y, wz);
		ResourceKey<Biome> biomeKey = biome.m_203543_().orElse(null);
		BlockPos origin = tmp.m_7949_();
		for (ResolvedBankFeature entry : features) {
			if (!entry.entry().matches(biome, biomeKey)) {
				continue;
			}
			// Chance is a percent per entry. At chance 25, a draw of 0.3 scales to 30, fails and
			// moves on to the next entry.
			if (random.m_188500_() * 100.0 >= entry.entry().chance()) {
				continue;
			}
			// Single-feature entries skip the random draw, so they leave the random sequence
			// unchanged.
			ConfiguredFeature<?, ?> pick = entry.features().get(
				entry.features().size() == 1 ? 0 : random.m_188503_(
					entry.features().size()));
			// A refusing or failing feature must not abort the step; try the next entry instead.
			try {
				// Entries run in list order, and the first feature reporting success ends the
				// column with 2.
				if (pick.m_224953_(level, generator, random, origin)) {
					return 2;
				}
			} catch (RuntimeException ignored) {
			}
		}
		return 1;
	}

	/** Drops the cached bank features and registry identity. */
	public static void releaseWorld() {
		// The next loadBankFeatures call then sees a different access object and rebuilds the
		// list.
		cachedBankFeatures = List.of();
		lastRegistryAccess = null;
	}

	/**
	 * The bank features from the config plus the {@link BankFeature#REGISTRY_KEY} registry,
	 * rebuilt only when the level's registry access changes.
	 */
	private static List<BankFeature> loadBankFeatures(WorldGenLevel level) {
		RegistryAccess access = level.m_9598_();
		// Config entries come first and registry entries after them, so tryBankSite tries config
		// entries first at every seat.
		if (lastRegistryAccess != access) {
			List<BankFeature> entries = new ArrayList<>(BankFeatureLoader.configEntries());
			level.m_9598_().m_6632_(BankFeature.REGISTRY_KEY)
				.ifPresent(registry -> registry.forEach(entries::add));
			cachedBankFeatures = List.copyOf(entries);
			lastRegistryAccess = access;
		}
		return cachedBankFeatures;
	}
}
