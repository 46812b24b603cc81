/*
 * Post-processes one chunk next to planned stream corridors and lakes, working from the column
 * plans and lake data of the RiverEngine. place first decides which passes to run, using the
 * engine's proximity checks and the platform settings. rebiomeChunk relabels 4x4 biome cells over
 * stream and lake water, then hands the painted cells to syncSurfaceIce, which freezes or thaws
 * that water. A column scan removes snow resting on air, turns covered grass into dirt and deletes
 * isolated blocks. fellTreesOverWater and fellHangingTrees flood log components through
 * collectConnectedLogs, delete them, and prune leaves that lost support with removeDetachedLeaves.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.compat.CompatFeature;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;
import dev.pritavan.worldgen.compat.NoneFeatureConfiguration;
import dev.pritavan.worldgen.compat.WorldgenCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;

/**
 * Post pass over chunks near streams and lakes: clears floating snow and debris above the water,
 * fells trees left hanging over carved water, relabels the biomes of stream and lake cells and
 * freezes or thaws their surface to match.
 */
public class StreamSnowCleanupFeature extends CompatFeature<NoneFeatureConfiguration> {

    /** Minimum height above the water surface that the snow scan starts from. */
    private static final int MAX_RISE_ABOVE_WATER = 32;

    /**
     * Cells per side of the tintMap grid: 12 cells of 4 blocks span 48 blocks, which is three
     * chunks.
     */
    private static final int TINT_GRID_CELLS = 12;

    /** Radius passed to the corridor and lake proximity checks for a chunk. */
    private static final int NEAR_CHUNK_RADIUS = 8;

    // River biomes picked by tag when the column's biome is not in the table below.
    private static final List<Map.Entry<TagKey<Biome>, ResourceKey<Biome>>> RIVER_BY_TAG_FALLBACKS = List.of(
            Map.entry(biomeTag("c", "is_swamp"), biomeKey("nomansland", "blackwater_river")),
            Map.entry(biomeTag("c", "is_jungle"), biomeKey("nomansland", "lush_river")),
            Map.entry(biomeTag("c", "is_lush"), biomeKey("nomansland", "lush_river")),
            Map.entry(biomeTag("c", "is_desert"), biomeKey("nomansland", "desert_river")));
    /**
     * Both flags start true, and compareAndSet(true, false) succeeds only once, so each trace logs
     * on its first call only. The pritavan.caldiag property makes it log on every call.
     */
    private static final AtomicBoolean PROBE_LOG_ONCE = new AtomicBoolean(true);
    private static final AtomicBoolean REBIOME_LOG_ONCE = new AtomicBoolean(true);

    /** Probe weirdnesses for the valley pick, tried in order. */
    private static final float[] WEIRDNESS_PROBES =
            {0.0F, -0.05F, 0.05F, -0.12F, 0.12F, -0.2F, 0.2F, -0.3F, 0.3F};

    /**
     * Continentalness/erosion pins tried when the plain probes find no water biome
     * (NaN = keep the sampled value).
     */
    private static final float[][] RELAXED_CLIMATE_PROBES = {
            {Float.NaN, 0.0F}, {0.3F, Float.NaN}, {0.3F, 0.0F}, {0.3F, -0.45F}};

    /**
     * Targets of BIOME_TO_RIVER_MAP. Each key is used only when lookupBiome finds it registered;
     * otherwise pickRiverBiome moves on to the tag fallbacks.
     */
    private static final ResourceKey<Biome> ARCTIC_RIVER = biomeKey("still_life", "arctic_river");
    private static final ResourceKey<Biome> TUNDRA_RIVER = biomeKey("still_life", "tundra_river");
    private static final ResourceKey<Biome> BOREAL_RIVER = biomeKey("still_life", "boreal_river");
    private static final ResourceKey<Biome> TEMPERATE_RIVER = biomeKey("still_life", "temperate_river");
    private static final ResourceKey<Biome> WARM_TEMPERATE_RIVER = biomeKey("still_life", "warm_temperate_river");
    private static final ResourceKey<Biome> STEPPE_RIVER = biomeKey("still_life", "steppe_river");
    private static final ResourceKey<Biome> MEDITERRANEAN_RIVER = biomeKey("still_life", "mediterranean_river");
    private static final ResourceKey<Biome> DESERT_RIVER = biomeKey("still_life", "desert_river");
    private static final ResourceKey<Biome> SAVANNA_RIVER = biomeKey("still_life", "savanna_river");
    private static final ResourceKey<Biome> TROPICAL_RAINFOREST_RIVER =
            biomeKey("still_life", "tropical_rainforest_river");

    /** Still Life biomes mapped to their river sibling. */
    private static final Map<ResourceKey<Biome>, ResourceKey<Biome>> BIOME_TO_RIVER_MAP = Map.ofEntries(
            Map.entry(biomeKey("still_life", "arctic_beach"), ARCTIC_RIVER),
            Map.entry(biomeKey("still_life", "arctic_desert"), ARCTIC_RIVER),
            Map.entry(biomeKey("still_life", "arctic_desert_basin"), ARCTIC_RIVER),
            Map.entry(biomeKey("still_life", "arctic_wetlands"), ARCTIC_RIVER),
            Map.entry(biomeKey("still_life", "barren_arctic_desert"), ARCTIC_RIVER),
            Map.entry(biomeKey("still_life", "boreal_alpine_tundra"), BOREAL_RIVER),
            Map.entry(biomeKey("still_life", "cold_taiga"), BOREAL_RIVER),
            Map.entry(biomeKey("still_life", "cold_taiga_clearings"), BOREAL_RIVER),
            Map.entry(biomeKey("still_life", "evergreen_taiga"), BOREAL_RIVER),
            Map.entry(biomeKey("still_life", "fen"), BOREAL_RIVER),
            Map.entry(biomeKey("still_life", "taiga_beach"), BOREAL_RIVER),
            Map.entry(biomeKey("still_life", "taiga_highlands"), BOREAL_RIVER),
            Map.entry(biomeKey("still_life", "arid_beach"), DESERT_RIVER),
            Map.entry(biomeKey("still_life", "arid_desert"), DESERT_RIVER),
            Map.entry(biomeKey("still_life", "arid_highlands"), DESERT_RIVER),
            Map.entry(biomeKey("still_life", "barren_peaks"), DESERT_RIVER),
            Map.entry(biomeKey("still_life", "desert_wetlands"), DESERT_RIVER),
            Map.entry(biomeKey("still_life", "semiarid_desert"), DESERT_RIVER),
            Map.entry(biomeKey("still_life", "wooded_semiarid_desert"), DESERT_RIVER),
            Map.entry(biomeKey("still_life", "xeric_shrubland"), DESERT_RIVER),
            Map.entry(biomeKey("still_life", "barren_mediterranean_highlands"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "mediterranean_beach"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "mediterranean_forest"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "mediterranean_highlands"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "mediterranean_marsh"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "mediterranean_shrubland"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "mediterranean_steppe"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "mediterranean_wooded_highlands"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "snowy_barren_peaks"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "wooded_mediterranean_steppe"), MEDITERRANEAN_RIVER),
            Map.entry(biomeKey("still_life", "dry_tropical_highlands"), SAVANNA_RIVER),
            Map.entry(biomeKey("still_life", "flooded_savanna"), SAVANNA_RIVER),
            Map.entry(biomeKey("still_life", "grassland_savanna"), SAVANNA_RIVER),
            Map.entry(biomeKey("still_life", "humid_savanna"), SAVANNA_RIVER),
            Map.entry(biomeKey("still_life", "savanna_beach"), SAVANNA_RIVER),
            Map.entry(biomeKey("still_life", "savanna_highlands"), SAVANNA_RIVER),
            Map.entry(biomeKey("still_life", "tropical_dry_forest"), SAVANNA_RIVER),
            Map.entry(biomeKey("still_life", "wooded_savanna"), SAVANNA_RIVER),
            Map.entry(biomeKey("still_life", "cold_barren_highlands"), STEPPE_RIVER),
            Map.entry(biomeKey("still_life", "cold_desert"), STEPPE_RIVER),
            Map.entry(biomeKey("still_life", "cold_semi_desert"), STEPPE_RIVER),
            Map.entry(biomeKey("still_life", "cold_steppe"), STEPPE_RIVER),
            Map.entry(biomeKey("still_life", "dry_cold_steppe"), STEPPE_RIVER),
            Map.entry(biomeKey("still_life", "flooded_grasslands"), STEPPE_RIVER),
            Map.entry(biomeKey("still_life", "shrub_steppe"), STEPPE_RIVER),
            Map.entry(biomeKey("still_life", "alpine_heathlands"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "alpine_plains"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "alpine_tundra"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "birch_forest"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "larch_woodlands"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "mire"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "mixed_forest_steppe"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "old_growth_temperate_forest"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "pine_woods"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "snowy_peaks"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "temperate_beach"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "temperate_forest"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "temperate_marsh"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "temperate_mixed_forest"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "temperate_swamp"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "wooded_highlands"), TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "mangrove_marsh"), TROPICAL_RAINFOREST_RIVER),
            Map.entry(biomeKey("still_life", "monsoon_forest"), TROPICAL_RAINFOREST_RIVER),
            Map.entry(biomeKey("still_life", "old_growth_tropical_rainforest"), TROPICAL_RAINFOREST_RIVER),
            Map.entry(biomeKey("still_life", "tropical_beach"), TROPICAL_RAINFOREST_RIVER),
            Map.entry(biomeKey("still_life", "tropical_highlands"), TROPICAL_RAINFOREST_RIVER),
            Map.entry(biomeKey("still_life", "tropical_rainforest"), TROPICAL_RAINFOREST_RIVER),
            Map.entry(biomeKey("still_life", "tropical_wetlands"), TROPICAL_RAINFOREST_RIVER),
            Map.entry(biomeKey("still_life", "barren_tundra"), TUNDRA_RIVER),
            Map.entry(biomeKey("still_life", "bog"), TUNDRA_RIVER),
            Map.entry(biomeKey("still_life", "cold_tundra_beach"), TUNDRA_RIVER),
            Map.entry(biomeKey("still_life", "lush_tundra"), TUNDRA_RIVER),
            Map.entry(biomeKey("still_life", "snowy_boreal_alpine_tundra"), TUNDRA_RIVER),
            Map.entry(biomeKey("still_life", "snowy_tundra"), TUNDRA_RIVER),
            Map.entry(biomeKey("still_life", "tundra_beach"), TUNDRA_RIVER),
            Map.entry(biomeKey("still_life", "wooded_tundra"), TUNDRA_RIVER),
            Map.entry(biomeKey("still_life", "mediterranean_swamp"), WARM_TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "warm_temperate_clearings"), WARM_TEMPERATE_RIVER),
            Map.entry(biomeKey("still_life", "warm_temperate_woodlands"), WARM_TEMPERATE_RIVER));

    private static final int FELL_SEARCH_RADIUS = 8;

    /** Leaf-to-log distance within which a leaf counts as supported. */
    private static final int LEAF_DECAY_DISTANCE = 6;

    // Flood bounds for a trunk standing in the water; larger components are declined.
    /** Upper log limit for one trunk; trunks needing more are declined, not felled. */
    private static final int MAX_TRUNK_LOGS = 48;
    /** Horizontal log range searched from origin. */
    private static final int TRUNK_RADIUS_XZ = 6;
    /** Upward log flood range. */
    private static final int TRUNK_HEIGHT_UP = 30;

    // Flood bounds for a trunk hanging over carved ground.
    private static final int HANG_MAX_LOGS = 320;
    /**
     * fellHangingTrees treats a log at exactly this horizontal distance from the origin as
     * possibly continuing past the flood, and leaves that tree standing.
     */
    private static final int HANG_RADIUS_XZ = 8;
    /**
     * A log at exactly groundY + 1 + HANG_HEIGHT also marks the component as cut off by the flood
     * bound.
     */
    private static final int HANG_HEIGHT = 48;
    /**
     * Lake search radius used for a hanging trunk whose column is not inside a corridor.
     */
    private static final int HANG_LAKE_RADIUS = 8;

    /** How far above the water surface an overhanging canopy is looked for. */
    private static final int CANOPY_SCAN_HEIGHT = 12;
    /** Canopies culled per chunk at most. */
    private static final int MAX_CANOPIES_PER_CHUNK = 4;

    /** Box half-size around a felled trunk inside which detached leaves are culled. */
    private static final int FELL_BOX_HALF_SIZE = 10;
    /** Extra margin scanned around the fell box; leaves in it are never culled. */
    private static final int CULL_MARGIN = 6;

    /**
     * Read once when the class loads. When set, it enables the per-trunk logs and the leaf
     * counters below.
     */
    private static final boolean TREE_TRACE = Boolean.getBoolean("pritavan.treetrace");
    /** Diagnostic-only totals for the current {@link #removeDetachedLeaves} call. */
    private static int LEAVES_IN_BOX;
    /**
     * Both counters are static and are written by removeDetachedLeaves only while TREE_TRACE is
     * set, so they always describe its most recent call.
     */
    private static int LEAVES_CULLED;

    /**
     * The eight horizontal directions, four axial and then four diagonal. Pairs share an index, so
     * d = 4 is (+1, +1). rimLakeLevel probes them in this order.
     */
    private static final int[] NEIGHBOR_DX = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] NEIGHBOR_DZ = {0, 0, 1, -1, 1, -1, 1, -1};

    /**
     * Public so that tintMap and other passes can test whether a column already carries it.
     * pickByMode selects it only in mode 2, and only if the registry holds it.
     */
    public static final ResourceKey<Biome> STREAM_BIOME = ResourceKey.create(
            Registries.BIOME, Identifier.fromNamespaceAndPath("pritavan", "stream"));

    /**
     * Used by resolveColumnBiome when the picked river's coldness does not match: frozen_river for
     * cold sources, river for warm ones.
     */
    private static final ResourceKey<Biome> RIVER_BIOME = biomeKey("minecraft", "river");
    private static final ResourceKey<Biome> FROZEN_RIVER_BIOME = biomeKey("minecraft", "frozen_river");

    /**
     * Starts false. setCellBiome flips it on its first failed write, so the warning is logged once
     * per process.
     */
    private static final AtomicBoolean BIOME_WARN_ONCE = new AtomicBoolean();

    public StreamSnowCleanupFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Creating a tag or key does not check that it is registered. Tag tests simply fail, and
     * lookupBiome returns null for keys it does not find.
     */
    private static TagKey<Biome> biomeTag(String namespace, String path) {
        return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath(namespace, path));
    }

    private static ResourceKey<Biome> biomeKey(String namespace, String path) {
        return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath(namespace, path));
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With river generation turned off, the chunk is left untouched and reported as unchanged.
        if (!Services.PLATFORM.generateRivers()) return false;

        WorldGenLevel level = context.level();
        RiverEngine engine = StreamsWorldgen.engine(level);

        // Arithmetic shift floors negative coordinates: x = -1 gives chunk -1, whose minimum block
        // is -16.
        ChunkPos pos = new ChunkPos(context.origin().getX() >> 4, context.origin().getZ() >> 4);
        int blockX = pos.getMinBlockX();
        int blockZ = pos.getMinBlockZ();
        // May be null. Entries are indexed x * 16 + z and may be null on their own; every pass
        // below then falls back to engine.planLean for that column.
        ColumnPlan[] plans = ChunkPlanCache.take(engine, blockX, blockZ);
        // Diagnostic: count columns the cache didn't hold at snow-pass time.
        int leanCallsBefore = RiverEngine.LEAN_CALLS.get();
        int nullColumns = 0;
        if (plans != null) {
            for (ColumnPlan planEntry : plans) {
                if (planEntry == null) {
                    nullColumns++;
                }
            }
        }
        // The corridor result is kept because it later decides whether the snow scan runs. If
        // neither corridor nor lake is within NEAR_CHUNK_RADIUS, nothing at all is done, not even
        // rebiome.
        boolean corridorNearChunk = engine.corridorNearChunk(blockX, blockZ, NEAR_CHUNK_RADIUS);
        if (!corridorNearChunk && !engine.lakeNearChunk(blockX, blockZ, NEAR_CHUNK_RADIUS)) {
            return false;
        }

        boolean carved = false;
        // 0 disables relabeling of that water kind. pickByMode treats 2 as "stream biome if
        // registered"; any other non-zero value paints the picked river.
        int streamsMode = Services.PLATFORM.rebiomeStreamsMode();
        int lakesMode = Services.PLATFORM.rebiomeLakesMode();
        boolean rebiomedAny = false;
        if (streamsMode != 0 || lakesMode != 0) {
            rebiomedAny = rebiomeChunk(level, engine, plans, blockX, blockZ, streamsMode, lakesMode);
        }
        if (!Services.PLATFORM.clearFloatingSnow()) {
            // The non-short-circuit | makes placeBridges run even when rebiome already reported a
            // change.
            return rebiomedAny | VillageBridges.placeBridges(level, engine, plans, blockX, blockZ);
        }
        // This branch is reached only because a lake was near. The snow scan is skipped, while the
        // | operators still run both tree felling and bridge placement.
        if (!corridorNearChunk) {
            // Only lakes nearby: no snow pass, but hanging trees and bridges still apply.
            return rebiomedAny | fellHangingTrees(level, engine, blockX, blockZ)
                    | VillageBridges.placeBridges(level, engine, plans, blockX, blockZ);
        }

        // pooledPos stays on the scanned block, and probe is moved around to neighbours. That
        // keeps setBlock(pooledPos, ...) aimed at the scanned block after neighbour reads.
        BlockPos.MutableBlockPos pooledPos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = blockX + x;
                int worldZ = blockZ + z;
                // Only columns inside this chunk are scanned here, so the cached array always
                // covers them when present.
                ColumnPlan plan = plans != null ? plans[x * 16 + z] : null;
                if (plan == null) {
                    plan = engine.planLean(worldX, worldZ);
                }
                // Compared by identity: a column without any plan has nothing to clean.
                if (plan == ColumnPlan.NONE) {
                    continue;
                }
                boolean inCorridor = plan.inCorridor();
                int level2 = plan.waterSurfaceY();

                // Highest top taken from the worldgen and live surface heightmaps (both minus one
                // to get the top block), then raised to at least the water plus
                // MAX_RISE_ABOVE_WATER. Example: a live height of 71 gives 70, water at 62 gives
                // 94, so the scan starts at 94.
                int snowTop = Math.max(level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, worldX, worldZ) - 1,
                                       level.getHeight(Heightmap.Types.WORLD_SURFACE, worldX, worldZ) - 1);
                snowTop = Math.max(snowTop, level2 + MAX_RISE_ABOVE_WATER);
                // Walks down to two blocks below the planned water surface, inclusive; for water
                // at 62 the last block checked is 60.
                for (int y = snowTop; y >= level2 - 2; y--) {
                    pooledPos.set(worldX, y, worldZ);
                    BlockState state = level.getBlockState(pooledPos);
                    if (state.isAir()) continue;
                    // Only the three snow forms are tested for removal. Every other block is
                    // tested below for grass or debris.
                    if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)) {
                        BlockState below = level.getBlockState(probe.set(worldX, y - 1, worldZ));
                        boolean ice = below.is(Blocks.ICE) || below.is(Blocks.PACKED_ICE)
                                || below.is(Blocks.BLUE_ICE) || below.is(Blocks.FROSTED_ICE);
                        // Snow resting on air, or a snow layer on ice inside the corridor, is removed.
                        if (below.isAir() || ice && inCorridor && state.is(Blocks.SNOW)) {
                            level.setBlock(pooledPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            carved = true;
                            // Take the whole snow stack above it as well.
                            for (int up = y + 1; up <= snowTop; up++) {
                                BlockState stacked = level.getBlockState(probe.set(worldX, up, worldZ));
                                if (stacked.is(Blocks.SNOW) || stacked.is(Blocks.SNOW_BLOCK)
                                        || stacked.is(Blocks.POWDER_SNOW)) {
                                    level.setBlock(probe, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                                } else {
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    // Grass is handled on its own and never falls through to the debris test, even
                    // when it is surrounded by air.
                    if (state.is(Blocks.GRASS_BLOCK)) {
                        // Grass covered by a full block becomes dirt.
                        BlockState above = level.getBlockState(probe.set(worldX, y + 1, worldZ));
                        // Read at probe, which was just moved to the block above, so the
                        // full-block test applies to that block.
                        if (above.isCollisionShapeFullBlock(level, probe)) {
                            level.setBlock(pooledPos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
                            carved = true;
                        }
                        continue;
                    }
                    // A dry block with air on all six sides is floating debris.
                    if (state.getFluidState().isEmpty()
                            && isEnclosedByAir(level, probe, worldX, y, worldZ)) {
                        level.setBlock(pooledPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        carved = true;
                    }
                }
            }
        }
        // Non-short-circuit | so all three passes always run. Their combined result is folded into
        // carved.
        carved |= fellTreesOverWater(level, engine, plans, blockX, blockZ)
                | fellHangingTrees(level, engine, blockX, blockZ)
                | VillageBridges.placeBridges(level, engine, plans, blockX, blockZ);
        // Diagnostic (opt-in via -Dstreamsreflowing.caldiag): report lean plan queries this chunk caused.
        if (Boolean.getBoolean("pritavan.caldiag")) {
            // Counts engine.planLean calls made since the snapshot taken before the scan. Logged
            // only when it is non-zero.
            int leanDelta = RiverEngine.LEAN_CALLS.get() - leanCallsBefore;
            if (leanDelta > 0) {
                Constants.LOG.info(
                        "[SR-SNOWPASS] chunk ({},{}): cachedArray={} nullCols={} leanQueries={}",
                        blockX >> 4, blockZ >> 4, plans != null, nullColumns, leanDelta);
            }
        }
        // True when any relabeling, snow or debris removal, tree felling or bridge placement
        // reported a change.
        return rebiomedAny || carved;
    }

    private boolean fellTreesOverWater(WorldGenLevel level, RiverEngine engine, ColumnPlan[] plans, int blockX, int blockZ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changed = false;
        int canopiesFelled = 0;
        // Leaves are only culled inside this chunk plus one chunk on each side.
        int edgeMinX = blockX - 16, edgeMaxX = blockX + 31, edgeMinZ = blockZ - 16, edgeMaxZ = blockZ + 31;
        // Columns are scanned with an 8-block halo around the chunk.
        for (int x = -8; x < 24; x++) {
            for (int z = -8; z < 24; z++) {
                int worldX = blockX + x;
                int worldZ = blockZ + z;
                // MOTION_BLOCKING counts water and leaves, while OCEAN_FLOOR stops at solid floor.
                // When they are equal, nothing sits above the floor, and the column is skipped
                // before any plan query.
                int motionBlockingY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ) - 1;
                int groundY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, worldX, worldZ) - 1;
                if (motionBlockingY <= groundY) continue;
                // The cached plans only cover columns inside the chunk. Halo columns, and null
                // cache entries, are planned through engine.planLean.
                ColumnPlan plan = plans != null && x >= 0 && x < 16 && z >= 0 && z < 16
                        ? plans[x * 16 + z]
                        : engine.planLean(worldX, worldZ);
                if (plan == null) {
                    plan = engine.planLean(worldX, worldZ);
                }
                // Only columns inside the carved channel are candidates.
                if (plan == ColumnPlan.NONE || !plan.inChannel()) continue;
                int level2 = plan.waterSurfaceY();
                // Only columns with water at or just below the planned surface.
                if (level.getBlockState(pos.set(worldX, level2, worldZ)).getFluidState().isEmpty()
                        && level.getBlockState(pos.set(worldX, level2 - 1, worldZ)).getFluidState().isEmpty()) {
                    continue;
                }

                // seedY is the lowest log near the water surface.
                int seedY = Integer.MIN_VALUE;
                for (int y = level2 - 6; y <= level2 + 2; y++) {
                    if (level.getBlockState(pos.set(worldX, y, worldZ)).is(BlockTags.LOGS)) {
                        seedY = y;
                        break;
                    }
                }
                if (seedY != Integer.MIN_VALUE) {
                    // A null result means the component grew past MAX_TRUNK_LOGS, treated as more
                    // than a single trunk, so it is kept.
                    List<BlockPos> logs = findTrunkLogs(level, worldX, seedY, worldZ);
                    if (logs != null) {
                        for (BlockPos logPos : logs) {
                            // Logs at or below the planned surface become water so the channel
                            // stays filled; higher logs become air. With water at 62, a log at 60
                            // turns to water and one at 65 turns to air.
                            boolean submerged = logPos.getY() <= level2;
                            level.setBlock(logPos,
                                    submerged ? Blocks.WATER.defaultBlockState()
                                            : Blocks.AIR.defaultBlockState(),
                                    Block.UPDATE_CLIENTS);
                        }
                        // The logs are already gone, so only leaves still within
                        // LEAF_DECAY_DISTANCE of some other log survive. The box centre sits four
                        // blocks above the trunk base.
                        removeDetachedLeaves(level, worldX, seedY + 4, worldZ, edgeMinX, edgeMaxX, edgeMinZ, edgeMaxZ);
                        if (TREE_TRACE) Constants.LOG.info("[SR-TREEFELL] felled trunk at {},{},{} logs={} leavesInBox={} culled={}", worldX, seedY, worldZ, logs.size(), LEAVES_IN_BOX, LEAVES_CULLED);
                        changed = true;
                    } else if (TREE_TRACE) {
                        Constants.LOG.info("[SR-TREEFELL] declined trunk at {},{},{} (past the flood bounds)", worldX, seedY, worldZ);
                    }
                } else if (canopiesFelled < MAX_CANOPIES_PER_CHUNK) {
                    // No trunk here, but a canopy may overhang the water: cull its detached leaves.
                    for (int y = level2 + 1; y <= level2 + CANOPY_SCAN_HEIGHT; y++) {
                        BlockState canopyState = level.getBlockState(pos.set(worldX, y, worldZ));
                        if (canopyState.is(BlockTags.LEAVES)) {
                            // Only the lowest leaf within CANOPY_SCAN_HEIGHT above the water is
                            // used as the box centre. The canopy count rises whether or not
                            // anything was removed.
                            if (removeDetachedLeaves(level, worldX, y, worldZ, edgeMinX, edgeMaxX, edgeMinZ, edgeMaxZ)) {
                                changed = true;
                            }
                            if (TREE_TRACE) Constants.LOG.info("[SR-TREEFELL] canopy over water at {},{},{} leavesInBox={} culled={}", worldX, y, worldZ, LEAVES_IN_BOX, LEAVES_CULLED);
                            canopiesFelled++;
                            break;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Fells trees whose lowest log hangs over air where the ground was carved away below it, near a
     * corridor or lake, when no part of the trunk rests on a solid block.
     */
    private boolean fellHangingTrees(WorldGenLevel level, RiverEngine engine, int blockX, int blockZ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changed = false;
        // The same 48-block square as in fellTreesOverWater. It both bounds leaf culling and marks
        // components that reach past it.
        int minX = blockX - 16, maxX = blockX + 31, minZ = blockZ - 16, maxZ = blockZ + 31;
        for (int x = -8; x < 24; x++) {
            for (int z = -8; z < 24; z++) {
                int worldX = blockX + x;
                int worldZ = blockZ + z;
                // groundY is the floor top recorded in the worldgen heightmap, and motionY the
                // live floor top. Only columns where the live floor stands higher, because a log
                // now sits above, go on.
                int groundY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, worldX, worldZ) - 1;
                int motionY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, worldX, worldZ) - 1;
                if (motionY <= groundY) continue;
                // The worldgen heightmap still names a floor block at groundY that is now air, and
                // a log sits right on top of it: the tree base hangs over removed ground.
                if (!level.getBlockState(pos.set(worldX, groundY + 1, worldZ)).is(BlockTags.LOGS)
                        || !level.getBlockState(pos.set(worldX, groundY, worldZ)).isAir()) {
                    continue;
                }
                // The proximity test comes after the cheap block tests, so engine queries happen
                // only for hanging logs.
                if (!engine.inCorridor(worldX, worldZ)
                        && engine.lakeNear(worldX, worldZ, HANG_LAKE_RADIUS) == null) {
                    continue;
                }
                // A larger flood than for trunks in water, because whole trees hanging over air
                // are felled. The origin is the bottom log, so the flood also reaches two blocks
                // below it.
                List<BlockPos> logs = collectConnectedLogs(level, worldX, groundY + 1, worldZ,
                        HANG_MAX_LOGS, HANG_RADIUS_XZ, HANG_HEIGHT);
                if (logs == null) {
                    if (TREE_TRACE) Constants.LOG.info("[SR-TREEFELL] declined hanging trunk at {},{},{} (past the flood bounds)", worldX, groundY + 1, worldZ);
                    continue;
                }
                // A set of the component itself, so logs resting on other logs of the same tree
                // are not counted as support.
                Set<BlockPos> fellSet = new HashSet<>(logs);
                boolean grounded = false;
                boolean coherent = true;
                int highestLog = groundY + 1;
                // Stops at the first log that either touches a bound or stands on support. Either
                // case leaves the tree in place. The origin log never counts as grounded, because
                // the block under it is air.
                for (BlockPos node : logs) {
                    highestLog = Math.max(highestLog, node.getY());
                    // A component touching the scan limits may continue beyond them: leave it standing.
                    if (node.getX() < minX || node.getX() > maxX || node.getZ() < minZ
                            || node.getZ() > maxZ
                            || Math.abs(node.getX() - worldX) == HANG_RADIUS_XZ
                            || Math.abs(node.getZ() - worldZ) == HANG_RADIUS_XZ
                            || node.getY() == groundY + 1 + HANG_HEIGHT) {
                        coherent = false;
                        break;
                    }
                    BlockPos downNode = node.below();
                    if (fellSet.contains(downNode)) continue;
                    BlockState supportNode = level.getBlockState(downNode);
                    // Any full, dry, non-leaf block under a log supports the tree.
                    if (!supportNode.isAir() && supportNode.getFluidState().isEmpty()
                            && !supportNode.is(BlockTags.LEAVES)
                            && supportNode.isCollisionShapeFullBlock(level, downNode)) {
                        grounded = true;
                        break;
                    }
                }
                if (!coherent || grounded) continue;

                // All logs become air, including any at or below water, unlike fellTreesOverWater.
                for (BlockPos node : logs) level.setBlock(node, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                // Cull leaves along the felled trunk's height in 20-block steps.
                int leavesCulled = 0;
                // Fell boxes reach ten blocks up and down, so 20-block steps tile the trunk's
                // height. Example: ground 60, top log 80 gives centres 65 and 85, covering 55 to
                // 95.
                for (int y = groundY + 5; y <= highestLog + 10; y += 20) {
                    removeDetachedLeaves(level, worldX, y, worldZ, minX, maxX, minZ, maxZ);
                    // LEAVES_CULLED is reset and counted by each call only under TREE_TRACE, so
                    // this total is meaningful only for the trace line below.
                    leavesCulled += LEAVES_CULLED;
                }
                if (TREE_TRACE) Constants.LOG.info("[SR-TREEFELL] felled hanging trunk at {},{},{} logs={} top={} leavesCulled={}", worldX, groundY + 1, worldZ, logs.size(), highestLog, leavesCulled);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Connected log component from {@code (originX,originY,originZ)} within the trunk bounds, or
     * {@code null} if it has more than {@link #MAX_TRUNK_LOGS} logs.
     */
    private static List<BlockPos> findTrunkLogs(WorldGenLevel level, int originX, int originY, int originZ) {
        // The trunk bounds allow six blocks of horizontal spread, thirty up and two below the
        // seed.
        return collectConnectedLogs(level, originX, originY, originZ, MAX_TRUNK_LOGS, TRUNK_RADIUS_XZ, TRUNK_HEIGHT_UP);
    }

    private static List<BlockPos> collectConnectedLogs(
            WorldGenLevel level, int originX, int originY, int originZ,
            int maxLogs, int radiusXZ, int heightUp) {
        // Breadth-first flood: every position is queued at most once through seen, including
        // positions that turn out not to be logs.
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        List<BlockPos> component = new ArrayList<>();
        BlockPos origin = new BlockPos(originX, originY, originZ);
        frontier.add(origin);
        seen.add(origin);
        while (!frontier.isEmpty()) {
            BlockPos node = frontier.poll();
            // Non-log blocks end the path here, so the flood spreads only from log to log. Leaves
            // do not bridge gaps between trees.
            if (!level.getBlockState(node).is(BlockTags.LOGS)) continue;
            component.add(node);
            // Checked after adding, so the (maxLogs + 1)-th log aborts the flood. With 48, a
            // 48-log tree is returned and a 49-log one yields null.
            if (component.size() > maxLogs) return null;
            // Expand over all 26 neighbours so diagonally joined branches are included; bounds confine the spread.
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dy == 0 && dx == 0 && dz == 0) continue;
                        BlockPos neighbour = node.offset(dx, dy, dz);
                        // The limits are measured from the origin, not from the current log: at
                        // most radiusXZ sideways, at most two below and heightUp above it.
                        if (Math.abs(neighbour.getX() - originX) > radiusXZ
                                || Math.abs(neighbour.getZ() - originZ) > radiusXZ
                                || neighbour.getY() < originY - 2
                                || neighbour.getY() > originY + heightUp) continue;
                        if (seen.add(neighbour)) frontier.add(neighbour);
                    }
                }
            }
        }
        return component;
    }

    /**
     * Removes non-persistent leaves around {@code (logX,logY,logZ)} that are more than
     * {@link #LEAF_DECAY_DISTANCE} steps from any remaining log. Only leaves inside the fell box, away
     * from the scanned margin and inside the given edges, are removed.
     */
    private static boolean removeDetachedLeaves(WorldGenLevel level, int logX, int logY, int logZ,
        int edgeMinX, int edgeMaxX, int edgeMinZ, int edgeMaxZ) {
        // The fell box is 21 blocks on each axis, centred on the given point.
        int fMinX = logX - FELL_BOX_HALF_SIZE, fMaxX = logX + FELL_BOX_HALF_SIZE;
        int fMinZ = logZ - FELL_BOX_HALF_SIZE, fMaxZ = logZ + FELL_BOX_HALF_SIZE;
        int fMinY = logY - FELL_BOX_HALF_SIZE, fMaxY = logY + FELL_BOX_HALF_SIZE;
        // Scan region = fell box grown by CULL_MARGIN, clamped to the edges.
        int minX = Math.max(fMinX - CULL_MARGIN, edgeMinX), maxX = Math.min(fMaxX + CULL_MARGIN, edgeMaxX);
        int minZ = Math.max(fMinZ - CULL_MARGIN, edgeMinZ), maxZ = Math.min(fMaxZ + CULL_MARGIN, edgeMaxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // keep = leaves reached from a log; cull = every leaf in the scan region.
        Set<Long> cull = new HashSet<>();
        ArrayDeque<long[]> queue = new ArrayDeque<>(); // {packedPos, dist}
        Set<Long> keep = new HashSet<>();
        // Every remaining log in the scan region seeds the search at distance 0, not only logs of
        // the felled tree. Logs removed beforehand are already air and seed nothing.
        for (int wx = minX; wx <= maxX; wx++) {
            for (int wy = fMinY - CULL_MARGIN; wy <= fMaxY + CULL_MARGIN; wy++) {
                for (int wz = minZ; wz <= maxZ; wz++) {
                    BlockState state = level.getBlockState(pos.set(wx, wy, wz));
                    if (state.is(BlockTags.LEAVES)) {
                        cull.add(BlockPos.asLong(wx, wy, wz));
                    } else if (state.is(BlockTags.LOGS)) {
                        queue.add(new long[] {BlockPos.asLong(wx, wy, wz), 0L});
                    }
                }
            }
        }
        if (TREE_TRACE) { LEAVES_IN_BOX = cull.size(); LEAVES_CULLED = 0; }
        if (cull.isEmpty()) return false;
        // Multi-source breadth-first search over face-adjacent leaves. A leaf reached at distance
        // d queues its neighbours at d + 1, and nodes at LEAF_DECAY_DISTANCE are not expanded, so
        // leaves up to six steps from a log are kept.
        while (!queue.isEmpty()) {
            long[] cur = queue.poll();
            if (cur[1] >= LEAF_DECAY_DISTANCE) continue;
            int cx = BlockPos.getX(cur[0]);
            int cy = BlockPos.getY(cur[0]);
            int cz = BlockPos.getZ(cur[0]);
            for (int d = 0; d < 6; d++) {
                int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
                int nz = cz + (d == 4 ? 1 : d == 5 ? -1 : 0);
                long packed = BlockPos.asLong(nx, ny, nz);
                // Only leaves inside the scan region are followed. A chain of leaves leaving the
                // region cannot keep anything inside it.
                if (cull.contains(packed) && keep.add(packed)) {
                    queue.add(new long[] {packed, cur[1] + 1});
                }
            }
        }
        boolean floatersOverWater = false;
        for (long packed : cull) {
            if (keep.contains(packed)) continue;
            int cx = BlockPos.getX(packed);
            int cy = BlockPos.getY(packed);
            int cz = BlockPos.getZ(packed);
            // Only leaves inside this call's fell box are candidates; unsupported leaves found in
            // the margin are left alone.
            boolean myFell = cx >= fMinX && cx <= fMaxX && cy >= fMinY && cy <= fMaxY && cz >= fMinZ && cz <= fMaxZ;
            // Logs beyond the scan region were never seeded, so leaves within CULL_MARGIN of a
            // clamped bound stay. Example: logX = edgeMinX + 2 clamps minX to edgeMinX, so only
            // leaves at edgeMinX + 6 or beyond can go. When nothing is clamped, this test matches
            // the fell box.
            if (!myFell || cx < minX + CULL_MARGIN || cx > maxX - CULL_MARGIN
                    || cz < minZ + CULL_MARGIN || cz > maxZ - CULL_MARGIN
                    || cx < edgeMinX || cx > edgeMaxX || cz < edgeMinZ || cz > edgeMaxZ) continue;
            pos.set(cx, cy, cz);
            BlockState state = level.getBlockState(pos);
            // Persistent leaves are never removed.
            if (state.hasProperty(LeavesBlock.PERSISTENT) && state.getValue(LeavesBlock.PERSISTENT)) {
                continue;
            }
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (TREE_TRACE) LEAVES_CULLED++;
            floatersOverWater = true;
        }
        // True when at least one leaf was removed. It is also false when the scan region held no
        // leaves at all.
        return floatersOverWater;
    }

    /**
     * Bridges the stock river's attributes onto the stream biome, if both are registered.
     */
    public static void bridgeSpawns(RegistryAccess dynamicRegistries) {
        // Copies what StreamBiomeBridge.setAttributes takes from minecraft:river onto the stream
        // biome. Nothing happens when either biome is not registered.
        try {
            Registry<Biome> registry = dynamicRegistries.lookup(Registries.BIOME).orElse(null);
            if (registry == null) return;
            Holder<Biome> river = registry.get(ResourceKey.create(
                    Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "river"))).orElse(null);
            Holder<Biome> stream = lookupBiome(registry, STREAM_BIOME);
            if (stream != null && river != null) {
                StreamBiomeBridge.setAttributes(stream.value(), river.value());
            }
        } catch (Throwable t) {
            // Best-effort: failures are ignored.
        }
    }

    /**
     * Relabels the biome of the chunk's 4x4 cells that hold stream or lake water (mode 0 = off,
     * mode 2 = the stream biome when registered, otherwise a picked river), then freezes or thaws
     * their surface water to match the new biome.
     */
    @SuppressWarnings("unchecked")
    private static boolean rebiomeChunk(
            WorldGenLevel level, RiverEngine engine, ColumnPlan[] plans,
            int blockX, int blockZ, int streamsMode, int lakesMode) {
        // rebiomeStreams and rebiomeLakes decide which kinds of water columns are marked in pass
        // 1.
        boolean rebiomeStreams = streamsMode != 0;
        boolean rebiomeLakes = lakesMode != 0;
        // Without a biome registry, or without minecraft:river, nothing is relabeled and false is
        // returned.
        Registry<Biome> biomeRegistry = level.registryAccess().lookup(Registries.BIOME).orElse(null);
        if (biomeRegistry == null) return false;
        Holder<Biome> stock = biomeRegistry.get(ResourceKey.create(
                Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "river"))).orElse(null);
        if (stock == null) return false;
        // One river is picked for the whole chunk, at its centre column. The probe height is the
        // higher of sea level and the surface top: sea 63 with surface 70 gives 70, and a surface
        // at 50 gives 63.
        Holder<Biome> river = pickRiverBiome(level, biomeRegistry, blockX + 8, blockZ + 8,
                Math.max(level.getSeaLevel(), level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING, blockX + 8, blockZ + 8) - 1), stock);
        Holder<Biome> streamBiome = lookupBiome(biomeRegistry, STREAM_BIOME);
        // Streams and lakes can use different biomes: for example, mode 2 for streams paints the
        // stream biome, while mode 1 for lakes paints the picked river.
        Holder<Biome> streamPick = pickByMode(streamsMode, streamBiome, river);
        Holder<Biome> lakePick = pickByMode(lakesMode, streamBiome, river);
        if (Boolean.getBoolean("pritavan.caldiag") || REBIOME_LOG_ONCE.compareAndSet(true, false)) {
            Constants.LOG.info("[SR-REBIOME] chunk {},{} streamMode={} lakeMode={}"
                            + " | picked river={} | ours={} | streamStamp={} lakeStamp={}",
                    blockX, blockZ, streamsMode, lakesMode,
                    river.unwrapKey().map(Object::toString).orElse("?"),
                    streamBiome == null ? "MISSING" : streamBiome.unwrapKey().map(Object::toString).orElse("?"),
                    streamPick.unwrapKey().map(Object::toString).orElse("?"),
                    lakePick.unwrapKey().map(Object::toString).orElse("?"));
        }
        if (streamBiome != null && stock != null) {
            // Repeated on every rebiomed chunk; the stock river is always the source.
            StreamBiomeBridge.setAttributes(streamBiome.value(), stock.value());
        }
        StreamBiomeBridge.noteStamp(streamPick);
        StreamBiomeBridge.noteStamp(lakePick);
        // Biomes are written straight into this chunk's sections by setCellBiome.
        ChunkAccess chunk = level.getChunk(blockX >> 4, blockZ >> 4);
        boolean changed = false;
        // Pass 1: per 4x4 cell, find the water level range of its stream or lake columns and mark
        // those columns in waterCols.
        Holder<Biome>[] cellBiome = new Holder[16];
        int[] cellLevelMin = new int[16];
        int[] cellLevelMax = new int[16];
        // A 256-bit set with one bit per column, index x * 16 + z, word index >> 6, bit index &
        // 63. + binds tighter than & and >>. Example: x = 5, z = 3 gives index 83, word 1, bit 19.
        long[] waterCols = new long[4];
        for (int ix = 0; ix < 4; ix++) {
            for (int iz = 0; iz < 4; iz++) {
                int flowLevelMin = Integer.MAX_VALUE;
                int flowLevelMax = Integer.MIN_VALUE;
                int lakeLevelMin = Integer.MAX_VALUE;
                int lakeLevelMax = Integer.MIN_VALUE;
                boolean wetCell = false;
                for (int dx = 0; dx < 4; dx++) {
                    for (int dz = 0; dz < 4; dz++) {
                        int x = ix * 4 + dx;
                        int z = iz * 4 + dz;
                        // The same test as tintMap: the motion-blocking top above the ocean-floor
                        // top means water stands over the floor. Ice blocks motion, so frozen
                        // columns fail it.
                        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                                blockX + x, blockZ + z) - 1;
                        // Only columns whose surface is water.
                        if (surface <= level.getHeight(Heightmap.Types.OCEAN_FLOOR, blockX + x, blockZ + z) - 1) {
                            continue;
                        }
                        wetCell = true;
                        // Lakes are tested first. A column within two blocks of its lake's level
                        // counts only toward the lake range and skips the stream test.
                        if (rebiomeLakes) {
                            Lake lake = engine.lakeAt(blockX + x, blockZ + z);
                            if (lake != null && Math.abs(surface - lake.level()) <= 2) {
                                lakeLevelMin = Math.min(lakeLevelMin, surface);
                                lakeLevelMax = Math.max(lakeLevelMax, surface);
                                long bit = 1L << (x * 16 + z & 63);
                                waterCols[x * 16 + z >> 6] |= bit;
                                continue;
                            }
                        }
                        if (rebiomeStreams) {
                            ColumnPlan plan = plans != null ? plans[x * 16 + z] : null;
                            if (plan == null) {
                                plan = engine.planLean(blockX + x, blockZ + z);
                            }
                            // A stream column is either inside the channel or within two blocks of
                            // its planned surface.
                            if (plan != ColumnPlan.NONE
                                    && (plan.inChannel() || Math.abs(surface - plan.waterSurfaceY()) <= 2)) {
                                flowLevelMin = Math.min(flowLevelMin, surface);
                                flowLevelMax = Math.max(flowLevelMax, surface);
                                long bit = 1L << (x * 16 + z & 63);
                                waterCols[x * 16 + z >> 6] |= bit;
                            }
                        }
                    }
                }
                // A cell without any water surface takes its level from the plans or lakes directly.
                if (!wetCell) {
                    for (int dx = 0; dx < 4 && flowLevelMin == Integer.MAX_VALUE; dx++) {
                        for (int dz = 0; dz < 4 && flowLevelMin == Integer.MAX_VALUE; dz++) {
                            int x = ix * 4 + dx;
                            int z = iz * 4 + dz;
                            if (rebiomeStreams) {
                                ColumnPlan plan = plans != null ? plans[x * 16 + z] : null;
                                if (plan == null) {
                                    plan = engine.planLean(blockX + x, blockZ + z);
                                }
                                if (plan != ColumnPlan.NONE && plan.inChannel()) {
                                    flowLevelMin = plan.waterSurfaceY();
                                    flowLevelMax = flowLevelMin;
                                }
                            }
                            if (rebiomeLakes && lakeLevelMin == Integer.MAX_VALUE) {
                                Lake lake = engine.lakeAt(blockX + dx + ix * 4, blockZ + dz + iz * 4);
                                if (lake != null) {
                                    lakeLevelMin = lake.level();
                                    lakeLevelMax = lakeLevelMin;
                                }
                            }
                        }
                    }
                }
                // Streams win over lakes.
                Holder<Biome> candidate = streamPick;
                int candLevelMin;
                int candLevelMax;
                if (flowLevelMin != Integer.MAX_VALUE) {
                    candLevelMin = flowLevelMin;
                    candLevelMax = flowLevelMax;
                } else if (lakeLevelMin != Integer.MAX_VALUE) {
                    candLevelMin = lakeLevelMin;
                    candLevelMax = lakeLevelMax;
                    candidate = lakePick;
                } else {
                    candLevelMin = Integer.MIN_VALUE;
                    candLevelMax = Integer.MIN_VALUE;
                }
                // Wet cells that matched neither streams nor lakes can still belong to a nearby
                // lake at the same level. rimLakeLevel probes for one around the cell.
                if (candLevelMin == Integer.MIN_VALUE && wetCell && rebiomeLakes) {
                    candLevelMin = rimLakeLevel(level, engine, blockX + ix * 4, blockZ + iz * 4);
                    candLevelMax = candLevelMin;
                    candidate = lakePick;
                }
                // Cells with no candidate keep a null biome and are resolved from their neighbours
                // in pass 2.
                if (candLevelMin != Integer.MIN_VALUE) {
                    cellBiome[ix * 4 + iz] = candidate;
                    cellLevelMin[ix * 4 + iz] = candLevelMin;
                    cellLevelMax[ix * 4 + iz] = candLevelMax;
                }
            }
        }
        // Pass 2: paint each cell; cells without their own water adopt a neighbouring cell's biome
        // and level range.
        Holder<Biome>[] findScratch = new Holder[2];
        // The biome actually painted in each cell, passed to syncSurfaceIce. Cells left null are
        // skipped there.
        Holder<Biome>[] projected = new Holder[16];
        for (int ix = 0; ix < 4; ix++) {
            for (int iz = 0; iz < 4; iz++) {
                Holder<Biome> biome = cellBiome[ix * 4 + iz];
                int minLevel;
                int maxLevel;
                if (biome != null) {
                    minLevel = cellLevelMin[ix * 4 + iz];
                    maxLevel = cellLevelMax[ix * 4 + iz];
                } else {
                    minLevel = Integer.MAX_VALUE;
                    maxLevel = Integer.MIN_VALUE;
                    // The 3x3 block of neighbour cells, clipped to the chunk. The biome ends up as
                    // the last non-null neighbour in ascending nx, then nz order, and the level
                    // range is the union over all of them. For cell (1,1) with (0,1) and (2,2)
                    // set, the biome comes from (2,2).
                    for (int nx = Math.max(0, ix - 1); nx <= Math.min(3, ix + 1); nx++) {
                        for (int nz = Math.max(0, iz - 1); nz <= Math.min(3, iz + 1); nz++) {
                            Holder<Biome> b = cellBiome[nx * 4 + nz];
                            if (b != null) {
                                biome = b;
                                minLevel = Math.min(minLevel, cellLevelMin[nx * 4 + nz]);
                                maxLevel = Math.max(maxLevel, cellLevelMax[nx * 4 + nz]);
                            }
                        }
                    }
                    if (biome == null) {
                        continue;
                    }
                }
                // Resolved at the cell's centre column (offset 2) at the top of the range, so the
                // temperature is judged at the highest water level.
                Holder<Biome> columnBiome = resolveColumnBiome(
                        level, biomeRegistry, biome, streamBiome, stock,
                        blockX + ix * 4 + 2, maxLevel, blockZ + iz * 4 + 2, findScratch);
                projected[ix * 4 + iz] = columnBiome;
                // Paints from 12 below the lowest to 8 above the highest level. & ~3 aligns down
                // to a multiple of 4, even for negatives. Example: levels 62..62 give y 48, 52,
                // 56, 60, 64, 68, which is six cells.
                int fromY = minLevel - 12;
                int toY = maxLevel + 8;
                for (int y = fromY & ~3; y <= toY; y += 4) {
                    if (setCellBiome(chunk, ix, y, iz, columnBiome)) {
                        changed = true;
                    }
                }
            }
        }
        // Runs after every cell is painted, so freezing and thawing use the newly assigned biomes.
        if (syncSurfaceIce(level, engine, plans, blockX, blockZ, projected, waterCols, rebiomeStreams, rebiomeLakes)) {
            changed = true;
        }
        return changed;
    }

    /**
     * Freezes water columns whose new biome is too cold for rain and thaws ice on stream or lake
     * columns whose new biome is warm enough.
     */
    private static boolean syncSurfaceIce(WorldGenLevel level, RiverEngine engine, ColumnPlan[] plans,
            int blockX, int blockZ, Holder<Biome>[] cellBiomes, long[] waterCols,
            boolean rebiomeStreams, boolean rebiomeLakes) {
        boolean changed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int ix = 0; ix < 4; ix++) {
            for (int iz = 0; iz < 4; iz++) {
                Holder<Biome> biome = cellBiomes[ix * 4 + iz];
                if (biome == null) {
                    continue;
                }
                for (int dx = 0; dx < 4; dx++) {
                    for (int dz = 0; dz < 4; dz++) {
                        int x = ix * 4 + dx;
                        int z = iz * 4 + dz;
                        int worldX = blockX + x;
                        int worldZ = blockZ + z;
                        // The top motion-blocking block: water on marked columns, possibly ice on
                        // the others.
                        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ) - 1;
                        pos.set(worldX, surface, worldZ);
                        // Marked columns had water at the surface in pass 1. They freeze when the
                        // painted biome is too cold to rain at that height, provided the block is
                        // still a water source and block light there is under 10.
                        if ((waterCols[x * 16 + z >> 6] & 1L << (x * 16 + z & 63)) != 0L) {
                            if (!isWarmAt(biome, pos, level)) {
                                BlockState state = level.getBlockState(pos);
                                if (state.getBlock() instanceof LiquidBlock
                                        && state.getFluidState().isSource()
                                        && state.getFluidState().is(FluidTags.WATER)
                                        && level.getBrightness(LightLayer.BLOCK, pos) < 10) {
                                    level.setBlock(pos, Blocks.ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
                                    changed = true;
                                }
                            }
                        } else if (level.getBlockState(pos).is(Blocks.ICE) && isWarmAt(biome, pos, level)) {
                            boolean onLake = false;
                            if (rebiomeLakes) {
                                Lake lake = engine.lakeAt(worldX, worldZ);
                                onLake = lake != null && Math.abs(surface - lake.level()) <= 2;
                            }
                            ColumnPlan plan = null;
                            boolean onStream = false;
                            if (!onLake && rebiomeStreams) {
                                plan = plans != null ? plans[x * 16 + z] : null;
                                if (plan == null) {
                                    plan = engine.planLean(worldX, worldZ);
                                }
                                onStream = plan != ColumnPlan.NONE
                                        && (plan.inChannel() || Math.abs(surface - plan.waterSurfaceY()) <= 2);
                            }
                            if (onLake || onStream) {
                                level.setBlock(pos,
                                        onStream && plan.inChannel()
                                                ? Services.PLATFORM.streamWaterState(RiverCarverFeature.streamFlow(plan))
                                                : Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Logs a 3x3-chunk grid around the given block position showing, per 4-block cell, whether
     * watered columns carry a stream or water biome ('S'), should but don't ('X', 'v' when the stream
     * biome sits 4 blocks above or below), or are correctly left alone ('o').
     */
    public static void tintMap(ServerLevel level, int blockX, int blockZ) {
        // A diagnostic entry point that only logs and never changes blocks or biomes.
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            Constants.LOG.info("[SR-TINTMAP] no engine (rivers off?)");
            return;
        }
        Registry<Biome> registry = level.registryAccess().lookup(Registries.BIOME).orElse(null);
        // - binds tighter than <<, so this is the chunk one to the west, times 16. Example: blockX
        // 40 is in chunk 2, so the origin is 16 and the grid covers x 16 to 63.
        int originX = (blockX >> 4) - 1 << 4;
        int originZ = (blockZ >> 4) - 1 << 4;
        int skippedNoPlan = 0;
        int skippedCorridor = 0;
        int verticalMiss = 0;
        int stampedOk = 0;
        int correctlySkipped = 0;
        int shouldStamp = 0;
        StringBuilder samples = new StringBuilder();
        StringBuilder[] rows = new StringBuilder[TINT_GRID_CELLS];
        for (int row = 0; row < TINT_GRID_CELLS; row++) {
            rows[row] = new StringBuilder();
        }
        for (int row = 0; row < TINT_GRID_CELLS; row++) {
            for (int col = 0; col < TINT_GRID_CELLS; col++) {
                char cell = '.';
                // Each cell is decided by its first column with water over the floor. It stays '.'
                // when none of its 16 columns has water.
                for (int dx = 0; dx < 4 && cell == '.'; dx++) {
                    for (int dz = 0; dz < 4 && cell == '.'; dz++) {
                        int worldX = originX + col * 4 + dx;
                        int worldZ = originZ + row * 4 + dz;
                        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ) - 1;
                        if (surface <= level.getHeight(Heightmap.Types.OCEAN_FLOOR, worldX, worldZ) - 1) {
                            continue;
                        }
                        BlockPos pos = new BlockPos(worldX, surface, worldZ);
                        Holder<Biome> biome = level.getBiome(pos);
                        // Counts as stamped with the stream biome or any river or shallow ocean
                        // biome, not only the biome this class would pick.
                        boolean stamped = biome.is(STREAM_BIOME) || isWaterBiome(biome);
                        Lake lake = engine.lakeAt(worldX, worldZ);
                        boolean onLake = lake != null && Math.abs(surface - lake.level()) <= 2;
                        ColumnPlan plan = engine.planLean(worldX, worldZ);
                        boolean inChannel = plan != ColumnPlan.NONE && plan.inChannel();
                        int delta = plan != ColumnPlan.NONE ? Math.abs(surface - plan.waterSurfaceY()) : -1;
                        boolean onStream = plan != ColumnPlan.NONE && (inChannel || delta <= 2);
                        // Uses the cell corner (& ~3 aligns to the 4x4 cell) like rebiomeChunk, so
                        // rim lakes are judged the same way as during painting.
                        boolean rim = !onLake && !onStream
                                && rimLakeLevel(level, engine, worldX & ~3, worldZ & ~3) != Integer.MIN_VALUE;
                        boolean shouldBeStamped = onLake || onStream || rim;
                        if (stamped) {
                            stampedOk++;
                            cell = 'S';
                        } else if (shouldBeStamped) {
                            shouldStamp++;
                            cell = 'X';
                            // A 'v' means the stream biome sits one cell above or below, so the
                            // painted vertical range missed the surface.
                            if (level.getBiome(pos.above(4)).is(STREAM_BIOME)
                                    || level.getBiome(pos.below(4)).is(STREAM_BIOME)) {
                                verticalMiss++;
                                cell = 'v';
                            }
                            // Checked before appending, so the sample text can run slightly past
                            // 900 characters.
                            if (samples.length() < 900) {
                                samples.append(String.format(" (%d,%d,%d %s plan=%s chan=%b d=%d lake=%b rim=%b)",
                                        worldX, surface, worldZ,
                                        registry != null
                                                ? biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("?")
                                                : "?",
                                        plan == ColumnPlan.NONE ? "NONE" : "yes", inChannel,
                                        delta, onLake, rim));
                            }
                        } else {
                            correctlySkipped++;
                            cell = 'o';
                            // Unstamped watered columns that should stay unstamped are split into
                            // those with no plan at all and those with a plan that is neither in
                            // the channel nor close enough to its water level.
                            if (plan == ColumnPlan.NONE) {
                                skippedNoPlan++;
                            } else {
                                skippedCorridor++;
                            }
                        }
                    }
                }
                rows[row].append(cell);
            }
        }
        Constants.LOG.info("[SR-TINTMAP] 3x3 chunks at ({},{}) cellgrid (N=up, 4-block cells):", blockX, blockZ);
        for (int row = 0; row < TINT_GRID_CELLS; row++) {
            Constants.LOG.info("[SR-TINTMAP]   {}", rows[row]);
        }
        Constants.LOG.info("[SR-TINTMAP] watered cells: stampedOK={} SHOULD-STAMP-BUT-LAND={} (of which vertical-miss={}) correctly-skipped={} (planNONE={} corridorDeltaFail={})",
                stampedOk, shouldStamp, verticalMiss, correctlySkipped, skippedNoPlan, skippedCorridor);
        if (samples.length() > 0) {
            Constants.LOG.info("[SR-TINTMAP] samples:{}", samples);
        }
    }

    /**
     * Water level of a lake around the 4x4 cell at {@code (cellX,cellZ)} whose level is within 2 of the
     * cell's first water surface, or {@link Integer#MIN_VALUE} if none.
     */
    private static int rimLakeLevel(WorldGenLevel level, RiverEngine engine, int cellX, int cellZ) {
        // Corners are tested in the order (0,0), (3,0), (0,3), (3,3) within the cell. The first
        // one with water over its floor gives the surface.
        int surface = Integer.MIN_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            int x = cellX + (corner & 1) * 3;
            int z = cellZ + (corner >> 1 & 1) * 3;
            int columnSurface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            if (columnSurface > level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1) {
                surface = columnSurface;
                break;
            }
        }
        if (surface == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        // Integer division. With a grid spacing of 16, reach is 2 + 8 = 10, so the probes land ten
        // blocks from the cell's (1,1) column in each of the eight directions.
        int reach = 2 + engine.config().gridSpacing() / 2;
        for (int d = 0; d < 8; d++) {
            Lake lake = engine.lakeAt(cellX + 1 + NEIGHBOR_DX[d] * reach, cellZ + 1 + NEIGHBOR_DZ[d] * reach);
            // The first direction whose lake level is within two blocks of the surface wins,
            // following the NEIGHBOR_DX/DZ order.
            if (lake != null && Math.abs(surface - lake.level()) <= 2) {
                return lake.level();
            }
        }
        return Integer.MIN_VALUE;
    }

    private static Holder<Biome> pickByMode(int mode, Holder<Biome> streamHolder, Holder<Biome> falledBackRiverHolder) {
        // Example: mode 2 with the stream biome registered gives the stream biome. Mode 1, or mode
        // 2 without it, gives the river picked for the chunk.
        return mode == 2 && streamHolder != null ? streamHolder : falledBackRiverHolder;
    }

    /**
     * Compares the cell's biome with the column's source biome: if they differ in whether it can rain
     * there, the cell's biome is kept; otherwise a river matching the source's coldness is looked up
     * once per chunk (picked river, else frozen_river/river) and used when it fits.
     */
    private static Holder<Biome> resolveColumnBiome(
            WorldGenLevel level, Registry<Biome> registry,
            Holder<Biome> cellBiome, Holder<Biome> streamBiome, Holder<Biome> falledBackRiverHolder,
            int colX, int maxLevel, int colZ, Holder<Biome>[] findScratch) {
        // The stream biome is never swapped, and neither is a cell whose source biome is the same
        // holder.
        if (cellBiome == null || cellBiome == streamBiome) {
            return cellBiome;
        }
        // The source biome is sampled uncached at quart coordinates, which are block coordinates
        // shifted right by 2.
        Holder<Biome> source = level.getUncachedNoiseBiome(colX >> 2, maxLevel >> 2, colZ >> 2);
        if (source == null || source == cellBiome) {
            return cellBiome;
        }
        BlockPos probe = new BlockPos(colX, maxLevel, colZ);
        boolean sourceCold = !isWarmAt(source, probe, level);
        boolean cellCold = !isWarmAt(cellBiome, probe, level);
        // The cell biome is kept when it matches the source's coldness; a counterpart is looked
        // for only when they differ.
        if (sourceCold == cellCold) {
            return cellBiome;
        }
        // Only the first mismatching cell of the chunk runs the search. Later cells reuse its
        // result, or the lack of one.
        if (findScratch[1] == null) {
            findScratch[1] = cellBiome;
            Holder<Biome> counterpart = pickRiverBiome(level, registry, colX, colZ, maxLevel, falledBackRiverHolder);
            // sourceCold != warm means the candidate is cold exactly when the source is cold. The
            // picked river is tried first, then frozen_river or river.
            if (sourceCold != isWarmAt(counterpart, probe, level)) {
                findScratch[0] = counterpart;
            } else {
                Holder<Biome> fallback = lookupBiome(registry,
                        sourceCold ? FROZEN_RIVER_BIOME : RIVER_BIOME);
                if (fallback != null && sourceCold != isWarmAt(fallback, probe, level)) {
                    findScratch[0] = fallback;
                }
            }
        }
        Holder<Biome> found = findScratch[0];
        // The shared result is checked again against this cell's own source and height, and
        // applied only when its coldness still matches.
        return found != null && sourceCold != isWarmAt(found, probe, level) ? found : cellBiome;
    }

    private static boolean isWarmAt(Holder<Biome> biome, BlockPos pos, WorldGenLevel level) {
        // Biome.warmEnoughToRain takes the block position and sea level, so the same biome can
        // count as warm low down and cold higher up.
        return biome.value().warmEnoughToRain(pos, level.getSeaLevel());
    }

    /**
     * Picks the river biome for a column: first by probing the biome source at the column's climate
     * with valley weirdnesses (any river or shallow ocean), then with relaxed continentalness/erosion
     * pins (rivers only), then from the Still Life table and the tag fallbacks, finally the given river.
     */
    private static Holder<Biome> pickRiverBiome(
            WorldGenLevel level, Registry<Biome> registry, int colX, int colZ, int maxLevel,
            Holder<Biome> falledBackRiverHolder) {
        // The column's own source biome, used after the probes for the table and tag lookups.
        Holder<Biome> key = level.getUncachedNoiseBiome(colX >> 2, maxLevel >> 2, colZ >> 2);
        boolean trace = Boolean.getBoolean("pritavan.caldiag") || PROBE_LOG_ONCE.compareAndSet(true, false);
        try {
            ServerLevel server = level.getLevel();
            BiomeSource biomeSource = server.getChunkSource().getGenerator().getBiomeSource();
            // Climate parameters are sampled at the column, then rewritten per probe.
            Climate.Sampler climateSampler = server.getChunkSource().randomState()
                    .createClimateSampler(SamplerContext.EMPTY_UNCACHED);
            Climate.TargetPoint local =
                    climateSampler.sample(colX >> 2, maxLevel >> 2, colZ >> 2);
            MultiNoiseBiomeSource multi =
                    biomeSource instanceof MultiNoiseBiomeSource m ? m : null;
            if (trace) {
                Constants.LOG.info("[SR-RIVERPICK] at {},{}: asking {} {}", colX, colZ,
                        biomeSource.getClass().getName(), multi != null
                                ? "directly" : "through a substituted climate sampler");
            }
            // Pass 1 keeps the sampled continentalness and erosion and only sweeps weirdness.
            // Either a river or a shallow ocean is accepted.
            for (float w : WEIRDNESS_PROBES) {
                Holder<Biome> hit = sampleBiomeProbe(
                        biomeSource, multi, climateSampler, local, colX, maxLevel, colZ, Float.NaN, Float.NaN, w);
                if (trace) {
                    Constants.LOG.info(
                            "[SR-RIVERPICK] at {},{} weirdness={} -> {} (stream water={})",
                            colX, colZ, w, hit == null ? "null" : hit.unwrapKey()
                                    .map(Object::toString).orElse("?"),
                            hit != null && isWaterBiome(hit));
                }
                if (hit != null && isWaterBiome(hit)) {
                    return hit;
                }
            }
            // Pass 2 tries four pins times nine weirdnesses, 36 probes, and accepts only
            // river-tagged biomes.
            for (float[] pin : RELAXED_CLIMATE_PROBES) {
                for (float w : WEIRDNESS_PROBES) {
                    Holder<Biome> hit = sampleBiomeProbe(
                            biomeSource, multi, climateSampler, local, colX, maxLevel, colZ,
                            pin[0], pin[1], w);
                    if (hit != null && hit.is(BiomeTags.IS_RIVER)) {
                        if (trace) {
                            Constants.LOG.info(
                                    "[SR-RIVERPICK] at {},{} relaxed c={} e={} weirdness={} -> {}",
                                    colX, colZ, pin[0], pin[1], w, hit.unwrapKey()
                                            .map(Object::toString).orElse("?"));
                        }
                        return hit;
                    }
                }
            }
            if (trace) {
                Constants.LOG.info("[SR-RIVERPICK] at {},{}: no river-tagged biome from any "
                                + "valley probe (source={}, asked {}) -> falling through to the tables",
                        colX, colZ,
                        biomeSource.getClass().getName(),
                        multi != null ? "directly" : "through a substituted climate sampler");
            }
        } catch (Throwable t) {
            if (trace) {
                Constants.LOG.info("[SR-RIVERPICK] at {},{}: probe failed ({})",
                        colX, colZ, t.toString());
            }
        }
        // The table is keyed by the source biome's key. Its river is used only if it is
        // registered.
        ResourceKey<Biome> finalKey = key.unwrapKey()
                .map(BIOME_TO_RIVER_MAP::get).orElse(null);
        if (finalKey != null) {
            Holder<Biome> byColor = lookupBiome(registry, finalKey);
            if (byColor != null) {
                return byColor;
            }
        }
        // Fallbacks are checked in list order. The first tag the source carries whose river is
        // registered wins; a tag whose river is missing moves on to the next entry.
        for (Map.Entry<TagKey<Biome>, ResourceKey<Biome>> entry : RIVER_BY_TAG_FALLBACKS) {
            if (!key.is(entry.getKey())) {
                continue;
            }
            Holder<Biome> byTag = lookupBiome(registry, entry.getValue());
            if (byTag != null) {
                return byTag;
            }
        }
        // The river passed in by the caller; rebiomeChunk passes the stock minecraft:river.
        return falledBackRiverHolder;
    }

    /**
     * Samples a multi-noise source directly with an adjusted target point; any other source goes
     * through {@link WorldgenCompat} with a sampler whose pinned parameters are constants.
     */
    private static Holder<Biome> sampleBiomeProbe(
            BiomeSource biomeSource, MultiNoiseBiomeSource multi, Climate.Sampler sampler,
            Climate.TargetPoint target, int probeX, int probeY, int probeZ,
            float continentalness, float erosion, float weirdness) {
        // Temperature and humidity stay as sampled, depth is fixed at 0, and continentalness and
        // erosion are pinned only when not NaN. Climate.quantizeCoord turns each float into the
        // quantized form TargetPoint stores.
        if (multi != null) {
            return multi.getNoiseBiome(new Climate.TargetPoint(
                target.temperature(), target.humidity(),
                Float.isNaN(continentalness) ? target.continentalness()
                        : Climate.quantizeCoord(continentalness),
                Float.isNaN(erosion) ? target.erosion() : Climate.quantizeCoord(erosion),
                Climate.quantizeCoord(0.0F), Climate.quantizeCoord(weirdness)));
        }
        // Other sources are queried through WorldgenCompat with the modified sampler, at the
        // probe's quart coordinates.
        return WorldgenCompat.noiseBiome(biomeSource, probeX >> 2, probeY >> 2, probeZ >> 2,
                withOverrides(sampler, continentalness, erosion, weirdness));
    }

    /** Probe sampler: the climate's own temperature/humidity, with continentalness, erosion,
     *  depth and weirdness pinned (NaN = keep the sampled value). */
    private static Climate.Sampler withOverrides(Climate.Sampler base,
            float continentalness, float erosion, float weirdness) {
        // Each pinned parameter becomes a constant density function, so the biome source reads
        // that value at every position.
        return new Climate.Sampler(
                base.temperature(), base.humidity(),
                Float.isNaN(continentalness) ? base.continentalness() : constantBound(continentalness),
                Float.isNaN(erosion) ? base.erosion() : constantBound(erosion),
                constantBound(0.0F),
                constantBound(weirdness));
    }

    private static DensitySampler.Bound constantBound(float value) {
        return new DensitySampler.Bound(new ConstantFunction.Sampler(value), SamplerContext.EMPTY_UNCACHED);
    }

    private static boolean isWaterBiome(Holder<Biome> biome) {
        // Shallow oceans count as water, deep oceans do not.
        return biome.is(BiomeTags.IS_RIVER)
            || (biome.is(BiomeTags.IS_OCEAN) && !biome.is(BiomeTags.IS_DEEP_OCEAN));
    }

    private static Holder<Biome> lookupBiome(Registry<Biome> registry, ResourceKey<Biome> key) {
        // Null when the key is not registered, so callers can test for null rather than deal with
        // an Optional.
        return registry.get(key).map(ref -> (Holder<Biome>) ref).orElse(null);
    }

    /** Writes the biome of one 4x4x4 cell straight into the chunk section. */
    @SuppressWarnings("unchecked")
    private static boolean setCellBiome(ChunkAccess access, int cellX, int y, int cellZ, Holder<Biome> biome) {
        // Out-of-world heights map to a section index outside the chunk's sections and are
        // skipped, returning false.
        int sectionIndex = access.getSectionIndex(y);
        if (sectionIndex >= 0 && sectionIndex < access.getSections().length) {
            PalettedContainer<Holder<Biome>> biomes =
                    (PalettedContainer<Holder<Biome>>) (Object) access.getSection(sectionIndex).getBiomes();
            try {
                // cellX and cellZ are already quart coordinates from 0 to 3; y >> 2 & 3 is the
                // quart within the 16-tall section, so y = 70 gives 17 & 3 = 1. Returns true even
                // if the cell already had this biome.
                biomes.getAndSet(cellX, y >> 2 & 3, cellZ, biome);
                return true;
            } catch (RuntimeException e) {
                // A rejected write is reported once and treated as unchanged, so chunk generation
                // goes on.
                if (BIOME_WARN_ONCE.compareAndSet(false, true)) {
                    Constants.LOG.warn("Streams Reflowing: this world's chunk format doesn't accept biome relabeling; stream and lake areas keep their original biome names (cosmetic only). ({})",
                            e.toString());
                }
                return false;
            }
        }
        return false;
    }

    private static boolean isEnclosedByAir(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        // Only the six face neighbours are tested. pos is moved along the way and ends on the last
        // neighbour checked.
        return level.getBlockState(pos.set(x, y - 1, z)).isAir()
                && level.getBlockState(pos.set(x, y + 1, z)).isAir()
                && level.getBlockState(pos.set(x - 1, y, z)).isAir()
                && level.getBlockState(pos.set(x + 1, y, z)).isAir()
                && level.getBlockState(pos.set(x, y, z - 1)).isAir()
                && level.getBlockState(pos.set(x, y, z + 1)).isAir();
    }
}
