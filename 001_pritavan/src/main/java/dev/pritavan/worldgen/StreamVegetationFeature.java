/*
 * Places vegetation and bank features around streams and other water during a chunk's feature
 * step. place checks the river setting, then runs bank-feature placement, then underwater seagrass
 * at one of three scopes, then overland flora. Overland flora comes from one of two column
 * visitors, each handing a qualifying column and its normalised distance from the water to
 * placeFloraColumn. Bank features come from config entries plus a datapack registry; they are
 * resolved against the placed-feature registry and cached in static volatile fields keyed on the
 * registry access instance, and releaseWorld clears that cache. bankMap is a diagnostic that
 * repeats the land-site checks without placing and logs tallies plus the survival of journaled
 * template placements.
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
import dev.pritavan.worldgen.bank.BankRing;
import dev.pritavan.worldgen.bank.BankStyle;
import dev.pritavan.worldgen.bank.BankStyleLoader;
import dev.pritavan.worldgen.bank.BankTemplateFeature;
import dev.pritavan.worldgen.compat.CompatFeature;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;
import dev.pritavan.worldgen.compat.NoneFeatureConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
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
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.RandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.SimpleRandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Flora around streams and other water: bank features and ring-sampled bank templates, underwater
 * seagrass in lakes, stream channels or all water, and biome flora plus bank grass near the banks.
 */
public class StreamVegetationFeature extends CompatFeature<NoneFeatureConfiguration> {

    /** How much the bank-grass chance tapers per 1.0 of normalised distance to the water's edge. */
    private static final double BANK_GRASS_SHARE = 0.75;

    /**
     * Shared default states for bank grass; placeGrassOrFern picks one of the three for each
     * column that passes its roll.
     */
    private static final BlockState SHORT_GRASS_STATE = Blocks.SHORT_GRASS.defaultBlockState();
    private static final BlockState TALL_GRASS_STATE = Blocks.TALL_GRASS.defaultBlockState();
    private static final BlockState FERN_STATE = Blocks.FERN.defaultBlockState();

    // The boost blacklist is a config string, parsed into ids and namespaces ("namespace:*" or a bare
    // namespace) and memoised against the source value.
    private static volatile String boostBlacklistSource;
    /**
     * Null until the first parse; parseBoostBlacklist returns this set unchanged only while it is
     * non-null and the config string still equals boostBlacklistSource.
     */
    private static volatile Set<Identifier> boostBlacklistIds;
    /**
     * Written by parseBoostBlacklist before the source and id fields, and read directly by
     * isBoostExcluded right after it calls the parser.
     */
    private static volatile Set<String> boostBlacklistNamespaces;

    /** Bank features resolved against the registry access they were loaded from. */
    private static volatile List<BankFeature> configuredBankFeatures = List.of();
    /**
     * Every configured entry keyed by its id string, whether or not its placed features resolved;
     * a datapack entry with the same key as a config entry replaces it here.
     */
    private static volatile Map<String, BankFeature> bankFeaturesById = Map.of();
    /**
     * The resolved entries whose standalone() flag is set; only these are tried at land sites when
     * no ring feature of the bank style places.
     */
    private static volatile List<ResolvedBankFeature> standaloneBankFeatures = List.of();
    /**
     * Resolved entries keyed by id, looked up by the marker ids that bank-style rings list.
     */
    private static volatile Map<String, ResolvedBankFeature> resolvedBankFeaturesById = Map.of();
    /**
     * The registry access the four collections above were built from; refreshBankFeatures compares
     * it by identity to decide whether to rebuild.
     */
    private static volatile Object loadedRegistryAccess;
    /** Widest stream at which a submerged bank column still takes land sites. */
    private static final double MAX_BANK_WIDTH = 8.0;

    /** Drops the resolved bank features; the next placement re-resolves them against its level. */
    public static void releaseWorld() {
        configuredBankFeatures = List.of();
        bankFeaturesById = Map.of();
        standaloneBankFeatures = List.of();
        resolvedBankFeaturesById = Map.of();
        // Nulling the identity key forces the next refreshBankFeatures call to rebuild; resetting
        // the collections alone would not, because a matching access would still return early.
        loadedRegistryAccess = null;
    }

    private static void refreshBankFeatures(final WorldGenLevel level) {
        // Re-resolve only when the registry access instance changes.
        final RegistryAccess currentAccess = level.registryAccess();
        // Same instance means same registries, so the cached resolution is reused and the method
        // costs one reference comparison per call.
        if (loadedRegistryAccess == currentAccess) return;

        // Config entries come first and datapack registry entries are appended, so configured
        // order is config entries followed by registry entries.
        final List<BankFeature> configured = new ArrayList<>(BankFeatureLoader.configEntries());
        final Map<String, BankFeature> byId = new HashMap<>(BankFeatureLoader.configEntriesById());
        level.registryAccess().lookup(BankFeature.REGISTRY_KEY)
                .ifPresent(registry -> registry.entrySet().forEach(entry -> {
                    configured.add(entry.getValue());
                    // Registry keys are stored as their full identifier string, so a config entry
                    // with the same key string is overwritten in byId but both stay in configured.
                    byId.put(entry.getKey().identifier().toString(), entry.getValue());
                }));

        final List<ResolvedBankFeature> standalone = new ArrayList<>();
        final Map<String, ResolvedBankFeature> resolvedById = new HashMap<>();
        final var placed = level.registryAccess().lookup(Registries.PLACED_FEATURE);
        // Without a placed-feature registry nothing resolves: standalone and resolvedById stay
        // empty while configured and byId still fill.
        if (placed.isPresent()) {
            final var registry = placed.get();
            // Keyed by instance identity so the byId pass below finds exactly the object resolved
            // here, even if two entries compare equal by value.
            final Map<BankFeature, ResolvedBankFeature> resolved = new IdentityHashMap<>();
            for (final BankFeature bank : configured) {
                final List<ConfiguredFeature<?, ?>> features = new ArrayList<>();
                for (final Identifier id : bank.features()) {
                    registry.getOptional(id).ifPresentOrElse(
                            feature -> features.add(feature.feature().value()),
                            () -> Constants.LOG.warn("Custom bank feature references unknown placed feature {}", id));
                }
                // An entry whose ids all failed to resolve is dropped from the resolved
                // collections but stays in configured and byId.
                if (features.isEmpty()) continue;
                final ResolvedBankFeature built = new ResolvedBankFeature(bank, features);
                resolved.put(bank, built);
                if (bank.standalone()) standalone.add(built);
            }
            // Ids whose entry did not resolve get no resolved mapping, so ring markers naming them
            // are skipped later.
            for (final Map.Entry<String, BankFeature> entry : byId.entrySet()) {
                final ResolvedBankFeature built = resolved.get(entry.getValue());
                if (built != null) resolvedById.put(entry.getKey(), built);
            }
        }

        // loadedRegistryAccess is written last, so the cache is marked current only after all four
        // collections are published.
        configuredBankFeatures = List.copyOf(configured);
        bankFeaturesById = Map.copyOf(byId);
        standaloneBankFeatures = List.copyOf(standalone);
        resolvedBankFeaturesById = Map.copyOf(resolvedById);
        loadedRegistryAccess = currentAccess;
    }

    /**
     * Returns every configured entry, including ones whose placed features did not resolve;
     * bankMap resolves them again itself.
     */
    private static List<BankFeature> currentBankFeatures(final WorldGenLevel level) {
        refreshBankFeatures(level);
        return configuredBankFeatures;
    }

    public StreamVegetationFeature(final Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With rivers off nothing is placed, not even all-water flora.
        if (!Services.PLATFORM.generateRivers())
            return false;
        final WorldGenLevel level = context.level();
        // Chunk coordinates come from the origin shifted right by four; x0 and z0 are its minimum
        // block corner, and every pass below covers those 16x16 columns.
        final ChunkPos chunk = new ChunkPos(context.origin().getX() >> 4, context.origin().getZ() >> 4);
        final int x0 = chunk.getMinBlockX();
        final int z0 = chunk.getMinBlockZ();
        final RiverEngine engine = StreamsWorldgen.engine(level);
        final RandomSource random = context.random();
        final ChunkGenerator generator = context.chunkGenerator();
        // Clamped to 1..16, so a setting of 0 becomes 1 and 40 becomes 16; the lower bound also
        // keeps the ratio divisions by the radius away from zero.
        final int floraRadius = Mth.clamp(Services.PLATFORM.floraRadius(), 1, 16);
        // One mutable position is shared by bank placement and the flora closures below; each user
        // sets it before reading it.
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Bank features go first; placeFloraColumn later requires an air cell, so flora does not
        // overwrite blocks placed here.
        boolean placed = placeBankFeatures(level, engine, generator, random, x0, z0, floraRadius, pos);

        // Underwater flora: 3 = every water column, 2 = lakes and stream channels, 1 = lakes only.
        final int underwater = Services.PLATFORM.underwaterFlora();
        final int underwaterChance = Services.PLATFORM.underwaterFloraPercent();
        if (underwater > 0 && underwaterChance > 0) {
            // Scope 3 covers every water column and replaces the lake and channel passes rather
            // than adding to them.
            if (underwater >= 3) placed |= placeWaterFlora(level, random, x0, z0, underwaterChance);
            else {
                placed |= placeLakeFlora(level, engine, random, x0, z0, underwaterChance);
                // Scope 2 adds channel floors to the lake pass; scope 1 leaves only lakes.
                if (underwater >= 2) placed |= placeChannelFlora(level, engine, random, x0, z0, underwaterChance);
            }
        }

        // Overland flora: near any water when all-water flora is on, otherwise along stream corridors.
        final int vegetation = Services.PLATFORM.vegetation();
        final int allWater = Services.PLATFORM.allWaterFlora();
        // Both settings off: only bank features and underwater flora may have placed.
        if (vegetation <= 0 && allWater <= 0)
            return placed;
        // All-water flora wins over stream vegetation: its value is passed as the vegetation level
        // and the stream-corridor pass does not run.
        if (allWater > 0)
            return placed | applyToNearWaterColumns(level, x0, z0, floraRadius, pos, (wx, wz, ratio, width) -> placeFloraColumn(level, generator, random, pos, wx, wz, ratio, allWater));
        // The stream width supplied by the visitor is ignored here; only the distance ratio shapes
        // the flora chances.
        return placed | applyToStreamColumns(level, engine, x0, z0, floraRadius, (wx, wz, ratio, width) -> placeFloraColumn(level, generator, random, pos, wx, wz, ratio, vegetation));
    }

    /**
     * Logs bank-feature statistics for the 3x3 chunks around (cx,cz): how many columns match a bank
     * feature and why the others are denied, followed by the survival of journaled placements nearby.
     */
    public static void bankMap(final ServerLevel level, final int cx, final int cz) {
        // cx and cz are block coordinates; they are shifted to chunk coordinates for the 3x3 scan
        // and compared with block origins in the survival report.
        final RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            Constants.LOG.info("[SR-BANKMAP] no engine (rivers off?)");
            return;
        }
        // A throwaway instance, needed only because the column visitors are instance methods; none
        // of its state is used.
        final StreamVegetationFeature self = new StreamVegetationFeature(NoneFeatureConfiguration.CODEC);
        // Resolve every bank feature's placed features for the tally.
        final var placedRegistry = level.registryAccess().lookup(Registries.PLACED_FEATURE);
        // Returns without logging when the placed-feature registry is missing.
        if (placedRegistry.isEmpty()) return;
        final var marks = placedRegistry.get();
        final List<ResolvedBankFeature> resolved = new ArrayList<>();
        // Resolves every entry with at least one known placed feature, standalone or not, and
        // skips unknown ids without the warning refreshBankFeatures logs.
        for (final BankFeature bank : currentBankFeatures(level)) {
            final List<ConfiguredFeature<?, ?>> features = new ArrayList<>();
            for (final Identifier id : bank.features()) {
                marks.getOptional(id).ifPresent(placed -> features.add(placed.feature().value()));
            }
            if (!features.isEmpty()) resolved.add(new ResolvedBankFeature(bank, features));
        }
        final int scope = Services.PLATFORM.bankFeatures();
        final int floraRadius = Mth.clamp(Services.PLATFORM.floraRadius(), 1, 16);
        Constants.LOG.info("[SR-BANKMAP] around ({},{}), scope={}, radius={}, entries={}",
                cx, cz, scope, floraRadius, resolved.size());
        final QuartBiomeMemo biomes = new QuartBiomeMemo();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Tally over 3x3 chunks: [0]=column visits, [1]=matched, [2]=chance sum,
        // [3]=template fit fraction sum, [4]=sampled fits,
        // [5]=occupied, [6]=submerged, [7]=unseated.
        final double[] stream = new double[8], allWet = new double[8];
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Addition binds tighter than the shift, so this is ((cx >> 4) + dx) << 4, the
                // minimum block of a neighbour chunk; cx = 37, dx = -1 gives 16.
                final int ox = (cx >> 4) + dx << 4, oz = (cz >> 4) + dz << 4;
                // The action always returns false, so the visitor only drives the tally and
                // nothing is placed.
                self.applyToStreamColumns(level, engine, ox, oz, floraRadius, (wx, wz, ratio, width) -> {
                    tallyBankColumn(level, engine, resolved, biomes, pos, wx, wz, width, stream);
                    return false;
                });
                if (scope >= 2) {
                    final ColumnPlan[] ch = ChunkPlanCache.get(engine, ox, oz);
                    self.applyToNearWaterColumns(level, ox, oz, floraRadius, pos, (wx, wz, ratio, width) -> {
                        // (wx - ox) * 16 + (wz - oz) is the same slot as (i << 4) | j in the
                        // visitors; without a cached array the plan is computed directly.
                        ColumnPlan p = ch != null ? ch[(wx - ox) * 16 + (wz - oz)] : engine.plan(wx, wz);
                        // Mirrors the exclusion in placeBankFeatures so a column inside the
                        // corridor radius is not counted in both tallies.
                        if (p != ColumnPlan.NONE && !p.inChannel()
                                && p.distance() - p.width() <= floraRadius)
                            return false; // already tallied as a stream corridor column
                        if (scope == 2 && engine.lakeNear(wx, wz, 1) == null)
                            return false; // scope 2 only counts water near a lake
                        // A width of -1 turns every submerged column into a denial, matching
                        // all-water land sites in placeBankSite.
                        tallyBankColumn(level, engine, resolved, biomes, pos, wx, wz, -1, allWet);
                        return false;
                    });
                }
            }
        }
        for (int which = 0; which < 2; which++) {
            final double[] tally = which == 0 ? stream : allWet;
            // avgChance is the chance sum over matched columns divided by matched count, e.g. sum
            // 10 over 4 matches prints 2.50; avgFit is 100 times the fit sum over sampled fits.
            Constants.LOG.info("[SR-BANKMAP] {}: columns={} matched={} avgChance%={} avgFit%={} (fits sampled {}) | denials: occupied={} submerged={} unseated={}",
                    which == 0 ? "STREAM cols" : "ALL-WATER cols", (long) tally[0], (long) tally[1],
                    tally[1] > 0 ? String.format(Locale.ROOT, "%.2f", tally[2] / tally[1]) : "-",
                    tally[4] > 0 ? String.format(Locale.ROOT, "%.0f", 100 * tally[3] / tally[4]) : "-",
                    (long) tally[4], (long) tally[5], (long) tally[6], (long) tally[7]);
        }
        // Survival of journaled bank template placements within 48 blocks, and what replaced their blocks.
        int within = 0, intactNear = 0, cellsNear = 0;
        final Map<String, Integer> usurpers = new HashMap<>();
        final Map<String, Integer> nearBranches = new HashMap<>(), allBranches = new HashMap<>();
        // The journal holds placements from the whole session, so allBranches counts every branch
        // and nearBranches only those around the target.
        for (final BankTemplateFeature.PlacedRecord r : BankTemplateFeature.JOURNAL) {
            allBranches.merge(r.branch(), 1, Integer::sum);
            // A square window of 48 blocks each way on X and Z around (cx, cz), not a circle.
            if (Math.abs(r.origin().getX() - cx) > 48 || Math.abs(r.origin().getZ() - cz) > 48) continue;
            nearBranches.merge(r.branch(), 1, Integer::sum);
            within++;
            int intact = 0;
            for (int i = 0; i < r.cells().size(); i++) {
                final BlockState now = level.getBlockState(r.cells().get(i));
                // A cell counts as intact if the exact state survives or just the block does, so a
                // property change on the same block still counts.
                if (now == r.states().get(i) || now.getBlock() == r.states().get(i).getBlock()) intact++;
                else usurpers.merge(BuiltInRegistries.BLOCK.getKey(now.getBlock()).toString(), 1, Integer::sum);
            }
            intactNear += intact;
            cellsNear += r.cells().size();
            // Logged as destroyed when fewer than half the cells remain, e.g. 3 of 7 gives 6 < 7.
            if (intact * 2 < r.cells().size())
                Constants.LOG.info("[SR-BANKMAP]   destroyed placement at {}: {} of {} cells remain (cut {} at placement)",
                        r.origin().toShortString(), intact, r.cells().size(), r.cutCells());
        }
        if (within == 0)
            Constants.LOG.info("[SR-BANKMAP] survival: no journaled placements within 48 blocks (placements are recorded per session -- generate fresh chunks first)");
        else {
            Constants.LOG.info("[SR-BANKMAP] survival: {} placements within 48 blocks, {}% of their blocks still standing; usurpers: {}",
                    within, cellsNear == 0 ? 0 : 100 * intactNear / cellsNear, usurpers);
            Constants.LOG.info("[SR-BANKMAP] MEASURED placements by branch: near={}  whole session={}", nearBranches, allBranches);
        }
    }

    /**
     * Tally one column for {@code bankMap} with the same land-site conditions {@code placeBankSite}
     * applies. A negative {@code width} (all-water scope) counts every submerged column as a denial.
     */
    private static void tallyBankColumn(final ServerLevel level, final RiverEngine engine,
                                        final List<ResolvedBankFeature> resolved, final QuartBiomeMemo biomes,
                                        final BlockPos.MutableBlockPos pos, final int wx, final int wz,
                                        final double width, final double[] tally) {
        // Every visited column is counted before any check, so columns = matched plus denials plus
        // columns that passed but matched no entry.
        tally[0]++;
        final int surfaceY = oceanFloorY(level, wx, wz);
        pos.set(wx, surfaceY, wz);
        final BlockState blockState = level.getBlockState(pos);
        final boolean underwater = !blockState.getFluidState().isEmpty();
        // Same rule as placeBankSite's land branch: wet columns count only beside a stream no
        // wider than MAX_BANK_WIDTH, and width -1 always fails.
        if (underwater && (width < 0 || width > MAX_BANK_WIDTH)) { tally[6]++; return; }
        // A dry anchor cell must be air or replaceable, otherwise the column counts as occupied.
        if (!underwater && !blockState.isAir() && !blockState.canBeReplaced()) { tally[5]++; return; }
        final BlockPos below = pos.below();
        // The cell below the anchor needs a sturdy top face, otherwise the column counts as
        // unseated.
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) { tally[7]++; return; }
        final Holder<Biome> biome = biomes.get(level, wx, surfaceY, wz);
        final ResourceKey<Biome> biomeKey = biome.unwrapKey().orElse(null);
        boolean matched = false;
        double rollSum = 0;
        // An immutable copy, because the fit fraction is measured at this origin while pos stays
        // mutable.
        final BlockPos origin = pos.immutable();
        // Every matching entry adds its chance, so one column's chance sum can exceed 100 when
        // several entries apply.
        for (final ResolvedBankFeature entry : resolved) {
            if (!entry.entry().matches(biome, biomeKey)) continue;
            matched = true;
            rollSum += entry.entry().chance();
            // A fit fraction is sampled only when the entry's first feature is a bound
            // BankTemplateFeature config; other entries add to the chance sum alone.
            if (entry.features().get(0).config() instanceof CompatFeature.Bound disc
                    && disc.config() instanceof BankTemplateFeature.Config cfg) {
                tally[3] += BankTemplateFeature.fitFractionAt(level, origin, cfg);
                tally[4]++;
            }
        }
        // A column matched by several entries still adds one to the matched count.
        if (matched) { tally[1]++; tally[2] += rollSum; }
    }

    /** Ocean-floor height: the live heightmap on a server level, the worldgen one otherwise. */
    private static int oceanFloorY(final WorldGenLevel level, final int wx, final int wz) {
        // The ocean-floor heightmap ignores fluids, so the returned Y is the cell just above the
        // topmost motion-blocking block: water when submerged, usually air on dry land.
        return level instanceof ServerLevel
                ? level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz)
                : level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, wx, wz);
    }

    private static int surfaceY(final WorldGenLevel level, final int wx, final int wz) {
        // The world-surface heightmap counts water as a surface, so over water this is the first
        // cell above the water's top.
        return level instanceof ServerLevel
                ? level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz)
                : level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz);
    }

    /** Visit the stream corridor columns within the flora radius; {@code ratio} = normalised distance to the water's edge. */
    private boolean applyToStreamColumns(final WorldGenLevel level, final RiverEngine engine, final int x0, final int z0,
                                        final int floraRadius, final ColumnAction action) {
        // The cached plan array may be null or hold null entries; both fall back to engine.plan.
        final ColumnPlan[] chunkPlans = ChunkPlanCache.get(engine, x0, z0);
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        final QuartBiomeMemo biomes = new QuartBiomeMemo();
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++) {
                final int wx = x0 + i, wz = z0 + j;
                // (i << 4) | j equals i * 16 + j, since j stays below 16.
                ColumnPlan plan = chunkPlans != null ? chunkPlans[(i << 4) | j] : null;
                if (plan == null)
                    plan = engine.plan(wx, wz);
                // Only corridor columns outside the channel are visited; channel water carries no
                // overland flora.
                if (plan == ColumnPlan.NONE || plan.inChannel())
                    continue;
                // The biome blacklist applies only when the engine's setting cuts at carve time,
                // and the biome is sampled at the stream's water surface height.
                if (StreamBiomeBlacklist.cutsAtCarve(engine)
                        && StreamBiomeBlacklist.isBlocked(biomes.get(level, wx, plan.waterSurfaceY(), wz)))
                    continue;
                // Distance past the bank edge, e.g. distance 7 and width 4 give 3; with radius 6
                // that column gets ratio 0.5.
                final double overBank = plan.distance() - plan.width();
                if (overBank > floraRadius)
                    continue;
                // The clamp pulls a negative overBank, a corridor column still within the width,
                // up to ratio 0.
                placed |= action.apply(wx, wz, Mth.clamp(overBank / floraRadius, 0, 1), plan.width());
            }
        return placed;
    }

    /**
     * Dry columns within {@code radius} of a column whose ocean-floor cell is water, with the
     * normalised Euclidean distance to the nearest such column as the ratio. The water mask covers
     * the chunk plus a {@code radius} margin on every side.
     */
    private boolean applyToNearWaterColumns(final WorldGenLevel level, final int x0, final int z0, final int radius,
                                            final BlockPos.MutableBlockPos pos, final ColumnAction action) {
        // The mask spans the chunk plus radius on each side, e.g. radius 4 gives 24 x 24 = 576
        // cells.
        final int span = 16 + 2 * radius;
        final boolean[] water = new boolean[span * span];
        boolean any = false;
        for (int i = -radius; i < 16 + radius; i++)
            for (int j = -radius; j < 16 + radius; j++) {
                final int wx = x0 + i, wz = z0 + j;
                pos.set(wx, oceanFloorY(level, wx, wz), wz);
                if (level.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                    // Shifted by radius so that offsets from -radius to 15 + radius map to indices
                    // 0 to span - 1.
                    water[(i + radius) * span + (j + radius)] = true;
                    any = true;
                }
            }
        // No water within reach of the chunk: nothing to visit.
        if (!any)
            return false;
        final double radius2 = (double) radius * radius;
        boolean placed = false;
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++) {
                if (water[(i + radius) * span + (j + radius)])
                    continue; // wet columns carry nothing overland
                double best = Double.MAX_VALUE;
                // A brute-force scan of every neighbour in the (2 * radius + 1) square; radius 16
                // means 1089 checks per dry column.
                for (int di = -radius; di <= radius; di++)
                    for (int dj = -radius; dj <= radius; dj++)
                        if (water[(i + di + radius) * span + (j + dj + radius)]) {
                            // Squared distances are compared so the square root is taken only once
                            // per column.
                            final double distance2 = di * di + dj * dj;
                            if (distance2 < best)
                                best = distance2;
                        }
                // Rejects columns whose nearest water lies only in the square's corners, e.g.
                // radius 4 with offset (3,3) gives 18 > 16; best stays at Double.MAX_VALUE when no
                // water is in range.
                if (best > radius2)
                    continue;
                // Ratio is Euclidean distance over radius, e.g. best 4 and radius 4 give 0.5;
                // width 0 marks a column outside stream scope.
                placed |= action.apply(x0 + i, z0 + j, Mth.clamp(Math.sqrt(best) / radius, 0, 1), 0);
            }
        return placed;
    }

    @FunctionalInterface
    private interface ColumnAction {
        /** One column; {@code ratio} = normalised distance to the water's edge (0 at the bank), {@code width} the stream's width (0 outside stream scope). */
        boolean apply(int x, int z, double ratio, double width);
    }

    /** Where a bank-feature site's templates anchor: ground cell (land), floor cell (bed), water-top cell (waterline). */
    private enum SiteAnchor { LAND, BED, SURFACE }

    /**
     * width is the stream width at corridor and channel sites; near-water sites use -1 with a null
     * plan.
     */
    private record BankSite(int wx, int wz, double width, ColumnPlan plan) {}

    /** A bank feature with its placed features resolved. */
    private record ResolvedBankFeature(BankFeature entry, List<ConfiguredFeature<?, ?>> features) {}

    /**
     * Per-chunk inputs shared by every site attempt: both style lists, the resolved marker map and
     * one biome memo.
     */
    private record RingContext(WorldGenLevel world, RiverEngine engine, List<BankStyle> styleConfig,
                              List<BankStyle> styleDatapack, Map<String, ResolvedBankFeature> byId,
                              QuartBiomeMemo sourceBiomes) {}

    /**
     * Standalone bank features and ring features of the biome's bank style at land sites, plus bed
     * and waterline ring features at water sites. Site scope ({@code bank_features}): 1 = stream
     * corridors, 2 = also water near lakes, 3 = near any water.
     */
    private boolean placeBankFeatures(final WorldGenLevel level, final RiverEngine engine, final ChunkGenerator generator,
                                      final RandomSource random, final int x0, final int z0, final int radius,
                                      final BlockPos.MutableBlockPos pos) {
        // Refreshing first makes the two static snapshots read below match this level's registry
        // access.
        refreshBankFeatures(level);
        final List<ResolvedBankFeature> standalone = StreamVegetationFeature.standaloneBankFeatures;
        final Map<String, ResolvedBankFeature> byId = StreamVegetationFeature.resolvedBankFeaturesById;
        final List<BankStyle> configStyles = BankStyleLoader.configStyles();
        final List<BankStyle> datapackStyles = RiverCarverFeature.datapackBankStyles(level);
        // Ring markers matter only when some resolved feature exists and at least one style ring
        // lists features.
        final boolean markerEnabled = !byId.isEmpty()
                && (hasRingFeatures(configStyles) || hasRingFeatures(datapackStyles));
        // Nothing to place: no standalone features and no usable ring markers.
        if (standalone.isEmpty() && !markerEnabled) return false;
        final QuartBiomeMemo biomes = new QuartBiomeMemo();

        final int scope = Services.PLATFORM.bankFeatures();
        // The scope setting is checked after the early exit, so a scope of 0 returns false here
        // without visiting any column.
        if (scope <= 0) return false;
        boolean placed = false;
        final List<BankSite> streamSites = new ArrayList<>();
        // Corridor sites carry their width and plan so bankRingAt can pick a ring by distance and
        // height.
        forEachStreamPlan(level, engine, x0, z0, radius, (wx, wz, p) ->
                streamSites.add(new BankSite(wx, wz, p.width(), p)));
        final RingContext ctx = new RingContext(level, engine, configStyles, datapackStyles, byId, biomes);
        // Each placeBankSites call gets its own attempt budget and branch label for the template
        // journal.
        placed |= placeBankSites(level, generator, random, pos, streamSites,
                standalone, ctx, "stream", SiteAnchor.LAND);
        if (scope >= 2) {
            final ColumnPlan[] ch = ChunkPlanCache.get(engine, x0, z0);
            final List<BankSite> anywhere = new ArrayList<>();
            applyToNearWaterColumns(level, x0, z0, radius, pos, (wx, wz, ratio, width) -> {
                // Same slot arithmetic as (i << 4) | j; a missing cached plan falls back to
                // engine.plan.
                ColumnPlan p = ch != null ? ch[(wx - x0) * 16 + (wz - z0)] : null;
                if (p == null)
                    p = engine.plan(wx, wz);
                // Stream corridor columns already took their sites above.
                if (p != ColumnPlan.NONE && !p.inChannel() && p.distance() - p.width() <= radius)
                    return false;
                // Scope 2 only admits water near a lake.
                if (scope == 2 && engine.lakeNear(wx, wz, 1) == null) return false;
                // Width -1 makes placeBankSite reject these sites when their anchor cell is wet,
                // so only dry cells near water qualify.
                anywhere.add(new BankSite(wx, wz, -1, null));
                return false;
            });
            placed |= placeBankSites(level, generator, random, pos, anywhere,
                    standalone, ctx, "all-water", SiteAnchor.LAND);
        }
        // Bed and waterline rings: channel floors and water surfaces.
        if (!byId.isEmpty() && (hasBedOrWaterlineFeatures(configStyles)
                || hasBedOrWaterlineFeatures(datapackStyles))) {
            final List<BankSite> bed = new ArrayList<>();
            // One channel site list feeds both the bed and the surface pass, each drawing its own
            // random sites.
            forEachChannelPlan(level, engine, x0, z0, (wx, wz, p) ->
                    bed.add(new BankSite(wx, wz, p.width(), p)));
            // An empty standalone list: channel and water anchors take ring features only.
            placed |= placeBankSites(level, generator, random, pos, bed, List.of(),
                    ctx, "stream-bed", SiteAnchor.BED);
            placed |= placeBankSites(level, generator, random, pos, bed, List.of(),
                    ctx, "stream-surface", SiteAnchor.SURFACE);
            if (scope >= 2) {
                final ColumnPlan[] ch = ChunkPlanCache.get(engine, x0, z0);
                final List<BankSite> surfaces = new ArrayList<>();
                // Every water column in the chunk, not just those near land, becomes a candidate
                // here.
                applyToWaterSurfaceColumns(level, x0, z0, pos, (wx, wz, ratio, width) -> {
                    ColumnPlan p = ch != null ? ch[(wx - x0) * 16 + (wz - z0)] : null;
                    if (p == null)
                        p = engine.plan(wx, wz);
                    // Stream channels already took their sites above.
                    if (p != ColumnPlan.NONE && p.inChannel()) return false;
                    // Scope 2 needs the column itself inside a lake, stricter than the near-lake
                    // test used for land sites.
                    if (scope == 2 && engine.lakeAt(wx, wz) == null) return false;
                    surfaces.add(new BankSite(wx, wz, -1, null));
                    return false;
                });
                placed |= placeBankSites(level, generator, random, pos, surfaces, List.of(),
                        ctx, "water-bed", SiteAnchor.BED);
                placed |= placeBankSites(level, generator, random, pos, surfaces, List.of(),
                        ctx, "water-surface", SiteAnchor.SURFACE);
            }
        }
        return placed;
    }

    /**
     * True as soon as any ring of any style lists a feature.
     */
    private static boolean hasRingFeatures(final List<BankStyle> styles) {
        for (final BankStyle style : styles)
            for (final BankRing ring : style.rings())
                if (!ring.features().isEmpty()) return true;
        return false;
    }

    /**
     * True when any style's bed or waterline ring lists a feature.
     */
    private static boolean hasBedOrWaterlineFeatures(final List<BankStyle> styles) {
        for (final BankStyle style : styles)
            if (!style.bed().features().isEmpty() || !style.waterline().features().isEmpty()) return true;
        return false;
    }

    /** Visit every corridor (non-channel) plan within {@code radius} of the bank. */
    private static void forEachStreamPlan(final WorldGenLevel level, final RiverEngine engine, final int x0, final int z0,
                                          final int radius, final PlanAction action) {
        // Applies the same filters as applyToStreamColumns but hands the plan itself to the
        // action.
        final ColumnPlan[] chunkPlans = ChunkPlanCache.get(engine, x0, z0);
        final QuartBiomeMemo biomes = new QuartBiomeMemo();
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++) {
                final int wx = x0 + i, wz = z0 + j;
                ColumnPlan plan = chunkPlans != null ? chunkPlans[(i << 4) | j] : null;
                if (plan == null)
                    plan = engine.plan(wx, wz);
                if (plan == ColumnPlan.NONE || plan.inChannel())
                    continue;
                if (StreamBiomeBlacklist.cutsAtCarve(engine)
                        && StreamBiomeBlacklist.isBlocked(biomes.get(level, wx, plan.waterSurfaceY(), wz)))
                    continue;
                // Keeps columns no farther than radius past the bank edge.
                if (plan.distance() - plan.width() > radius)
                    continue;
                action.apply(wx, wz, plan);
            }
    }

    /** Visit every in-channel plan. */
    private static void forEachChannelPlan(final WorldGenLevel level, final RiverEngine engine, final int x0, final int z0,
                                           final PlanAction action) {
        // No radius filter here: every channel column not blocked by the biome blacklist is
        // visited.
        final ColumnPlan[] chunkPlans = ChunkPlanCache.get(engine, x0, z0);
        final QuartBiomeMemo biomes = new QuartBiomeMemo();
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++) {
                final int wx = x0 + i, wz = z0 + j;
                ColumnPlan plan = chunkPlans != null ? chunkPlans[(i << 4) | j] : null;
                if (plan == null)
                    plan = engine.plan(wx, wz);
                if (plan == ColumnPlan.NONE || !plan.inChannel())
                    continue;
                if (StreamBiomeBlacklist.cutsAtCarve(engine)
                        && StreamBiomeBlacklist.isBlocked(biomes.get(level, wx, plan.waterSurfaceY(), wz)))
                    continue;
                action.apply(wx, wz, plan);
            }
    }

    /** Chunk columns whose ocean-floor cell is water, whatever produced it. */
    private boolean applyToWaterSurfaceColumns(final WorldGenLevel level, final int x0, final int z0,
                                               final BlockPos.MutableBlockPos pos, final ColumnAction action) {
        // Ratio and width are both passed as 0, since these columns are water rather than
        // distances from it.
        boolean placed = false;
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++) {
                final int wx = x0 + i, wz = z0 + j;
                pos.set(wx, oceanFloorY(level, wx, wz), wz);
                if (level.getBlockState(pos).getFluidState().is(FluidTags.WATER))
                    placed |= action.apply(wx, wz, 0, 0);
            }
        return placed;
    }

    @FunctionalInterface
    private interface PlanAction {
        void apply(int x, int z, ColumnPlan plan);
    }

    private boolean placeBankSites(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random,
                                   final BlockPos.MutableBlockPos pos, final List<BankSite> sites,
                                   final List<ResolvedBankFeature> standalone, final RingContext ring,
                                   final String branch, final SiteAnchor anchor) {
        // An empty site list returns before PLACING_BRANCH is set.
        if (sites.isEmpty()) return false;
        // Read by BankTemplateFeature's place to journal the branch.
        BankTemplateFeature.PLACING_BRANCH.set(branch);
        // Budget grows with site count: 100 sites give 1 + 2 = 3 attempts, and 200 or more are
        // capped at 4.
        final int attempts = Math.min(4, 1 + sites.size() / 40);
        // At most 12 random draws, and never more than there are sites; draws are with
        // replacement, so a site can be drawn twice.
        final int tryLimit = Math.min(sites.size(), 12);
        boolean placed = false;
        // The loop ends when the draws run out or the budget is spent, whichever comes first.
        for (int tried = 0, spent = 0; tried < tryLimit && spent < attempts; tried++) {
            // A result of 0 (rejected site) uses a draw but not the budget; 1 and 2 use both.
            final int placement = placeBankSite(level, generator, random, pos,
                    sites.get(random.nextInt(sites.size())), standalone, ring, anchor);
            if (placement > 0) {
                spent++;
                placed |= placement == 2; // an attempt without placement still counts toward the budget
            }
        }
        return placed;
    }

    /**
     * One bank-feature attempt at a site: 0 = site rejected, 1 = attempted without a placement,
     * 2 = a feature was placed. Ring features of the biome's bank style come first, then standalone
     * bank features (land sites only).
     */
    private int placeBankSite(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random,
                              final BlockPos.MutableBlockPos pos, final BankSite site,
                              final List<ResolvedBankFeature> standalone, final RingContext ring,
                              final SiteAnchor anchor) {
        final int wx = site.wx(), wz = site.wz();
        final double width = site.width();
        final int surfaceY;
        // Surface anchors sit in the first cell above the water and skip the sturdy-floor check
        // used by the other anchors.
        if (anchor == SiteAnchor.SURFACE) {
            // Anchor = first air cell above the water surface.
            surfaceY = surfaceY(level, wx, wz);
            pos.set(wx, surfaceY, wz);
            final BlockState deck = level.getBlockState(pos);
            // The cell above the water must be air or replaceable.
            if (!deck.isAir() && !deck.canBeReplaced()) return 0;
            // The cell beneath the anchor must be water, so a dry surface column is rejected.
            if (!level.getBlockState(pos.below()).getFluidState().is(FluidTags.WATER)) return 0;
        } else {
            // For land and bed anchors this is the cell just above the topmost solid block: water
            // at a bed, air or plants on land.
            surfaceY = oceanFloorY(level, wx, wz);
            pos.set(wx, surfaceY, wz);
            final BlockState ground0 = level.getBlockState(pos);
            final boolean wet = !ground0.getFluidState().isEmpty();
            if (anchor == SiteAnchor.BED) {
                // Bed anchors must sit in water.
                if (!wet || !ground0.getFluidState().is(FluidTags.WATER)) return 0;
            } else {
                // Land anchors only stand in water beside narrow streams.
                if (wet && (width < 0 || width > MAX_BANK_WIDTH)) return 0;
                if (!wet && !ground0.isAir() && !ground0.canBeReplaced()) return 0;
            }
            final BlockPos below = pos.below();
            // Both land and bed anchors need a sturdy top face beneath them.
            if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return 0;
        }
        final BlockPos origin = pos.immutable();
        // The biome is read at the anchor height through the chunk-wide memo shared by all sites.
        final Holder<Biome> biome = ring.sourceBiomes().get(level, wx, surfaceY, wz);
        final ResourceKey<Biome> biomeKey = biome.unwrapKey().orElse(null);
        // Water anchors respect the underwater flora biome blacklist.
        if (anchor != SiteAnchor.LAND && UnderwaterFloraBlacklist.isBlocked(biome)) return 0;
        if (!ring.byId().isEmpty()) {
            // With no owning style, or a disabled one, ring features are skipped and only
            // standalone features remain for land sites.
            final BankStyle owning = RiverCarverFeature.resolveBankStyle(ring.styleConfig(), ring.styleDatapack(), biome);
            if (owning != null && owning.enabled()) {
                // The anchor decides the ring: bank rings on land, the bed ring on floors, the waterline ring on surfaces.
                final BankRing hosted = switch (anchor) {
                    case LAND -> bankRingAt(level, ring.engine(), owning, site, surfaceY);
                    case BED -> owning.bed();
                    case SURFACE -> owning.waterline();
                };
                for (final BankRing.Feature marker : hosted.features()) {
                    // Each marker's chance is a percentage: chance 25 passes when the roll in [0,
                    // 100) is below 25.
                    if (random.nextDouble() * 100 >= marker.chance()) continue;
                    // Markers naming an id that did not resolve are skipped silently.
                    final ResolvedBankFeature placement = ring.byId().get(marker.id());
                    if (placement == null) continue;
                    // One of the entry's placed features is picked uniformly; a single feature
                    // skips the random draw.
                    final ConfiguredFeature<?, ?> feature = placement.features().get(
                            placement.features().size() == 1 ? 0 : random.nextInt(placement.features().size()));
                    try {
                        // The first successful placement ends the attempt, so later markers in the
                        // ring are not tried.
                        if (feature.place(level, generator, random, origin)) return 2;
                    }
                    catch (final RuntimeException ex) {
                        // a failing feature only loses its own attempt
                        Constants.LOG.warn("Custom bank feature failed to place at {}", origin, ex);
                    }
                }
            }
        }
        // Standalone bank features are for land sites only.
        if (anchor != SiteAnchor.LAND) return 1;
        // Standalone entries are tried in list order, config entries before datapack ones, and the
        // first success returns.
        for (final ResolvedBankFeature entry : standalone) {
            if (!entry.entry().matches(biome, biomeKey)) continue;
            if (random.nextDouble() * 100 >= entry.entry().chance()) continue;
            final ConfiguredFeature<?, ?> feature = entry.features().get(
                    entry.features().size() == 1 ? 0 : random.nextInt(entry.features().size()));
            try {
                if (feature.place(level, generator, random, origin)) return 2;
            }
            catch (final RuntimeException ex) {
                // a failing feature only loses its own attempt
                Constants.LOG.warn("Custom bank feature failed to place at {}", origin, ex);
            }
        }
        // A valid land site where nothing placed still reports 1, spending one attempt from the
        // budget.
        return 1;
    }

    /** The style's ring at a corridor site (by height above water and distance past the bank), else its plain bank ring. */
    private static BankRing bankRingAt(final WorldGenLevel level, final RiverEngine engine,
                                       final BankStyle style, final BankSite site, final int surfaceY) {
        final ColumnPlan plan = site.plan();
        // Only corridor sites get distance rings; all-water sites (null plan) and non-corridor
        // plans use the plain bank ring.
        if (plan == null || plan == ColumnPlan.NONE || !plan.inCorridor())
            return style.bank();
        // plan.width() is used as a half-width, so the full corridor is twice it.
        final double half = plan.width();
        final double corridor = 2 * half;
        // At least 5: width 3 with bank width 2.0 gives 6, while width 2 gives 4 and is raised to
        // 5.
        final double radius = Math.max(5, half * engine.config().bankWidth());
        // Distance past the bank edge, floored at 0 for columns still inside the width.
        final double over = Math.max(0, plan.distance() - half);
        final long seed = level.getSeed();
        // The height above water and the distance pick the ring; both hashes come from the world
        // seed and position, so a column always gets the same ring, and the second hash ignores
        // surfaceY.
        return style.rings().get(style.ringIndexAt(surfaceY - plan.waterSurfaceY(), over, corridor, radius,
                false, BankRing.hash01(seed, site.wx(), surfaceY, site.wz()),
                BankRing.hash01(seed, site.wx(), 23063, site.wz())));
    }

    /** One column: biome flora (vegetation 2+, chance fading away from the bank) then bank grass/ferns. */
    private boolean placeFloraColumn(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random,
                                    final BlockPos.MutableBlockPos pos, final int wx, final int wz, final double ratio,
                                    final int vegetation) {
        // On dry land the ocean-floor cell is the first cell above the ground, where a plant would
        // stand.
        pos.set(wx, oceanFloorY(level, wx, wz), wz);
        // Occupied or submerged columns get no overland flora.
        if (!level.getBlockState(pos).isAir())
            return false;
        boolean placed = false;
        if (vegetation >= 2) {
            // The boost chance fades linearly with distance: 40% at the bank, 20% at ratio 0.5, 0
            // at the radius.
            final double flowerChance = Mth.clamp(Services.PLATFORM.biomeBoostPercent(), 0, 100) / 100.0;
            if (random.nextFloat() < flowerChance * (1 - ratio))
                placed = placeBiomeFeature(level, generator, random, pos);
        }
        final double grassChance = Mth.clamp(Services.PLATFORM.bankGrassPercent(), 0, 100) / 100.0;
        // Grass fades only to a quarter: at 50%, ratio 1 leaves 50 * (1 - 0.75) = 12.5%.
        if (random.nextFloat() < grassChance * (1 - BANK_GRASS_SHARE * ratio)
                && level.getBlockState(pos).isAir()
                // biomes tagged as having no bank grass are skipped
                && !level.getBiome(pos).is(StreamsWorldgen.NO_BANK_GRASS))
            placed |= placeGrassOrFern(level, pos, random);
        return placed;
    }

    /** 60% short grass, 20% tall grass, 20% fern. */
    private boolean placeGrassOrFern(final WorldGenLevel level, final BlockPos pos, final RandomSource random) {
        // One roll picks the plant: below 0.6 short grass, below 0.8 tall grass, otherwise a fern.
        final float roll = random.nextFloat();
        if (roll < 0.6F)
            return placeIfSurvives(level, pos, SHORT_GRASS_STATE);
        if (roll < 0.8F)
            return placeTallGrass(level, pos);
        return placeIfSurvives(level, pos, FERN_STATE);
    }

    private boolean placeIfSurvives(final WorldGenLevel level, final BlockPos pos, final BlockState state) {
        // canSurvive checks the block beneath, so grass is not placed on unsuitable ground.
        if (!state.canSurvive(level, pos))
            return false;
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        return true;
    }

    /** Tall grass takes two blocks - the block above must be air too. */
    private boolean placeTallGrass(final WorldGenLevel level, final BlockPos pos) {
        if (!TALL_GRASS_STATE.canSurvive(level, pos) || !level.getBlockState(pos.above()).isAir())
            return false;
        // placeAt writes both halves, the lower one at pos and the upper one above it.
        DoublePlantBlock.placeAt(level, TALL_GRASS_STATE, pos, Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * Place one random feature of the biome's vegetal and local-modification steps on a sturdy floor,
     * excluding boost-blacklisted features, trees, selectors, height-ranged features and this mod's own
     * features. Leaves around a placed feature are made persistent.
     */
    private boolean placeBiomeFeature(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random,
                                     final BlockPos pos) {
        // The feature is placed at pos, and the block below must offer a sturdy top face.
        final BlockPos floor = pos.below();
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP))
            return false;
        // The biome's feature lists are indexed by decoration step; collectDecorationFeatures
        // reads two of them.
        final var flora = level.getBiome(pos).value().getGenerationSettings().features();
        final List<Holder<PlacedFeature>> candidates = new ArrayList<>();
        collectDecorationFeatures(flora, GenerationStep.Decoration.VEGETAL_DECORATION, candidates);
        collectDecorationFeatures(flora, GenerationStep.Decoration.LOCAL_MODIFICATIONS, candidates);
        // The blacklist filter runs first; both filters must keep a candidate for it to be drawn.
        candidates.removeIf(StreamVegetationFeature::isBoostExcluded);
        candidates.removeIf(StreamVegetationFeature::isTreeOrStreamFeature);
        if (candidates.isEmpty())
            return false;
        // One candidate is drawn uniformly, so a feature listed in both steps is twice as likely.
        final ConfiguredFeature<?, ?> feature = candidates.get(random.nextInt(candidates.size())).value().feature().value();
        try {
            // An immutable copy, because pos is the shared mutable position.
            final boolean placed = feature.place(level, generator, random, pos.immutable());
            if (placed)
                persistLeaves(level, pos);
            return placed;
        }
        catch (final RuntimeException ex) {
            return false;
        }
    }

    /** A candidate that must never be scattered here: height-ranged, this mod's own feature, a tree or a random selector. */
    private static boolean isTreeOrStreamFeature(final Holder<PlacedFeature> holder) {
        // Any height-range placement modifier excludes the feature outright, before its type is
        // checked.
        final PlacedFeature placed = holder.value();
        for (final PlacementModifier modifier : placed.placement())
            if (modifier instanceof HeightRangePlacement)
                return true;
        final Feature<?> feature = placed.feature().value().feature();
        // CompatFeature.typeOf maps the feature to its registered type so this mod's own feature
        // types can be compared.
        final var type = CompatFeature.typeOf(feature);
        return type == StreamsWorldgen.STREAM_VEGETATION || type == StreamsWorldgen.RIVER_CARVER
                || feature instanceof TreeFeature
                || feature instanceof RandomSelectorFeature
                || feature instanceof SimpleRandomSelectorFeature;
    }

    /** Mark non-persistent leaves in a 5x5 box from one below to seven above the origin as persistent, so they don't decay. */
    private static void persistLeaves(final WorldGenLevel level, final BlockPos origin) {
        // Scans 5 x 5 columns over 9 heights, 225 cells, centred on the origin's column.
        final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 7; dy++)
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    scan.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    final BlockState state = level.getBlockState(scan);
                    // Only states with the persistent property are touched, and already persistent
                    // leaves are left as they are.
                    if (state.hasProperty(LeavesBlock.PERSISTENT) && !state.getValue(LeavesBlock.PERSISTENT))
                        level.setBlock(scan, state.setValue(LeavesBlock.PERSISTENT, true), Block.UPDATE_CLIENTS);
                }
    }

    /**
     * True if this placed feature is excluded from the biome boost: by the
     * {@link StreamsWorldgen#BIOME_BOOST_EXCLUDED} tag or by the configured blacklist of ids and namespaces.
     */
    private static boolean isBoostExcluded(final Holder<PlacedFeature> holder) {
        // The tag check comes first and needs no config parsing.
        if (holder.is(StreamsWorldgen.BIOME_BOOST_EXCLUDED))
            return true;
        // Parsing first refreshes the namespace field that the next line reads.
        final Set<Identifier> ids = parseBoostBlacklist();
        final Set<String> namespaces = boostBlacklistNamespaces;
        // Both sets empty: nothing in the config can exclude the feature.
        if (ids.isEmpty() && (namespaces == null || namespaces.isEmpty()))
            return false;
        // Holders without a registry key are never excluded by the config list.
        return holder.unwrapKey()
                .map(key -> ids.contains(key.identifier())
                        || (namespaces != null && namespaces.contains(key.identifier().getNamespace())))
                .orElse(false);
    }

    private static Set<Identifier> parseBoostBlacklist() {
        // A null config value is treated the same as an empty string.
        String raw = Services.PLATFORM.biomeBoostBlacklist();
        if (raw == null)
            raw = "";
        final Set<Identifier> ids = boostBlacklistIds;
        // Memo check: unchanged text returns the cached ids, and boostBlacklistNamespaces still
        // matches it.
        if (ids != null && raw.equals(boostBlacklistSource))
            return ids; // memoised
        final Set<Identifier> byId = new HashSet<>();
        final Set<String> byNamespace = new HashSet<>();
        // Entries are comma-separated and trimmed, so empty entries from doubled commas are
        // ignored.
        for (final String entry : raw.split(",")) {
            final String spec = entry.trim();
            if (spec.isEmpty()) continue;
            // "namespace:*" stores just the part before ":*".
            if (spec.endsWith(":*")) byNamespace.add(spec.substring(0, spec.length() - 2));
            else if (spec.indexOf(':') < 0) byNamespace.add(spec); // bare namespace == namespace:*
            else {
                // An entry that does not parse as an identifier is dropped.
                final Identifier id = Identifier.tryParse(spec);
                if (id != null) byId.add(id);
            }
        }
        // The ids field is written last, so the memo test in this method sees a non-null set only
        // after the source and namespaces are stored.
        boostBlacklistNamespaces = byNamespace;
        boostBlacklistSource = raw;
        boostBlacklistIds = byId;
        return byId;
    }

    /** Decoration steps are indexed by {@link GenerationStep.Decoration#ordinal()}. */
    private static void collectDecorationFeatures(final List<HolderSet<PlacedFeature>> flora,
                                                  final GenerationStep.Decoration step,
                                                  final List<Holder<PlacedFeature>> into) {
        // A biome with fewer step lists than this ordinal simply contributes nothing for the step.
        final int index = step.ordinal();
        if (index < flora.size())
            flora.get(index).forEach(into::add);
    }

    /** Seagrass or tall seagrass on one floor cell, its chance scaled by the biome's temperature and wetness. */
    private boolean placeWaterFloraAt(final WorldGenLevel level, final RandomSource random, final BlockPos.MutableBlockPos pos,
                                      final int wx, final int floorY, final int wz, final int underwater) {
        pos.set(wx, floorY, wz);
        // The floor cell must carry the underwater-vegetation floor tag.
        if (!level.getBlockState(pos).is(StreamsWorldgen.UNDERWATER_VEGETATION_FLOOR))
            return false;
        final Holder<Biome> biome = level.getBiome(pos);
        if (UnderwaterFloraBlacklist.isBlocked(biome)) return false;
        // Base temperature is mapped to 0..1 between 0.15 and 0.5, e.g. 0.325 gives 0.5 and 0.8
        // clamps to 1.
        final double temp = Mth.clamp((((Biome) biome.value()).getBaseTemperature() - 0.15) / 0.35, 0.0, 1.0);
        // Wetness is mapped to 0..1 between 0.1 and 0.4, e.g. 0.25 gives 0.5.
        final double wetness = Mth.clamp((Services.PLATFORM.biomeWetness(biome) - 0.1) / 0.3, 0.0, 1.0);
        // A percentage chance: setting 30 with temperature 0.5 and wetness 1 rounds to 15, so a
        // 15% chance.
        final int roll = (int) Math.round(underwater * temp * wetness);
        // A rounded roll of 0 or less means no seagrass at all in this biome.
        if (roll <= 0 || random.nextInt(100) >= roll)
            return false;
        pos.set(wx, floorY + 1, wz);
        // The cell above the floor must be water; any other block stops placement.
        if (!level.getBlockState(pos).is(Blocks.WATER))
            return false;
        // With a second water cell above, tall seagrass is placed half the time; otherwise single
        // seagrass.
        if (level.getBlockState(pos.above()).is(Blocks.WATER) && random.nextBoolean())
            DoublePlantBlock.placeAt(level, Blocks.TALL_SEAGRASS.defaultBlockState(), pos, Block.UPDATE_CLIENTS);
        else
            level.setBlock(pos, Blocks.SEAGRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
        return true;
    }

    /** Lake floors: every lake column whose floor lies below the lake level. */
    private boolean placeLakeFlora(final WorldGenLevel level, final RiverEngine engine, final RandomSource random,
                                   final int x0, final int z0, final int underwater) {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++) {
                final int wx = x0 + i, wz = z0 + j;
                // Only columns the engine reports as inside a lake are visited.
                final Lake lake = engine.lakeAt(wx, wz);
                if (lake == null)
                    continue;
                // The ocean-floor height minus one is the top solid block of the lake bed.
                final int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1;
                // Only beds below the lake level are eligible, so there is water above them to
                // plant in.
                if (floorY < lake.level())
                    placed |= placeWaterFloraAt(level, random, pos, wx, floorY, wz, underwater);
            }
        return placed;
    }

    /** Channel floors below the stream's water surface. */
    private boolean placeChannelFlora(final WorldGenLevel level, final RiverEngine engine, final RandomSource random,
                                      final int x0, final int z0, final int underwater) {
        // Same cached-plan lookup and biome blacklist as the other channel visitors.
        final ColumnPlan[] chunkPlans = ChunkPlanCache.get(engine, x0, z0);
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        boolean placed = false;
        final QuartBiomeMemo biomes = new QuartBiomeMemo();
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++) {
                final int wx = x0 + i, wz = z0 + j;
                ColumnPlan plan = chunkPlans != null ? chunkPlans[(i << 4) | j] : null;
                if (plan == null)
                    plan = engine.plan(wx, wz);
                if (plan == ColumnPlan.NONE || !plan.inChannel())
                    continue;
                if (StreamBiomeBlacklist.cutsAtCarve(engine)
                        && StreamBiomeBlacklist.isBlocked(biomes.get(level, wx, plan.waterSurfaceY(), wz)))
                    continue;
                // One below the ocean-floor height is the channel's top solid block.
                final int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1;
                // The bed must lie below the stream's planned water surface.
                if (floorY < plan.waterSurfaceY())
                    placed |= placeWaterFloraAt(level, random, pos, wx, floorY, wz, underwater);
            }
        return placed;
    }

    /** Every column in the chunk whose ocean-floor cell is water. */
    private boolean placeWaterFlora(final WorldGenLevel level, final RandomSource random, final int x0, final int z0, final int underwater) {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++) {
                final int wx = x0 + i, wz = z0 + j;
                // This height is the cell above the floor; it must be water, and the floor one
                // below it is passed on.
                final int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz);
                pos.set(wx, floorY, wz);
                if (level.getBlockState(pos).is(Blocks.WATER))
                    placed |= placeWaterFloraAt(level, random, pos, wx, floorY - 1, wz, underwater);
            }
        return placed;
    }
}
