/*
 * Decorates one chunk's land and water around streams and lakes. Bank features from config and
 * registry are placed first. Seagrass comes next, depending on the underwater-flora level. Grass
 * and replayed biome vegetation come last. Two column walks pick the sites: a stream walk driven
 * by the river engine's column plans, and a near-water walk that probes heightmaps for water. They
 * report each site to a callback with a 0-to-1 distance fraction. Static caches hold the resolved
 * bank entries, keyed by registry access identity, and the parsed biome-boost blacklist, keyed by
 * its config text. bankMap reruns the bank site selection without placing anything, to log
 * statistics.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankFeature;
import dev.pritavan.worldgen.bank.BankTemplateFeature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Decoration pass along streams and other water: custom bank features, a random grass scatter
 * near water, a replay of the biome's own vegetation features near water, and underwater
 * seagrass on lake beds and in channels.
 */
public class StreamVegetationFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Share of the distance fraction that reduces the grass chance: at the radius the chance keeps
     * 1 - 0.75 = 25% of its edge value.
     */
    private static final double GRASS_FALLOFF_WEIGHT = 0.75;
    /**
     * Default block states shared by every placement; placeRandomGrass chooses among these three.
     */
    private static final BlockState shortGrassState = Blocks.SHORT_GRASS.defaultBlockState();
    private static final BlockState tallGrassState = Blocks.TALL_GRASS.defaultBlockState();
    private static final BlockState fernState = Blocks.FERN.defaultBlockState();

    /** parsed biome boost blacklist -- full ids plus namespace wildcards, re-parsed when the config text changes. */
    private static volatile Set<Identifier> biomeBoostBlacklistIds;
    /**
     * Namespaces from the same parse as biomeBoostBlacklistIds, read alongside it by
     * isBiomeBoostExcluded.
     */
    private static volatile Set<String> biomeBoostBlacklistNamespaces;
    /**
     * Raw config text the two sets were parsed from; a differing string triggers a re-parse.
     */
    private static volatile String biomeBoostBlacklistSource;

    /** cached bank entries (config list plus data registry), keyed by the registry access they were built from. */
    private static volatile Object bankRegistryAccess;
    /**
     * Immutable snapshot returned by loadBankFeatures; empty until the first load and again after
     * releaseWorld.
     */
    private static volatile List<BankFeature> bankFeatureCache = List.of();
    /**
     * Receives the configuration codec; bankMap also builds a throwaway instance here to reach the
     * instance column walks.
     */
    public StreamVegetationFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * The chunk is taken from the origin's block coordinates shifted right by 4, so every pass
     * below walks the same 16x16 columns starting at originX/originZ. The passes run in a fixed
     * order: banks, underwater flora, then ground cover. Each result is OR-ed into changed with
     * the non-short-circuit | so that later passes still run after an earlier one placed
     * something.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        if (!Services.PLATFORM.generateRivers()) {
            return false;
        }
        WorldGenLevel level = ctx.level();
        ChunkPos chunk = new ChunkPos(ctx.origin().getX() >> 4, ctx.origin().getZ() >> 4);
        int originX = chunk.getMinBlockX();
        int originZ = chunk.getMinBlockZ();

        RiverEngine engine = StreamsWorldgen.engine(level);
        RandomSource random = ctx.random();
        ChunkGenerator generator = ctx.chunkGenerator();

        // Clamped to 1..16 so that the distance/maxRadius fractions never divide by zero, and the
        // near-water probe window stays at most 48x48.
        int maxRadius = Mth.clamp(Services.PLATFORM.floraRadius(), 1, 16);
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        boolean changed = false;
        changed |= placeBanks(level, engine, generator, random, originX, originZ, maxRadius, scratch);

        // Level 3 or more puts seagrass in every flooded column. Levels 1 and 2 use the engine's
        // lakes, and level 2 adds stream channels. For example, a level of 2 runs both
        // placeLakeBedFlora and placeChannelFlora with the same percent.
        int underwaterFlora = Services.PLATFORM.underwaterFlora();
        int underwaterFloraPercent = Services.PLATFORM.underwaterFloraPercent();
        if (underwaterFlora > 0 && underwaterFloraPercent > 0) {
            if (underwaterFlora >= 3) {
                changed |= placeSeagrassColumns(level, random, originX, originZ, underwaterFloraPercent);
            } else {
                changed |= placeLakeBedFlora(level, engine, random, originX, originZ, underwaterFloraPercent);
                if (underwaterFlora >= 2) {
                    changed |= placeChannelFlora(level, engine, random, originX, originZ, underwaterFloraPercent);
                }
            }
        }

        // The vegetation value is passed to placeGroundCover as its scope. A value of 1 gives
        // grass only, and 2 or more also replays biome features. allWaterFlora, when positive,
        // takes precedence and switches to the near-water walk.
        int grassPercent = Services.PLATFORM.vegetation();
        int allWaterFlora = Services.PLATFORM.allWaterFlora();
        if (grassPercent <= 0 && allWaterFlora <= 0) {
            return changed;
        }

        if (allWaterFlora > 0) {
            return changed | forEachColumnNearWater(level, originX, originZ, maxRadius, scratch,
                    (wx, wz, fraction, width) -> placeGroundCover(level, generator, random, scratch,
                            wx, wz, fraction, allWaterFlora));
        }
        return changed | forEachStreamColumn(level, engine, originX, originZ, maxRadius,
                (wx, wz, fraction, width) -> placeGroundCover(level, generator, random, scratch,
                        wx, wz, fraction, grassPercent));
    }

    /**
     * Diagnostic: over the 3x3 chunks around the position, runs the bank site selection of both
     * branches without placing anything and logs per-branch statistics, then checks journaled
     * bank placements within 48 blocks against the live blocks.
     */
    public static void bankMap(ServerLevel level, int centerX, int centerZ) {
        // Without an engine there are no stream plans to walk, so the diagnostic only logs and
        // returns.
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            Constants.LOG.info("[SR-BANKMAP] no engine (rivers off?)");
            return;
        }
        StreamVegetationFeature feature = new StreamVegetationFeature(net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration.CODEC);
        java.util.Optional<net.minecraft.core.Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature>> placedRegistry =
                level.registryAccess().lookup(net.minecraft.core.registries.Registries.PLACED_FEATURE);
        if (placedRegistry.isEmpty()) {
            return;
        }
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature> registry = placedRegistry.get();
        // Resolution works as in placeBanks, except that unknown placed-feature ids are dropped
        // silently here rather than warned about.
        List<ResolvedBankFeature> resolved = new ArrayList<>();
        for (BankFeature entry : loadBankFeatures(level)) {
            List<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> features = new ArrayList<>();
            for (net.minecraft.resources.Identifier id : entry.features()) {
                registry.getOptional(id).ifPresent(holder ->
                        features.add((net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>) holder.feature().value()));
            }
            if (!features.isEmpty()) {
                resolved.add(new ResolvedBankFeature(entry, features));
            }
        }
        int scope = Services.PLATFORM.bankFeatures();
        int maxRadius = Mth.clamp(Services.PLATFORM.floraRadius(), 1, 16);
        Constants.LOG.info("[SR-BANKMAP] around ({},{}), scope={}, radius={}, entries={}",
                centerX, centerZ, scope, maxRadius, resolved.size());

        QuartBiomeMemo memo = new QuartBiomeMemo();
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        // per branch: columns, matched, chanceSum, fitSum, fitSamples, denyOccupied,
        // denySubmerged, denyUnseated
        long[] counters = new long[8];
        // Statistics arrays for the stream and all-water walks, indexed as the comment above
        // lists: 0 columns, 1 matched, 2 chance sum, 3 fit sum, 4 fit samples, 5 occupied, 6
        // submerged, 7 unseated denials. They accumulate over all nine chunks.
        double[] streamBranch = new double[8];
        double[] allWaterBranch = new double[8];
        for (int chunkDx = -1; chunkDx <= 1; chunkDx++) {
            for (int chunkDz = -1; chunkDz <= 1; chunkDz++) {
                // The centre chunk index plus the offset, shifted back to block coordinates. For
                // example, centerX = -5 gives chunk -1, so the dx = 0 origin is -16.
                int originX = ((centerX >> 4) + chunkDx) << 4;
                int originZ = ((centerZ >> 4) + chunkDz) << 4;
                feature.forEachStreamColumn(level, engine, originX, originZ, maxRadius,
                        (wx, wz, fraction, width) -> {
                            recordBankSample(level, engine, resolved, memo, scratch, wx, wz, width, streamBranch);
                            return false; // never actually place
                        });
                // The all-water walk applies the same exclusions as placeBanks: stream-covered
                // columns are skipped, and at scope 2 columns without a nearby lake are skipped
                // too.
                if (scope >= 2) {
                    ColumnPlan[] plans = ChunkPlanCache.get(engine, originX, originZ);
                    feature.forEachColumnNearWater(level, originX, originZ, maxRadius, scratch,
                            (wx, wz, fraction, width) -> {
                                ColumnPlan cached = plans != null ? plans[(wx - originX) * 16 + (wz - originZ)] : null;
                                if (cached == null) cached = engine.plan(wx, wz);
                                boolean streamHit = cached != ColumnPlan.NONE && !cached.inChannel()
                                        && cached.distance() - cached.width() <= maxRadius;
                                if (streamHit) {
                                    return false; // already covered by the stream branch
                                }
                                if (scope == 2 && engine.lakeNear(wx, wz, 1) == null) {
                                    return false;
                                }
                                recordBankSample(level, engine, resolved, memo, scratch, wx, wz, -1.0, allWaterBranch);
                                return false;
                            });
                }
            }
        }
        // avgChance% is the chance sum divided by the matched columns. avgFit% is 100 x fit sum /
        // fit samples; for example, fits of 0.5 and 1.0 over 2 samples print 75. A dash means no
        // samples.
        for (int phase = 0; phase < 2; phase++) {
            double[] branch = phase == 0 ? streamBranch : allWaterBranch;
            Constants.LOG.info(
                    "[SR-BANKMAP] {}: columns={} matched={} avgChance%={} avgFit%={} (fits sampled {}) | denials: occupied={} submerged={} unseated={}",
                    phase == 0 ? "STREAM cols" : "ALL-WATER cols", (long) branch[0], (long) branch[1],
                    branch[1] > 0 ? String.format(java.util.Locale.ROOT, "%.2f", branch[2] / branch[1]) : "-",
                    branch[4] > 0 ? String.format(java.util.Locale.ROOT, "%.0f", 100.0 * branch[3] / branch[4]) : "-",
                    (long) branch[4], (long) branch[5], (long) branch[6], (long) branch[7]);
        }

        // live-world survival: resample every journaled placement against the current blocks
        int near = 0;
        int intactCells = 0;
        int totalCells = 0;
        java.util.Map<String, Integer> usurpers = new java.util.HashMap<>();
        java.util.Map<String, Integer> nearByBranch = new java.util.HashMap<>();
        java.util.Map<String, Integer> journalByBranch = new java.util.HashMap<>();
        // Journal records are counted per branch for the whole session, but only those whose
        // origin lies within 48 blocks on both axes of the centre are resampled.
        for (dev.pritavan.worldgen.bank.BankTemplateFeature.PlacedRecord record : dev.pritavan.worldgen.bank.BankTemplateFeature.JOURNAL) {
            journalByBranch.merge(record.branch(), 1, Integer::sum);
            if (Math.abs(record.origin().getX() - centerX) > 48 || Math.abs(record.origin().getZ() - centerZ) > 48) {
                continue;
            }
            nearByBranch.merge(record.branch(), 1, Integer::sum);
            near++;
            int intact = 0;
            for (int i = 0; i < record.cells().size(); i++) {
                net.minecraft.world.level.block.state.BlockState live = level.getBlockState(record.cells().get(i));
                net.minecraft.world.level.block.state.BlockState expected = record.states().get(i);
                // A cell counts as intact if it has the exact recorded state or the same block in
                // another state. Any other block is tallied under its registry id as a usurper.
                if (live == expected || live.getBlock() == expected.getBlock()) {
                    intact++;
                } else {
                    usurpers.merge(BuiltInRegistries.BLOCK.getKey(live.getBlock()).toString(), 1, Integer::sum);
                }
            }
            intactCells += intact;
            totalCells += record.cells().size();
            // A placement is reported as destroyed when fewer than half its cells survive. For
            // example, 5 intact of 11 gives 10 < 11.
            if (intact * 2 < record.cells().size()) {
                Constants.LOG.info("[SR-BANKMAP]   destroyed placement at {}: {} of {} cells remain (cut {} at placement)",
                        record.origin().toShortString(), intact, record.cells().size(), record.cutCells());
            }
        }
        if (near == 0) {
            Constants.LOG.info("[SR-BANKMAP] survival: no journaled placements within 48 blocks (placements are recorded per session -- generate fresh chunks first)");
        } else {
            Constants.LOG.info("[SR-BANKMAP] survival: {} placements within 48 blocks, {}% of their blocks still standing; usurpers: {}",
                    near, totalCells == 0 ? 0 : 100 * intactCells / totalCells, usurpers);
            Constants.LOG.info(
                    "[SR-BANKMAP] MEASURED placements by branch: near={}  whole session={}", nearByBranch, journalByBranch);
        }
    }

    /**
     * Applies the same three anchor gates as tryPlaceBank, in the same order, but rolls no chance
     * and places nothing. Each denial is counted in its own slot. A column that passes adds the
     * chances of every matching entry. For entries whose first feature is a bank template, it also
     * adds the template's fit fraction at the anchor.
     */
    private static void recordBankSample(ServerLevel level, RiverEngine engine, List<ResolvedBankFeature> resolved,
                                         QuartBiomeMemo memo, BlockPos.MutableBlockPos scratch,
                                         int wx, int wz, double width, double[] stats) {
        stats[0]++;
        int surface = surfaceHeight(level, wx, wz);
        scratch.set(wx, surface, wz);
        net.minecraft.world.level.block.state.BlockState surfaceState = level.getBlockState(scratch);
        boolean onWater = !surfaceState.getFluidState().isEmpty();
        // A width of -1 marks all-water sites, which may not anchor on a fluid surface. Stream
        // sites may do so only when their width is 8 or less.
        if (onWater && (width < 0.0 || width > MAX_BANK_WATER_DISTANCE)) {
            stats[6]++; // mirrors the placement anchor gates
            return;
        }
        if (!onWater && !surfaceState.isAir() && !surfaceState.canBeReplaced()) {
            stats[5]++;
            return;
        }
        BlockPos below = scratch.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, net.minecraft.core.Direction.UP)) {
            stats[7]++;
            return;
        }
        Holder<Biome> biomeHolder = memo.get(level, wx, surface, wz);
        ResourceKey<Biome> biomeKey = biomeHolder.unwrapKey().orElse(null);
        boolean matched = false;
        double chanceSum = 0.0;
        BlockPos anchor = scratch.immutable();
        for (ResolvedBankFeature resolvedFeature : resolved) {
            if (!resolvedFeature.entry().matches(biomeHolder, biomeKey)) {
                continue;
            }
            matched = true;
            chanceSum += resolvedFeature.entry().chance();
            if (resolvedFeature.features().get(0).config() instanceof BankTemplateFeature.Config config) {
                stats[3] += BankTemplateFeature.fitFractionAt(level, anchor, config);
                stats[4] += 1;
            }
        }
        // A column is counted as matched once, however many entries match it; chanceSum still
        // includes every matching entry's chance.
        if (matched) {
            stats[1]++;
            stats[2] += chanceSum;
        }
    }

    /**
     * Ocean-floor height: the live heightmap on a ServerLevel, the worldgen heightmap otherwise.
     */
    private static int surfaceHeight(WorldGenLevel level, int wx, int wz) {
        // The block at the returned height is the first non-solid block above the floor: water or
        // a waterlogged block in a flooded column, air or a replaceable plant on dry land. Callers
        // rely on this to tell water columns from land.
        if (level instanceof net.minecraft.server.level.ServerLevel) {
            return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, wx, wz);
        }
        return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR_WG, wx, wz);
    }

    /**
     * Callback used by both column walks. Each walk ORs the returned flags into its own result, so
     * a callback that only collects sites returns false.
     */
    @FunctionalInterface
    private interface ColumnAction {
        /**
         * Called per qualifying column; returns whether anything was placed. fraction: 0 at the
         * water edge, rising to 1 at the radius.
         */
        boolean apply(int wx, int wz, double fraction, double width);
    }

    /** stream columns: land outside the channel within maxRadius of a stream's edge, in biomes not blacklisted. */
    private boolean forEachStreamColumn(WorldGenLevel level, RiverEngine engine, int originX, int originZ,
                                        int maxRadius, ColumnAction action) {
        // The cache may return null for the whole chunk or for a single column, so missing plans
        // are computed on demand through engine.plan.
        ColumnPlan[] plans = ChunkPlanCache.get(engine, originX, originZ);
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        boolean placed = false;
        QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int wx = originX + lx;
                int wz = originZ + lz;
                ColumnPlan plan = plans != null ? plans[lx * 16 + lz] : null;
                if (plan == null) {
                    plan = engine.plan(wx, wz);
                }

                // Channel columns are water, so only the bank land beside a stream qualifies.
                if (plan == ColumnPlan.NONE || plan.inChannel()) {
                    continue;
                }

                // The biome is looked up at the plan's water surface height, not at the column's
                // own ground height.
                Holder<Biome> biome = biomeMemo.get(level, wx, plan.waterSurfaceY(), wz);
                if (StreamBiomeBlacklist.isBlocked(biome)) {
                    continue;
                }

                // Distance from the stream's edge rather than its centre line. It can be negative,
                // and the clamp below then gives a fraction of 0. For example, a distance of 10, a
                // width of 4 and a radius of 8 give 6 / 8 = 0.75.
                double distance = plan.distance() - plan.width();
                if (distance > maxRadius) {
                    continue;
                }

                double fraction = Mth.clamp(distance / maxRadius, 0, 1);
                placed |= action.apply(wx, wz, fraction, plan.width());
            }
        }
        return placed;
    }

    /** water-aware mode: land columns near ANY water surface (heightmap probe), stream columns included. */
    private boolean forEachColumnNearWater(WorldGenLevel level, int originX, int originZ,
                                           int maxRadius, BlockPos.MutableBlockPos scratch, ColumnAction action) {
        // collect water surfaces over the chunk plus the radius, then pick the land columns
        // whose closest water is within the radius
        final int span = 16 + 2 * maxRadius;
        // Water flags for the chunk plus a margin of maxRadius on each side, stored row-major by x
        // then z. For example, a radius of 4 gives span 24 and 576 cells. The margin lets columns
        // at the chunk edge find water in neighbouring chunks.
        final boolean[] water = new boolean[span * span];
        boolean any = false;
        // Only water-tagged fluid at the heightmap block counts, so lava and dry columns leave
        // their flag false.
        for (int dx = -maxRadius; dx < 16 + maxRadius; dx++) {
            for (int dz = -maxRadius; dz < 16 + maxRadius; dz++) {
                int wx = originX + dx;
                int wz = originZ + dz;
                int y = surfaceHeight(level, wx, wz);
                scratch.set(wx, y, wz);
                if (level.getBlockState(scratch).getFluidState().is(net.minecraft.tags.FluidTags.WATER)) {
                    water[(dx + maxRadius) * span + (dz + maxRadius)] = true;
                    any = true;
                }
            }
        }
        // No water anywhere in the window means no column can qualify, so the nearest-water search
        // is skipped entirely.
        if (!any) {
            return false;
        }

        final double maxDistSq = (double) maxRadius * maxRadius;
        boolean placed = false;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                if (water[(lx + maxRadius) * span + (lz + maxRadius)]) {
                    continue; // on the water surface itself
                }
                double best = Double.MAX_VALUE;
                // Brute-force search over the full square window, compared by squared Euclidean
                // distance. The corners of the square lie beyond the radius and are filtered out
                // by maxDistSq below. Cost is (2r+1)^2 lookups per column, which is 1089 at a
                // radius of 16.
                for (int dx = -maxRadius; dx <= maxRadius; dx++) {
                    for (int dz = -maxRadius; dz <= maxRadius; dz++) {
                        if (water[(lx + dx + maxRadius) * span + (lz + dz + maxRadius)]) {
                            double dsq = dx * dx + dz * dz;
                            if (dsq < best) {
                                best = dsq;
                            }
                        }
                    }
                }
                if (best > maxDistSq) {
                    continue;
                }
                // The fraction is the true distance over the radius; for example, water at (3,4)
                // with a radius of 10 gives 0.5. The width is always 0.0 here because these
                // columns carry no stream plan.
                placed |= action.apply(originX + lx, originZ + lz, Mth.clamp(Math.sqrt(best) / maxRadius, 0, 1), 0.0);
            }
        }
        return placed;
    }

    /** drops the custom-bank cache so a later world does not use a stale registry snapshot. */
    public static void releaseWorld() {
        // Clearing the access field forces the next loadBankFeatures call to rebuild, whichever
        // registry access it sees.
        bankFeatureCache = List.of();
        bankRegistryAccess = null;
    }

    /**
     * Bank entries from the config plus the data registry, rebuilt whenever the registry access
     * changes.
     */
    private static List<BankFeature> loadBankFeatures(WorldGenLevel level) {
        // The cache is keyed by identity (!=), not equals. Config entries come first, followed by
        // registry entries in registry iteration order; the list order decides which entry
        // tryPlaceBank rolls first.
        net.minecraft.core.RegistryAccess access = level.registryAccess();
        if (bankRegistryAccess != access) {
            List<BankFeature> banks = new ArrayList<>(dev.pritavan.worldgen.bank.BankFeatureLoader.configEntries());
            level.registryAccess().lookup(BankFeature.REGISTRY_KEY).ifPresent(registry ->
                    registry.forEach(banks::add));
            bankFeatureCache = List.copyOf(banks);
            bankRegistryAccess = access;
        }
        return bankFeatureCache;
    }

    /**
     * Pairs a bank entry with the configured features its ids resolved to. It is only built when
     * that list is non-empty, so get(0) and the random pick in tryPlaceBank always have an
     * element.
     */
    private record ResolvedBankFeature(
            BankFeature entry,
            List<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> features
    ) {}

    /** water-surface anchors are only accepted for stream sites no wider than this. */
    private static final double MAX_BANK_WATER_DISTANCE = 8.0;

    /**
     * Ids are re-resolved against the placed-feature registry on every call. Each unknown id logs
     * a warning and is skipped; an entry that resolves to nothing is dropped. A bank scope of 0 or
     * less disables both branches, 1 runs only the stream branch, 2 adds lake-adjacent columns and
     * 3 or more adds all near-water columns.
     */
    private boolean placeBanks(WorldGenLevel level, RiverEngine engine, ChunkGenerator generator, RandomSource random,
                               int originX, int originZ, int maxRadius, BlockPos.MutableBlockPos scratch) {
        List<BankFeature> banks = loadBankFeatures(level);
        if (banks.isEmpty()) {
            return false;
        }
        java.util.Optional<net.minecraft.core.Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature>> placedRegistry =
                level.registryAccess().lookup(net.minecraft.core.registries.Registries.PLACED_FEATURE);
        if (placedRegistry.isEmpty()) {
            return false;
        }
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature> registry = placedRegistry.get();
        List<ResolvedBankFeature> resolved = new ArrayList<>();
        for (BankFeature entry : banks) {
            List<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> features = new ArrayList<>();
            for (net.minecraft.resources.Identifier id : entry.features()) {
                registry.getOptional(id).ifPresentOrElse(holder ->
                                features.add((net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>) holder.feature().value()),
                        () -> Constants.LOG.warn("Custom bank feature references unknown placed feature {}", id));
            }
            if (!features.isEmpty()) {
                resolved.add(new ResolvedBankFeature(entry, features));
            }
        }
        if (resolved.isEmpty()) {
            return false;
        }

        QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
        int scope = Services.PLATFORM.bankFeatures();
        if (scope <= 0) {
            return false;
        }
        // stream branch: the same column walk the grass scatter uses
        List<BankSite> streamSites = new ArrayList<>();
        // Every qualifying stream column becomes a site, carrying its plan width for the
        // water-anchor gate in tryPlaceBank.
        forEachStreamColumn(level, engine, originX, originZ, maxRadius, (wx, wz, fraction, width) -> {
            streamSites.add(new BankSite(wx, wz, width));
            return false;
        });
        boolean placed = placeBankSites(level, generator, random, scratch, streamSites, resolved, biomeMemo, "stream");
        if (scope >= 2) {
            // all-water branch: columns near any water, minus those the stream branch covers
            ColumnPlan[] plans = ChunkPlanCache.get(engine, originX, originZ);
            List<BankSite> bedSites = new ArrayList<>();
            forEachColumnNearWater(level, originX, originZ, maxRadius, scratch, (wx, wz, fraction, width) -> {
                ColumnPlan cached = plans != null ? plans[(wx - originX) * 16 + (wz - originZ)] : null;
                if (cached == null) {
                    cached = engine.plan(wx, wz);
                }
                // This mirrors forEachStreamColumn's plan and radius test but ignores the biome
                // blacklist, so a stream column in a blacklisted biome is left out of both
                // branches.
                boolean streamHit = cached != ColumnPlan.NONE && !cached.inChannel()
                        && cached.distance() - cached.width() <= maxRadius;
                if (streamHit) {
                    return false;
                }
                if (scope == 2 && engine.lakeNear(wx, wz, 1) == null) {
                    return false; // scope 2 limits this branch to lakes
                }
                // The width of -1 makes tryPlaceBank reject any of these sites whose surface block
                // holds fluid.
                bedSites.add(new BankSite(wx, wz, -1.0));
                return false;
            });
            placed |= placeBankSites(level, generator, random, scratch, bedSites, resolved, biomeMemo, "all-water");
        }
        return placed;
    }

    /**
     * A candidate column for a bank feature, with its stream width or -1 for all-water sites.
     */
    private record BankSite(int wx, int wz, double width) {}

    /** tries up to 12 random sites and stops after at most 4 usable anchors, fewer for small site lists. */
    private boolean placeBankSites(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos.MutableBlockPos scratch,
                                   List<BankSite> sites, List<ResolvedBankFeature> resolved, QuartBiomeMemo biomeMemo, String branch) {
        // BankTemplateFeature.PLACING_BRANCH is set before any placement; bankMap later reads the
        // branch stored on each journal record.
        if (sites.isEmpty()) {
            return false;
        }
        dev.pritavan.worldgen.bank.BankTemplateFeature.PLACING_BRANCH.set(branch);
        // About one usable anchor per 40 sites, plus one, capped at 4. For example, 10 sites give
        // 1, 100 give 3 and 200 give 4. Sites are drawn with replacement, so the same column can
        // be tried twice.
        int budget = Math.min(4, 1 + sites.size() / 40);
        int tries = Math.min(sites.size(), 12);
        boolean placed = false;
        int placements = 0;
        for (int attempt = 0; attempt < tries && placements < budget; attempt++) {
            BankSite site = sites.get(random.nextInt(sites.size()));
            int decision = tryPlaceBank(level, generator, random, scratch, site.wx(), site.wz(), resolved, biomeMemo, site.width());
            // A decision of 1 also uses up budget even though nothing was placed; only a 2 sets
            // the return flag.
            if (decision > 0) {
                placements++;
                placed |= decision == 2;
            }
        }
        return placed;
    }

    /** anchor gates and feature rolls for one site. Returns 0 = anchor rejected, 1 = anchor
     *  accepted but nothing placed, 2 = a feature was placed. */
    private int tryPlaceBank(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos.MutableBlockPos scratch,
                             int wx, int wz, List<ResolvedBankFeature> resolved, QuartBiomeMemo biomeMemo,
                             double distance) {
        // The gates run in order: fluid anchors allowed only for stream sites of width 8 or less,
        // then a free or replaceable surface block, then a sturdy top face below. Entries are then
        // tried in list order, and the first successful placement ends the call.
        int surface = surfaceHeight(level, wx, wz);
        scratch.set(wx, surface, wz);
        net.minecraft.world.level.block.state.BlockState surfaceState = level.getBlockState(scratch);
        boolean onWater = !surfaceState.getFluidState().isEmpty();
        if (onWater && (distance < 0.0 || distance > MAX_BANK_WATER_DISTANCE)) {
            return 0;
        }
        if (!onWater && !surfaceState.isAir() && !surfaceState.canBeReplaced()) {
            return 0;
        }
        BlockPos below = scratch.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, net.minecraft.core.Direction.UP)) {
            return 0;
        }

        Holder<Biome> biomeHolder = biomeMemo.get(level, wx, surface, wz);
        ResourceKey<Biome> biomeKey = biomeHolder.unwrapKey().orElse(null);
        BlockPos origin = scratch.immutable();
        for (ResolvedBankFeature resolvedFeature : resolved) {
            if (!resolvedFeature.entry().matches(biomeHolder, biomeKey)) {
                continue;
            }
            // Chance is a percent. For example, a chance of 25 passes when the 0..100 draw is
            // below 25, about one try in four.
            if (random.nextDouble() * 100.0 >= resolvedFeature.entry().chance()) {
                continue;
            }
            // A single-feature entry consumes no random draw; with several features one is chosen
            // uniformly.
            net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?> pick = resolvedFeature.features().get(
                    resolvedFeature.features().size() == 1 ? 0 : random.nextInt(resolvedFeature.features().size()));
            try {
                // A false result falls through to the next matching entry. A thrown exception is
                // logged and also falls through.
                if (pick.place(level, generator, random, origin)) {
                    return 2;
                }
            } catch (RuntimeException e) {
                // one bad template configuration must not take the rest of the chunk's features with it
                Constants.LOG.warn("Custom bank feature failed to place at {}", origin, e);
            }
        }
        return 1;
    }

    /**
     * @param scope 1 = random grass scatter only; 2 or more also replays the biome's own
     *        vegetation/local-modification features near the water.
     */
    private boolean placeGroundCover(WorldGenLevel level, ChunkGenerator generator, RandomSource random,
                                     BlockPos.MutableBlockPos scratch, int wx, int wz, double fraction, int scope) {
        // Nothing is placed unless the heightmap block is air, so flooded columns and columns
        // already holding a plant are skipped.
        int y = surfaceHeight(level, wx, wz);
        scratch.set(wx, y, wz);
        if (level.getBlockState(scratch).isAir()) {
            boolean placed = false;
            if (scope >= 2) {
                // The boost chance falls linearly to zero at the radius. For example, a 50% boost
                // at fraction 0.5 gives 25%.
                double chance = Mth.clamp(Services.PLATFORM.biomeBoostPercent(), 0, 100) / 100.0;
                if (random.nextFloat() < chance * (1.0 - fraction)) {
                    placed = placeVegetationFeature(level, generator, random, scratch);
                }
            }

            double grassChance = Mth.clamp(Services.PLATFORM.bankGrassPercent(), 0, 100) / 100.0;
            // Grass keeps a quarter of its chance at the radius. For example, 40% at fraction 1
            // gives 40 x (1 - 0.75) = 10%. The air check is repeated because a replayed feature
            // may already have filled this block.
            if (random.nextFloat() < grassChance * (1.0 - GRASS_FALLOFF_WEIGHT * fraction)
                    && level.getBlockState(scratch).isAir()
                    && !level.getBiome(scratch).is(StreamsWorldgen.NO_BANK_GRASS)) {
                placed |= placeRandomGrass(level, scratch, random);
            }
            return placed;
        }
        return false;
    }

    /** 60% short grass, 20% tall grass (double block), 20% fern. */
    private boolean placeRandomGrass(WorldGenLevel level, BlockPos pos, RandomSource random) {
        // A single roll picks the plant: below 0.6 short grass, below 0.8 tall grass, otherwise a
        // fern.
        float roll = random.nextFloat();
        if (roll < 0.6f) {
            return placeIfSurvives(level, pos, shortGrassState);
        }
        if (roll < 0.8f) {
            return placeTallGrass(level, pos);
        }
        return placeIfSurvives(level, pos, fernState);
    }

    /**
     * Placement depends on the block's own survival rule at that position. UPDATE_CLIENTS alone
     * sends the change without neighbour updates.
     */
    private boolean placeIfSurvives(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (state.canSurvive(level, pos)) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            return true;
        }
        return false;
    }

    /**
     * Both halves need room, so the block above must also be air before placeAt writes the lower
     * and upper halves.
     */
    private boolean placeTallGrass(WorldGenLevel level, BlockPos pos) {
        if (tallGrassState.canSurvive(level, pos) && level.getBlockState(pos.above()).isAir()) {
            DoublePlantBlock.placeAt(level, tallGrassState, pos, Block.UPDATE_CLIENTS);
            return true;
        }
        return false;
    }

    /**
     * The biome's generation settings hold one feature list per decoration step, indexed by step
     * ordinal. Vegetal decoration and local modifications are pooled, both filters are applied,
     * and one survivor is chosen uniformly. Only the configured feature is placed, directly at
     * this position, so the placed feature's own placement modifiers are never applied. A thrown
     * exception counts as no placement.
     */
    private boolean placeVegetationFeature(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        BlockPos below = pos.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, net.minecraft.core.Direction.UP)) {
            return false;
        }

        List<HolderSet<PlacedFeature>> stages = level.getBiome(pos).value().getGenerationSettings().features();
        List<Holder<PlacedFeature>> candidates = new ArrayList<>();
        collectDecorationFeatures(stages, GenerationStep.Decoration.VEGETAL_DECORATION, candidates);
        collectDecorationFeatures(stages, GenerationStep.Decoration.LOCAL_MODIFICATIONS, candidates);
        candidates.removeIf(StreamVegetationFeature::isBiomeBoostExcluded);
        candidates.removeIf(StreamVegetationFeature::isExcludedFromBoost);
        if (candidates.isEmpty()) {
            return false;
        }

        Holder<PlacedFeature> pick = candidates.get(random.nextInt(candidates.size()));
        var feature = pick.value().feature().value();
        try {
            boolean placed = feature.place(level, generator, random, pos.immutable());
            if (placed) {
                makeLeavesPersistent(level, pos);
            }
            return placed;
        } catch (RuntimeException e) {
            // one bad biome configuration must not take the rest of the chunk's vegetation with it
            return false;
        }
    }

    /**
     * Placed features the boost never replays: anything with a height range placement, this
     * mod's own features, trees and random selectors.
     */
    private static boolean isExcludedFromBoost(Holder<PlacedFeature> feature) {
        // Any HeightRangePlacement modifier excludes the feature; otherwise the decision rests on
        // the configured feature's type.
        PlacedFeature placed = feature.value();
        for (PlacementModifier modifier : placed.placement()) {
            if (modifier instanceof HeightRangePlacement) {
                return true;
            }
        }
        Feature<?> type = placed.feature().value().feature();
        return type == StreamsWorldgen.STREAM_VEGETATION
                || type == StreamsWorldgen.RIVER_CARVER
                || type == Feature.TREE
                || type == Feature.RANDOM_SELECTOR
                || type == Feature.SIMPLE_RANDOM_SELECTOR;
    }

    /** marks non-persistent leaves around a freshly placed feature as persistent so they do not decay. */
    private static void makeLeavesPersistent(WorldGenLevel level, BlockPos origin) {
        // Scans a 5x5 box from one block below to seven above the origin, 225 positions in all.
        // Only blocks whose state has the persistent leaves property and currently holds false are
        // rewritten.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 7; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    if (state.hasProperty(LeavesBlock.PERSISTENT) && !state.getValue(LeavesBlock.PERSISTENT)) {
                        level.setBlock(cursor, state.setValue(LeavesBlock.PERSISTENT, true), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /**
     * The datapack tag is checked first. The config list is consulted only when the tag does not
     * exclude the feature, and a feature without a registry key is never excluded by the config.
     */
    private static boolean isBiomeBoostExcluded(Holder<PlacedFeature> feature) {
        if (feature.is(StreamsWorldgen.BIOME_BOOST_EXCLUDED)) {
            return true;
        }
        // config-driven: full ids, or whole namespaces via "modid:*" or a bare "modid"
        Set<Identifier> ids = parseBiomeBoostBlacklist();
        // Read after the parse above, so it holds the namespaces from that same parse or a later
        // one.
        Set<String> namespaces = biomeBoostBlacklistNamespaces;
        if (ids.isEmpty() && (namespaces == null || namespaces.isEmpty())) {
            return false;
        }
        return feature.unwrapKey()
                .map(key -> ids.contains(key.identifier())
                        || (namespaces != null && namespaces.contains(key.identifier().getNamespace())))
                .orElse(false);
    }

    /** re-parses only when the comma-separated blacklist text changes, so config edits apply live. */
    private static Set<Identifier> parseBiomeBoostBlacklist() {
        // A null config value is treated as an empty string, which parses to two empty sets.
        String raw = Services.PLATFORM.biomeBoostBlacklist();
        if (raw == null) {
            raw = "";
        }
        Set<Identifier> ids = biomeBoostBlacklistIds;
        if (ids != null && raw.equals(biomeBoostBlacklistSource)) {
            return ids;
        }

        Set<Identifier> parsedIds = new HashSet<>();
        Set<String> namespaces = new HashSet<>();
        // For example, "minecraft:*, somemod, minecraft:oak" yields the namespaces {minecraft,
        // somemod} and the ids {minecraft:oak}. Blank parts are skipped, and any text tryParse
        // rejects is dropped.
        for (String part : raw.split(",")) {
            String entry = part.trim();
            if (entry.isEmpty()) {
                continue;
            }
            if (entry.endsWith(":*")) {
                namespaces.add(entry.substring(0, entry.length() - 2));
            } else if (entry.indexOf(':') < 0) {
                namespaces.add(entry);
            } else {
                Identifier id = Identifier.tryParse(entry);
                if (id != null) {
                    parsedIds.add(id);
                }
            }
        }
        // The id set is published last. Because the fields are volatile, a thread that sees the
        // new ids also sees the namespaces and source text written before it.
        biomeBoostBlacklistNamespaces = namespaces;
        biomeBoostBlacklistSource = raw;
        biomeBoostBlacklistIds = parsedIds;
        return parsedIds;
    }

    /**
     * A biome may list fewer steps than the requested ordinal; that step then contributes nothing
     * instead of failing.
     */
    private static void collectDecorationFeatures(List<HolderSet<PlacedFeature>> stages, GenerationStep.Decoration step,
                                                  List<Holder<PlacedFeature>> out) {
        int ordinal = step.ordinal();
        if (ordinal >= stages.size()) {
            return;
        }
        stages.get(ordinal).forEach(out::add);
    }

    /**
     * y is the floor block. It must carry the floor tag, and its biome must not be blacklisted.
     * The percent is scaled by warmth and wetness, each clamped to 0..1. For example, 60% at
     * temperature 0.3 (warmth 0.43) and wetness 0.25 (0.5) gives round(12.86) = 13%. A temperature
     * of 0.15 or less gives 0.
     */
    private boolean placeUnderwaterFlora(WorldGenLevel level, RandomSource random, BlockPos.MutableBlockPos scratch, int wx, int y, int wz, int placePercent) {
        scratch.set(wx, y, wz);
        if (!level.getBlockState(scratch).is(StreamsWorldgen.UNDERWATER_VEGETATION_FLOOR)) {
            return false;
        }

        Holder<Biome> biome = level.getBiome(scratch);
        if (UnderwaterFloraBlacklist.isBlocked(biome)) {
            return false;
        }
        // the chance scales with both the biome's warmth and its wetness
        double warmth = Mth.clamp((biome.value().getBaseTemperature() - 0.15) / 0.35, 0, 1);
        double wetness = Mth.clamp((Services.PLATFORM.biomeWetness(biome) - 0.1) / 0.3, 0, 1);
        int effectivePercent = (int) Math.round(placePercent * warmth * wetness);
        if (effectivePercent > 0 && random.nextInt(100) < effectivePercent) {
            scratch.set(wx, y + 1, wz);
            if (!level.getBlockState(scratch).is(Blocks.WATER)) {
                return false;
            }
            // Tall seagrass needs two water blocks above the floor and then wins half the time;
            // otherwise single seagrass is placed.
            if (level.getBlockState(scratch.above()).is(Blocks.WATER) && random.nextBoolean()) {
                BlockState tall = Blocks.TALL_SEAGRASS.defaultBlockState();
                DoublePlantBlock.placeAt(level, tall, scratch, Block.UPDATE_CLIENTS);
            } else {
                level.setBlock(scratch, Blocks.SEAGRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            return true;
        }
        return false;
    }

    /**
     * Only columns the engine assigns to a lake are checked. Height minus 1 is the top solid floor
     * block, and it must lie below the lake's water level to be submerged.
     */
    private boolean placeLakeBedFlora(WorldGenLevel level, RiverEngine engine, RandomSource random,
                                      int originX, int originZ, int placePercent) {
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // bed = the top floor block of a lake column, when it lies below the lake's water level
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int wx = originX + lx;
                int wz = originZ + lz;
                Lake lake = engine.lakeAt(wx, wz);
                if (lake == null) {
                    continue;
                }
                int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1;
                if (y < lake.level()) {
                    placed |= placeUnderwaterFlora(level, random, scratch, wx, y, wz, placePercent);
                }
            }
        }
        return placed;
    }

    /**
     * The mirror of forEachStreamColumn for the water side: only channel columns pass, with the
     * same plan cache fallback and the same biome check at the water surface.
     */
    private boolean placeChannelFlora(WorldGenLevel level, RiverEngine engine, RandomSource random,
                                      int originX, int originZ, int placePercent) {
        ColumnPlan[] plans = ChunkPlanCache.get(engine, originX, originZ);
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        boolean placed = false;
        QuartBiomeMemo biomeMemo = new QuartBiomeMemo();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int wx = originX + lx;
                int wz = originZ + lz;
                ColumnPlan plan = plans != null ? plans[lx * 16 + lz] : null;
                if (plan == null) {
                    plan = engine.plan(wx, wz);
                }
                if (plan == ColumnPlan.NONE || !plan.inChannel()) {
                    continue;
                }

                // the stream biome blacklist also covers the channel's flora
                if (StreamBiomeBlacklist.isBlocked(biomeMemo.get(level, wx, plan.waterSurfaceY(), wz))) {
                    continue;
                }

                // The floor must sit below the plan's water surface; a floor at or above it is dry
                // channel bed and gets nothing.
                int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1;
                if (y < plan.waterSurfaceY()) {
                    placed |= placeUnderwaterFlora(level, random, scratch, wx, y, wz, placePercent);
                }
            }
        }
        return placed;
    }

    /**
     * Independent of the river engine: every column whose first non-solid block above the floor is
     * water gets a seagrass attempt on the block beneath, which includes any water body in the
     * chunk.
     */
    private boolean placeSeagrassColumns(WorldGenLevel level, RandomSource random, int originX, int originZ, int placePercent) {
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int wx = originX + lx;
                int wz = originZ + lz;
                int surface = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz);
                scratch.set(wx, surface, wz);
                if (level.getBlockState(scratch).is(Blocks.WATER)) {
                    placed |= placeUnderwaterFlora(level, random, scratch, wx, surface - 1, wz, placePercent);
                }
            }
        }
        return placed;
    }
}
