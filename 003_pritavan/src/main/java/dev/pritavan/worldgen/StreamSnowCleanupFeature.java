/*
 * Runs once per chunk during world generation and edits only chunks that the RiverEngine reports
 * as having a stream corridor or a lake within eight blocks. It may first relabel 4x4x4 biome
 * cells over watered columns with a river or lake biome. That biome comes from probing the
 * multi-noise biome source, then the per-biome table, then the tag table, and finally the
 * "minecraft:river" biome. If block cleanup is enabled and a corridor is near, each column is then
 * scanned downward toward the planned water surface, certain blocks are removed or replaced, and
 * log clusters and unsupported leaves are cleared from channel columns. Every pass reads the same
 * per-chunk ColumnPlan array from ChunkPlanCache and asks engine.planLean for any column it lacks;
 * static AtomicBooleans limit one-time log lines across threads.
 */
package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;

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
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Post-processing feature for chunks near streams and lakes: relabels the biome
 * of stream and lake cells, clears snow left floating over or lying on the
 * stream, and removes dead trunks and orphaned leaves from the channels.
 */
public class StreamSnowCleanupFeature extends Feature<NoneFeatureConfiguration> {
    /** How far above the water surface we scan for floating snow. */
    private static final int SCAN_HEIGHT_ABOVE_WATER = 32;

    /** Depth below the water band that gets the stamped biome. */
    private static final int STAMP_DEPTH_BELOW = 12;

    /** Height above the water band that gets the stamped biome. */
    private static final int STAMP_HEIGHT_ABOVE = 8;

    /** River biomes from other mods, chosen by the common tag of the local biome
     *  (checked in order). */
    private static final List<Map.Entry<TagKey<Biome>, ResourceKey<Biome>>> FALLBACK_BIOME_TABLE =
            List.of(
                    Map.entry(makeBiomeTag("c", "is_swamp"), makeBiomeKey("nomansland", "blackwater_river")),
                    Map.entry(makeBiomeTag("c", "is_jungle"), makeBiomeKey("nomansland", "lush_river")),
                    Map.entry(makeBiomeTag("c", "is_lush"), makeBiomeKey("nomansland", "lush_river")),
                    Map.entry(makeBiomeTag("c", "is_desert"), makeBiomeKey("nomansland", "desert_river")));

    /**
     * Starts true, so the first pickRiverBiome call anywhere wins the compareAndSet(true, false)
     * and logs its probes verbosely. Later calls log only when the pritavan.caldiag system
     * property is set.
     */
    private static final AtomicBoolean firstPickLogged = new AtomicBoolean(true);

    /**
     * Works like firstPickLogged, but gates the summary line logged by rebiomeChunk, so one
     * chunk's choices appear even when diagnostics are off.
     */
    private static final AtomicBoolean firstRebiomeLogged = new AtomicBoolean(true);

    /** Weirdness values probed, in order, when asking the biome source for a river biome. */
    private static final float[] WEIRDNESS_PROBES = {0.0F, -0.05F, 0.05F, -0.12F, 0.12F, -0.2F, 0.2F, -0.3F, 0.3F};

    /** Relaxed probes: {continentalness, erosion} pairs with NaN = keep the local
     *  value, swept across weirdness. */
    private static final float[][] RELAXED_VALLEY_PROBES = {
            {Float.NaN, 0.0F}, {0.3F, Float.NaN}, {0.3F, 0.0F}, {0.3F, -0.45F}};

    // River biome keys by climate zone.
    private static final ResourceKey<Biome> ARCTIC_RIVER = makeBiomeKey("still_life", "arctic_river");
    private static final ResourceKey<Biome> TUNDRA_RIVER = makeBiomeKey("still_life", "tundra_river");
    private static final ResourceKey<Biome> BOREAL_RIVER = makeBiomeKey("still_life", "boreal_river");
    private static final ResourceKey<Biome> TEMPERATE_RIVER = makeBiomeKey("still_life", "temperate_river");
    private static final ResourceKey<Biome> WARM_TEMPERATE_RIVER = makeBiomeKey("still_life", "warm_temperate_river");
    private static final ResourceKey<Biome> STEPPE_RIVER = makeBiomeKey("still_life", "steppe_river");
    private static final ResourceKey<Biome> MEDITERRANEAN_RIVER = makeBiomeKey("still_life", "mediterranean_river");
    private static final ResourceKey<Biome> DESERT_RIVER = makeBiomeKey("still_life", "desert_river");
    private static final ResourceKey<Biome> SAVANNA_RIVER = makeBiomeKey("still_life", "savanna_river");
    private static final ResourceKey<Biome> TROPICAL_RAINFOREST_RIVER = makeBiomeKey("still_life", "tropical_rainforest_river");

    /**
     * Land biomes mapped to the river biome matching their climate zone.
     */
    private static final Map<ResourceKey<Biome>, ResourceKey<Biome>> RIVER_BY_BIOME =
            Map.ofEntries(
                    Map.entry(makeBiomeKey("still_life", "arctic_beach"), ARCTIC_RIVER),
                    Map.entry(makeBiomeKey("still_life", "arctic_desert"), ARCTIC_RIVER),
                    Map.entry(makeBiomeKey("still_life", "arctic_desert_basin"), ARCTIC_RIVER),
                    Map.entry(makeBiomeKey("still_life", "arctic_wetlands"), ARCTIC_RIVER),
                    Map.entry(makeBiomeKey("still_life", "barren_arctic_desert"), ARCTIC_RIVER),
                    Map.entry(makeBiomeKey("still_life", "boreal_alpine_tundra"), BOREAL_RIVER),
                    Map.entry(makeBiomeKey("still_life", "cold_taiga"), BOREAL_RIVER),
                    Map.entry(makeBiomeKey("still_life", "cold_taiga_clearings"), BOREAL_RIVER),
                    Map.entry(makeBiomeKey("still_life", "evergreen_taiga"), BOREAL_RIVER),
                    Map.entry(makeBiomeKey("still_life", "fen"), BOREAL_RIVER),
                    Map.entry(makeBiomeKey("still_life", "taiga_beach"), BOREAL_RIVER),
                    Map.entry(makeBiomeKey("still_life", "taiga_highlands"), BOREAL_RIVER),
                    Map.entry(makeBiomeKey("still_life", "arid_beach"), DESERT_RIVER),
                    Map.entry(makeBiomeKey("still_life", "arid_desert"), DESERT_RIVER),
                    Map.entry(makeBiomeKey("still_life", "arid_highlands"), DESERT_RIVER),
                    Map.entry(makeBiomeKey("still_life", "barren_peaks"), DESERT_RIVER),
                    Map.entry(makeBiomeKey("still_life", "desert_wetlands"), DESERT_RIVER),
                    Map.entry(makeBiomeKey("still_life", "semiarid_desert"), DESERT_RIVER),
                    Map.entry(makeBiomeKey("still_life", "wooded_semiarid_desert"), DESERT_RIVER),
                    Map.entry(makeBiomeKey("still_life", "xeric_shrubland"), DESERT_RIVER),
                    Map.entry(makeBiomeKey("still_life", "barren_mediterranean_highlands"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mediterranean_beach"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mediterranean_forest"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mediterranean_highlands"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mediterranean_marsh"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mediterranean_shrubland"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mediterranean_steppe"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mediterranean_wooded_highlands"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "snowy_barren_peaks"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "wooded_mediterranean_steppe"), MEDITERRANEAN_RIVER),
                    Map.entry(makeBiomeKey("still_life", "dry_tropical_highlands"), SAVANNA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "flooded_savanna"), SAVANNA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "grassland_savanna"), SAVANNA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "humid_savanna"), SAVANNA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "savanna_beach"), SAVANNA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "savanna_highlands"), SAVANNA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "tropical_dry_forest"), SAVANNA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "wooded_savanna"), SAVANNA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "cold_barren_highlands"), STEPPE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "cold_desert"), STEPPE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "cold_semi_desert"), STEPPE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "cold_steppe"), STEPPE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "dry_cold_steppe"), STEPPE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "flooded_grasslands"), STEPPE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "shrub_steppe"), STEPPE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "alpine_heathlands"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "alpine_plains"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "alpine_tundra"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "birch_forest"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "larch_woodlands"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mire"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mixed_forest_steppe"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "old_growth_temperate_forest"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "pine_woods"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "snowy_peaks"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "temperate_beach"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "temperate_forest"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "temperate_marsh"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "temperate_mixed_forest"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "temperate_swamp"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "wooded_highlands"), TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mangrove_marsh"), TROPICAL_RAINFOREST_RIVER),
                    Map.entry(makeBiomeKey("still_life", "monsoon_forest"), TROPICAL_RAINFOREST_RIVER),
                    Map.entry(makeBiomeKey("still_life", "old_growth_tropical_rainforest"), TROPICAL_RAINFOREST_RIVER),
                    Map.entry(makeBiomeKey("still_life", "tropical_beach"), TROPICAL_RAINFOREST_RIVER),
                    Map.entry(makeBiomeKey("still_life", "tropical_highlands"), TROPICAL_RAINFOREST_RIVER),
                    Map.entry(makeBiomeKey("still_life", "tropical_rainforest"), TROPICAL_RAINFOREST_RIVER),
                    Map.entry(makeBiomeKey("still_life", "tropical_wetlands"), TROPICAL_RAINFOREST_RIVER),
                    Map.entry(makeBiomeKey("still_life", "barren_tundra"), TUNDRA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "bog"), TUNDRA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "cold_tundra_beach"), TUNDRA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "lush_tundra"), TUNDRA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "snowy_boreal_alpine_tundra"), TUNDRA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "snowy_tundra"), TUNDRA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "tundra_beach"), TUNDRA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "wooded_tundra"), TUNDRA_RIVER),
                    Map.entry(makeBiomeKey("still_life", "mediterranean_swamp"), WARM_TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "warm_temperate_clearings"), WARM_TEMPERATE_RIVER),
                    Map.entry(makeBiomeKey("still_life", "warm_temperate_woodlands"), WARM_TEMPERATE_RIVER));

    /**
     * Distance passed to corridorNearChunk and lakeNearChunk. A chunk with neither within this
     * many blocks returns false before any pass runs.
     */
    private static final int FLOODPLAIN_SEARCH_BLOCKS = 8;
    /**
     * Greatest number of face steps through connected leaves at which a leaf still counts as held
     * by a log. Logs enter the walk at distance 0, so leaves at distances 1 to 6 are kept and a
     * leaf first reachable at step 7 is cleared.
     */
    private static final int LEAF_DISTANCE = 6;
    /**
     * floodTrunk gives up once it has collected more than this many logs. A cluster of 49 or more
     * is therefore left standing and its leaves are not cleared.
     */
    private static final int TRUNK_MAX_BLOCKS = 48;
    /**
     * Horizontal limit, on x and z separately, of the trunk flood fill around its root. This gives
     * a 13x13 footprint.
     */
    private static final int TRUNK_REACH = 6;
    /**
     * Upper vertical limit of the trunk flood fill above the root. The fill also reaches two
     * blocks below the root.
     */
    private static final int TRUNK_MAX_HEIGHT = 30;
    /**
     * Number of rows above the water surface scanned for a leaf block when a channel column has no
     * log near the water.
     */
    private static final int RIVER_SEARCH_UP = 12;

    private static final int BIOME_CELLS = 4;

    /** Half-size of the box in which orphaned leaves are cleared. */
    private static final int LEAF_CLEAR_BOX = 10;
    /** Extra margin scanned for supporting logs around that box. */
    private static final int LEAF_SEARCH_BEYOND = 6;

    /** 8-direction unit offsets used to probe for a neighboring lake's level. */
    private static final int[] RING_X = {1, -1, 0, 0, 1, 1, -1, -1};
    /**
     * Paired with RING_X by index. The first four entries are the axis directions and the last
     * four are the diagonals. findWaterLevel multiplies both by its reach, so diagonal probes sit
     * reach blocks away on both axes.
     */
    private static final int[] RING_Z = {0, 0, 1, -1, 1, -1, 1, -1};

    /**
     * Key of the mod's own biome, pritavan:stream. rebiomeChunk stamps it in mode 2 when the
     * registry holds it, and tintMap counts it as stamped.
     */
    public static final ResourceKey<Biome> STREAM_BIOME = ResourceKey.m_135785_(Registries.f_256952_,
            new ResourceLocation("pritavan", "stream"));

    /**
     * Starts false and is set on the first failed biome write, so the warning in setColumnBiome is
     * logged once per run no matter how many cells fail.
     */
    private static final AtomicBoolean warnedBiomeWriteFailure = new AtomicBoolean();

    /**
     * The codec is handed straight to the Feature superclass; this feature keeps no per-instance
     * state.
     */
    public StreamSnowCleanupFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Builds a tag key in the biome registry from a namespace and path. It is used only to fill
     * FALLBACK_BIOME_TABLE.
     */
    private static TagKey<Biome> makeBiomeTag(String namespace, String path) {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(namespace, path));
    }

    /**
     * Builds a plain registry key in the biome registry. Whether the biome exists is checked
     * later, through lookupBiome.
     */
    private static ResourceKey<Biome> makeBiomeKey(String namespace, String path) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(namespace, path));
    }

    /**
     * Feature entry point. It returns true when any biome cell was rewritten or any block was
     * changed, and false when the chunk is skipped or left untouched.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With river generation turned off on the platform, nothing in the chunk is read or
        // written.
        if (!Services.PLATFORM.generateRivers()) {
            return false;
        }

        // StreamsWorldgen.engine supplies the shared RiverEngine for this level. Every plan, lake
        // and corridor query below goes through it.
        WorldGenLevel level = context.m_159774_();
        RiverEngine engine = StreamsWorldgen.engine(level);
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        // startX and startZ serve as the chunk's corner block. Every loop below adds offsets 0 to
        // 15 to them, and the diagnostic shifts them right by 4 to get chunk coordinates.
        int startX = chunk.m_45604_();
        int startZ = chunk.m_45605_();

        // Cached per-column plans for this chunk; the array or single entries may
        // be null, in which case the column falls back to a lean query.
        var plans = ChunkPlanCache.take(engine, startX, startZ);

        // Snapshot of the global lean-query counter. The difference taken in the diagnostic at the
        // end shows how many columns had to be planned without the cache.
        int leanBefore = RiverEngine.LEAN_CALLS.get();
        // planNull counts the null entries of a cached array. It is used only in the diagnostic
        // line.
        int planNull = 0;
        if (plans != null) {
            for (var p : plans) if (p == null) planNull++;
        }

        // nearCorridor also decides later whether the block cleanup runs. A chunk near only a lake
        // gets the biome pass and nothing else.
        boolean nearCorridor = engine.corridorNearChunk(startX, startZ, FLOODPLAIN_SEARCH_BLOCKS);
        // The lake query runs only when no corridor is near, because either one is enough to
        // continue.
        boolean needsSweep = nearCorridor || engine.lakeNearChunk(startX, startZ, FLOODPLAIN_SEARCH_BLOCKS);
        if (!needsSweep) {
            return false;
        }

        boolean changed = false;
        // Both modes come from the platform. 0 turns that kind of relabeling off. Mode 2 uses
        // STREAM_BIOME when it is registered, and any other non-zero mode uses the sampled river
        // biome, as chooseBiome shows.
        int rivers = Services.PLATFORM.rebiomeStreamsMode();
        int lakes = Services.PLATFORM.rebiomeLakesMode();
        if (rivers != 0 || lakes != 0) {
            changed |= rebiomeChunk(level, engine, plans, startX, startZ, rivers, lakes);
        }

        // Block cleanup needs both the platform switch and a nearby corridor. Otherwise the result
        // of the biome pass is returned as is.
        if (!Services.PLATFORM.clearFloatingSnow() || !nearCorridor) {
            return changed;
        }

        // Two cursors are needed because the scanned position in pos is written after neighbour
        // reads. Those reads go through aboveCursor so that pos still holds the target.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos aboveCursor = new BlockPos.MutableBlockPos();
        boolean removedSnow = false;

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = startX + x;
                int worldZ = startZ + z;

                // Cached plans are laid out with x as the major index, so column (x, z) is at x *
                // 16 + z. For example, (3, 5) is at 53.
                ColumnPlan plan = plans != null ? plans[x * 16 + z] : null;
                // A missing array and a null slot both fall back to a lean plan for this column.
                if (plan == null) plan = engine.planLean(worldX, worldZ);
                // Columns without a plan get no cleanup at all.
                if (plan == ColumnPlan.NONE) continue;
                // This pass keys on inCorridor. placeChannelWater and rebiomeChunk use inChannel
                // instead.
                boolean inChannel = plan.inCorridor();
                int waterSurface = plan.waterSurfaceY();
                // The scan starts one below the higher of the two surface heightmaps, but never
                // lower than 32 above the planned water. For example, with water at 62 and
                // heightmaps at 70 and 68, the start is max(69, 94) = 94.
                int surface = Math.max(level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, worldX, worldZ) - 1,
                        level.m_6924_(Heightmap.Types.WORLD_SURFACE, worldX, worldZ) - 1);
                surface = Math.max(surface, waterSurface + SCAN_HEIGHT_ABOVE_WATER);

                // Scans downward to two below the planned water surface. For example, with water
                // at 62 and a start at 94, rows 94 to 60 are read.
                for (int y = surface; y >= waterSurface - 2; y--) {
                    pos.m_122178_(worldX, y, worldZ);
                    BlockState state = level.m_8055_(pos);
                    // Blocks for which m_60795_ is true are skipped, and so are the neighbour
                    // checks below.
                    if (state.m_60795_()) continue;

                    // One of three block kinds is handled here. The block is removed only if one
                    // of the two conditions below holds.
                    if (state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50127_)
                            || state.m_60713_(Blocks.f_152499_)) {
                        // Snow hanging over air, or lying on ice inside the corridor, is
                        // cleared together with any snow stacked on top of it.
                        BlockState below = level.m_8055_(aboveCursor.m_122178_(worldX, y - 1, worldZ));
                        // The four kinds tested here matter only for f_50125_ in a corridor
                        // column. f_50127_ and f_152499_ need a block below that passes m_60795_.
                        boolean belowIsRiverBlock = below.m_60713_(Blocks.f_50126_) || below.m_60713_(Blocks.f_50354_)
                                || below.m_60713_(Blocks.f_50568_) || below.m_60713_(Blocks.f_50449_);
                        // Example: an f_50125_ block in a corridor column resting on f_50126_ is
                        // removed. The same block outside a corridor stays unless the block below
                        // passes m_60795_.
                        if (below.m_60795_() || (belowIsRiverBlock && inChannel && state.m_60713_(Blocks.f_50125_))) {
                            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                            removedSnow = true;
                            // Blocks above y were visited earlier in this downward scan and kept,
                            // because they rested on this block. This upward walk removes the
                            // unbroken run of the three kinds stacked on it, up to the scan start,
                            // and stops at the first other block.
                            for (int ny = y + 1; ny <= surface; ny++) {
                                BlockState above = level.m_8055_(aboveCursor.m_122178_(worldX, ny, worldZ));
                                if (above.m_60713_(Blocks.f_50125_) || above.m_60713_(Blocks.f_50127_)
                                        || above.m_60713_(Blocks.f_152499_)) {
                                    level.m_7731_(aboveCursor, Blocks.f_50016_.m_49966_(), 2);
                                } else {
                                    break;
                                }
                            }
                        }
                    } else if (state.m_60713_(Blocks.f_50440_)) {
                        // f_50440_ is replaced by f_50493_ only when the block above satisfies
                        // m_60838_ at that position. aboveCursor still points there when the test
                        // runs.
                        BlockState above = level.m_8055_(aboveCursor.m_122178_(worldX, y + 1, worldZ));
                        if (above.m_60838_(level, aboveCursor)) {
                            level.m_7731_(pos, Blocks.f_50493_.m_49966_(), 2);
                            removedSnow = true;
                        }
                    } else if (state.m_60819_().m_76178_() && isEnclosedByAir(level, aboveCursor, worldX, y, worldZ)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                        removedSnow = true;
                    }
                }
            }
        }

        // Then clear dead trunks and orphaned leaves left in the channels.
        removedSnow |= placeChannelWater(level, engine, plans, startX, startZ);
        // Boolean.getBoolean reads a JVM system property, so this diagnostic costs nothing unless
        // it is started with -Dpritavan.caldiag=true.
        if (Boolean.getBoolean("pritavan.caldiag")) {
            int leanCalls = RiverEngine.LEAN_CALLS.get() - leanBefore;
            // A chunk is logged only when at least one column needed a lean query, which is when
            // the cache did not cover it.
            if (leanCalls > 0) {
                Constants.LOG.info("[SR-SNOWPASS] chunk ({},{}): cachedArray={} nullCols={} leanQueries={}",
                        startX >> 4, startZ >> 4, plans != null, planNull, leanCalls);
            }
        }
        // A biome change alone or a block change alone is enough to report the chunk as modified.
        return changed || removedSnow;
    }

    /** Removes log stumps standing in the water of a channel (below the surface
     *  they become water, above it air) and clears the leaves no longer held by
     *  any log; also clears a few leaf clusters hanging over channel water. */
    private boolean placeChannelWater(WorldGenLevel level, RiverEngine engine, ColumnPlan[] planCache,
                                      int startX, int startZ) {
        // Despite its name, the method removes blocks rather than placing water in general. Water
        // appears only where a removed log sat at or below the water surface.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        int leafClusters = 0;
        // The bounds span the 3x3 chunks around this one, from startX - 16 to startX + 31. Leaf
        // clearing never reaches past them, however wide its box.
        int minX = startX - 16;
        int maxX = startX + 31;
        int minZ = startZ - 16;
        int maxZ = startZ + 31;
        // Visits 32x32 columns, eight beyond each edge of the chunk, so trees rooted just outside
        // the chunk can be cleared too.
        for (int dx = -8; dx < 24; dx++) {
            for (int dz = -8; dz < 24; dz++) {
                int worldX = startX + dx;
                int worldZ = startZ + dz;
                // A column counts as watered only when the MOTION_BLOCKING heightmap is above the
                // OCEAN_FLOOR heightmap. Every other column is skipped before any plan query.
                if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ) - 1
                        <= level.m_6924_(Heightmap.Types.OCEAN_FLOOR, worldX, worldZ) - 1) {
                    continue;
                }
                // The cached array covers only this chunk's own 16x16 columns. Columns in the
                // eight-block margin always use a lean plan.
                ColumnPlan plan = planCache != null && dx >= 0 && dx < 16 && dz >= 0 && dz < 16
                        ? planCache[dx * 16 + dz] : engine.planLean(worldX, worldZ);
                // A null slot inside a cached array is also replaced by a lean plan.
                if (plan == null) plan = engine.planLean(worldX, worldZ);
                // Only columns whose plan reports inChannel are cleared. Corridor-only columns are
                // left alone here.
                if (plan == ColumnPlan.NONE || !plan.inChannel()) continue;
                int waterSurface = plan.waterSurfaceY();
                // The column is skipped when the blocks at the water surface and one below both
                // have fluid states reporting m_76178_.
                if (level.m_8055_(cursor.m_122178_(worldX, waterSurface, worldZ)).m_60819_().m_76178_()
                        && level.m_8055_(cursor.m_122178_(worldX, waterSurface - 1, worldZ)).m_60819_().m_76178_()) {
                    continue;
                }
                // Integer.MIN_VALUE marks that no log was found. The scan runs from six below to
                // two above the water surface and keeps the lowest hit. For example, with water at
                // 62 it reads rows 56 to 64.
                int rootY = Integer.MIN_VALUE;
                for (int scanY = waterSurface - 6; scanY <= waterSurface + 2; scanY++) {
                    if (level.m_8055_(cursor.m_122178_(worldX, scanY, worldZ)).m_204336_(BlockTags.f_13106_)) {
                        rootY = scanY;
                        break;
                    }
                }
                if (rootY != Integer.MIN_VALUE) {
                    // A null result means the cluster was too big. It is then left whole and no
                    // leaves are cleared for it.
                    List<BlockPos> trunk = floodTrunk(level, worldX, rootY, worldZ);
                    if (trunk != null) {
                        for (BlockPos block : trunk) {
                            // Each collected log at or below the water surface becomes f_49990_,
                            // and each one above it becomes f_50016_. The channel stays filled
                            // while the part above the water is emptied.
                            level.m_7731_(block, block.m_123342_() <= waterSurface ? Blocks.f_49990_.m_49966_()
                                    : Blocks.f_50016_.m_49966_(), 2);
                        }
                        // The leaf search is centred four above the root, where the crown of a
                        // short trunk would be.
                        clearOrphanLeaves(level, worldX, rootY + 4, worldZ, minX, maxX, minZ, maxZ);
                        changed = true;
                    }
                } else if (leafClusters < 4) {
                    // The first f_13035_ block found from one to twelve rows above the water
                    // becomes the centre of the clearing.
                    for (int scanY = waterSurface + 1; scanY <= waterSurface + RIVER_SEARCH_UP; scanY++) {
                        if (level.m_8055_(cursor.m_122178_(worldX, scanY, worldZ)).m_204336_(BlockTags.f_13035_)) {
                            if (clearOrphanLeaves(level, worldX, scanY, worldZ, minX, maxX, minZ, maxZ)) {
                                changed = true;
                            }
                            leafClusters++;
                            break;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /** Collects the connected logs from the root; null if the trunk is too big. */
    private static List<BlockPos> floodTrunk(WorldGenLevel level, int rootX, int rootY, int rootZ) {
        // Breadth-first fill from the root over all 26 neighbours, so logs touching only at an
        // edge or corner join the cluster.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        List<BlockPos> trunk = new ArrayList<>();
        BlockPos root = new BlockPos(rootX, rootY, rootZ);
        queue.add(root);
        // Positions are marked when queued, not when read, so each position is fetched at most
        // once, whether or not it holds a log.
        visited.add(root);
        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            // Positions that are not f_13106_ are dropped without being expanded. The fill spreads
            // only through connected f_13106_ blocks.
            if (!level.m_8055_(current).m_204336_(BlockTags.f_13106_)) {
                continue;
            }
            trunk.add(current);
            // The partial list is thrown away as soon as the 49th log is added, so a caller never
            // gets a cut-off trunk.
            if (trunk.size() > TRUNK_MAX_BLOCKS) {
                return null;
            }
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dy == 0 && dx == 0 && dz == 0) continue;
                        BlockPos next = current.m_7918_(dx, dy, dz);
                        // Keeps the fill within a box around the root. For a root at (100, 60,
                        // 200), that is x 94 to 106, z 194 to 206 and y 58 to 90.
                        if (Math.abs(next.m_123341_() - rootX) <= TRUNK_REACH
                                && Math.abs(next.m_123343_() - rootZ) <= TRUNK_REACH
                                && next.m_123342_() >= rootY - 2 && next.m_123342_() <= rootY + TRUNK_MAX_HEIGHT
                                && visited.add(next)) {
                            queue.add(next);
                        }
                    }
                }
            }
        }
        // Logs come back in breadth-first order from the root. Callers only iterate over them.
        return trunk;
    }

    /** Clears non-persistent leaves around a point that are more than
     *  {@link #LEAF_DISTANCE} steps from any log, staying within the given bounds. */
    private static boolean clearOrphanLeaves(WorldGenLevel level, int x, int y, int z,
                                             int minX, int maxX, int minZ, int maxZ) {
        // The clearing box reaches ten blocks in each direction, 21 blocks per side, around the
        // given point.
        int boxMinX = x - LEAF_CLEAR_BOX;
        int boxMaxX = x + LEAF_CLEAR_BOX;
        int boxMinZ = z - LEAF_CLEAR_BOX;
        int boxMaxZ = z + LEAF_CLEAR_BOX;
        int boxMinY = y - LEAF_CLEAR_BOX;
        int boxMaxY = y + LEAF_CLEAR_BOX;
        // The scan box adds six more blocks on x and z, so logs just outside the clearing box can
        // still hold its leaves. It is clamped to the caller's bounds, while y is not clamped.
        int scanMinX = Math.max(boxMinX - LEAF_SEARCH_BEYOND, minX);
        int scanMaxX = Math.min(boxMaxX + LEAF_SEARCH_BEYOND, maxX);
        int scanMinZ = Math.max(boxMinZ - LEAF_SEARCH_BEYOND, minZ);
        int scanMaxZ = Math.min(boxMaxZ + LEAF_SEARCH_BEYOND, maxZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Leaves are stored as packed positions from BlockPos.m_121882_. Logs are queued as pairs
        // of a packed position and distance 0.
        Set<Long> leaves = new HashSet<>();
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        Set<Long> reached = new HashSet<>();
        // One pass over the scan box sorts every block into the leaf set, the log seeds, or
        // neither.
        for (int scanY = boxMinY - LEAF_SEARCH_BEYOND; scanY <= boxMaxY + LEAF_SEARCH_BEYOND; scanY++) {
            for (int scanX = scanMinX; scanX <= scanMaxX; scanX++) {
                for (int scanZ = scanMinZ; scanZ <= scanMaxZ; scanZ++) {
                    BlockState state = level.m_8055_(cursor.m_122178_(scanX, scanY, scanZ));
                    if (state.m_204336_(BlockTags.f_13035_)) {
                        leaves.add(BlockPos.m_121882_(scanX, scanY, scanZ));
                    } else if (state.m_204336_(BlockTags.f_13106_)) {
                        queue.add(new long[] {BlockPos.m_121882_(scanX, scanY, scanZ), 0L});
                    }
                }
            }
        }
        // With no leaves in range there is nothing to clear, and the walk is skipped.
        if (leaves.isEmpty()) {
            return false;
        }
        // Walk from every log through connected leaves up to the leaf distance.
        while (!queue.isEmpty()) {
            long[] entry = queue.poll();
            // Entries already at LEAF_DISTANCE are not expanded, so no leaf beyond six steps from
            // a log is ever marked reached.
            if (entry[1] >= LEAF_DISTANCE) {
                continue;
            }
            int ex = BlockPos.m_121983_(entry[0]);
            int ey = BlockPos.m_122008_(entry[0]);
            int ez = BlockPos.m_122015_(entry[0]);
            // Directions 0 and 1 step along x, 2 and 3 along y, and 4 and 5 along z, each by +1
            // then -1.
            for (int direction = 0; direction < 6; direction++) {
                long neighbor = BlockPos.m_121882_(ex + (direction == 0 ? 1 : direction == 1 ? -1 : 0),
                        ey + (direction == 2 ? 1 : direction == 3 ? -1 : 0),
                        ez + (direction == 4 ? 1 : direction == 5 ? -1 : 0));
                // Only blocks in the leaf set are entered, so the walk never passes through other
                // blocks, even ones that were never scanned.
                if (leaves.contains(neighbor) && reached.add(neighbor)) {
                    queue.add(new long[] {neighbor, entry[1] + 1L});
                }
            }
        }
        boolean changed = false;
        // Every leaf the walk did not reach is a candidate for removal.
        for (Long packed : leaves) {
            long packedPos = packed;
            if (reached.contains(packedPos)) {
                continue;
            }
            int lx = BlockPos.m_121983_(packedPos);
            int ly = BlockPos.m_122008_(packedPos);
            int lz = BlockPos.m_122015_(packedPos);
            // A leaf is removed only inside the clearing box and at least six blocks in from the
            // scan edge on x and z. The six-block margin keeps it from being removed just because
            // its log lay outside a clamped scan. For example, a point at x = 100 with minX = 95
            // gives scanMinX = 95, so only leaves with lx of 101 or more qualify.
            if (lx >= boxMinX && lx <= boxMaxX && ly >= boxMinY && ly <= boxMaxY && lz >= boxMinZ
                    && lz <= boxMaxZ && lx >= scanMinX + LEAF_SEARCH_BEYOND && lx <= scanMaxX - LEAF_SEARCH_BEYOND
                    && lz >= scanMinZ + LEAF_SEARCH_BEYOND && lz <= scanMaxZ - LEAF_SEARCH_BEYOND
                    && lx >= minX && lx <= maxX && lz >= minZ && lz <= maxZ) {
                cursor.m_122178_(lx, ly, lz);
                BlockState state = level.m_8055_(cursor);
                // Leaves whose f_54419_ property exists and is true are kept even when no log
                // reaches them.
                if (state.m_61138_(LeavesBlock.f_54419_) && state.m_61143_(LeavesBlock.f_54419_)) {
                    continue;
                }
                level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns true when at least one biome cell write succeeded. A missing registry or a missing
     * "minecraft:river" biome returns false before anything is written.
     */
    private static boolean rebiomeChunk(WorldGenLevel level, RiverEngine engine,
                                        ColumnPlan[] planCache, int startX, int startZ,
                                        int riverMode, int lakeMode) {
        boolean rivers = riverMode != 0, lakes = lakeMode != 0;
        Registry<Biome> biomes = level.m_9598_().m_6632_(Registries.f_256952_).orElse(null);
        if (biomes == null) return false;
        // "minecraft:river" is both the last fallback of pickRiverBiome and the source passed to
        // StreamBiomeBridge.set, so without it the method writes nothing.
        Holder<Biome> vanillaRiver = biomes.m_203636_(ResourceKey.m_135785_(Registries.f_256952_,
                new ResourceLocation("minecraft", "river"))).orElse(null);
        if (vanillaRiver == null) return false;

        // The river biome is picked once per chunk at its centre column. The height used is the
        // larger of m_5736_ and the top of MOTION_BLOCKING minus one.
        Holder<Biome> sampledHolder = pickRiverBiome(level, biomes, startX + 8, startZ + 8,
                Math.max(level.m_5736_(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        startX + 8, startZ + 8) - 1), vanillaRiver);
        // This is null when the registry has no pritavan:stream entry. Mode 2 then falls back to
        // the sampled biome.
        Holder<Biome> ours = lookupBiome(biomes, STREAM_BIOME);
        Holder<Biome> riverHolder = chooseBiome(riverMode, ours, sampledHolder);
        Holder<Biome> lakeHolder = chooseBiome(lakeMode, ours, sampledHolder);
        // Logs for every chunk when diagnostics are on, otherwise only for the first chunk to
        // reach this point.
        if (Boolean.getBoolean("pritavan.caldiag")
                || firstRebiomeLogged.compareAndSet(true, false)) {
            Constants.LOG.info("[SR-REBIOME] chunk {},{} streamMode={} lakeMode={} | picked river={} | ours={} | streamStamp={} lakeStamp={}",
                    startX, startZ, riverMode, lakeMode,
                    sampledHolder.m_203543_().map(Object::toString).orElse("?"),
                    ours == null ? "MISSING" : ours.m_203543_().map(Object::toString).orElse("?"),
                    riverHolder.m_203543_().map(Object::toString).orElse("?"),
                    lakeHolder.m_203543_().map(Object::toString).orElse("?"));
        }
        // Only done when the stream biome is registered. Its value is passed along with the
        // m_47518_ of the vanilla river biome's value.
        if (ours != null) {
            StreamBiomeBridge.set(ours.m_203334_(), vanillaRiver.m_203334_().m_47518_());
        }
        // Both stamps are recorded on every call, even when the river and lake stamps are the same
        // holder.
        StreamBiomeBridge.noteStamp(riverHolder.m_203334_());
        StreamBiomeBridge.noteStamp(lakeHolder.m_203334_());

        // The chunk is fetched by chunk coordinates, startX >> 4 and startZ >> 4, because biome
        // writes go straight into its sections.
        ChunkAccess chunk = level.m_6325_(startX >> 4, startZ >> 4);
        boolean changed = false;
        // The three arrays describe the 16 cells of 4x4 columns, indexed qx * 4 + qz. quads holds
        // the stamp, surfL the low end of the band and bedL the high end, and a cell with no stamp
        // stays null.
        @SuppressWarnings("unchecked")
        Holder<Biome>[] quads = new Holder[16];
        int[] surfL = new int[16];
        int[] bedL = new int[16];
        for (int qx = 0; qx < 4; qx++) {
            for (int qz = 0; qz < 4; qz++) {
                // Sentinel extremes mean no stream or lake column has been seen in this cell yet.
                int minWater = Integer.MAX_VALUE, maxWater = Integer.MIN_VALUE;
                int minLake = Integer.MAX_VALUE, maxLake = Integer.MIN_VALUE;
                boolean wet = false;
                for (int ix = 0; ix < 4; ix++) {
                    for (int iz = 0; iz < 4; iz++) {
                        int sx = qx * 4 + ix;
                        int sz = qz * 4 + iz;
                        int worldX = startX + sx;
                        int worldZ = startZ + sz;
                        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ) - 1;
                        // Only columns with water above their floor count.
                        if (surface <= level.m_6924_(Heightmap.Types.OCEAN_FLOOR, worldX, worldZ) - 1) continue;
                        wet = true;

                        // A lake at this surface takes precedence over a stream channel.
                        Lake lake = lakes ? engine.lakeAt(worldX, worldZ) : null;
                        // A column within two blocks of its lake's level counts as lake and is not
                        // considered for the stream band.
                        if (lake != null && Math.abs(surface - lake.level()) <= 2) {
                            minLake = Math.min(minLake, surface); maxLake = Math.max(maxLake, surface);
                            continue;
                        }
                        if (rivers) {
                            ColumnPlan plan = planCache != null ? planCache[sx * 16 + sz] : null;
                            if (plan == null) plan = engine.planLean(worldX, worldZ);
                            // A stream column needs a plan that is either inChannel or within two
                            // blocks of the planned water surface. For example, a surface of 63
                            // against a plan at 62 qualifies.
                            if (plan != ColumnPlan.NONE && (plan.inChannel() || Math.abs(surface - plan.waterSurfaceY()) <= 2)) {
                                minWater = Math.min(minWater, surface); maxWater = Math.max(maxWater, surface);
                            }
                        }
                    }
                }
                // A cell with no watered column can still be marked from plans alone. The first
                // inChannel plan found sets a one-height band and ends the loop, and the first
                // lake found sets the lake band.
                if (!wet) {
                    for (int ix = 0; ix < 4 && minWater == Integer.MAX_VALUE; ix++) for (int iz = 0; iz < 4 && minWater == Integer.MAX_VALUE; iz++) {
                        int sx = qx * 4 + ix, sz = qz * 4 + iz;
                        if (rivers) {
                            ColumnPlan plan = planCache != null ? planCache[sx * 16 + sz] : null;
                            if (plan == null) plan = engine.planLean(startX + sx, startZ + sz);
                            if (plan != ColumnPlan.NONE && plan.inChannel()) { minWater = plan.waterSurfaceY(); maxWater = minWater; }
                        }
                        if (lakes && minLake == Integer.MAX_VALUE) { Lake lake = engine.lakeAt(startX + ix + qx * 4, startZ + iz + qz * 4); if (lake != null) { minLake = lake.level(); maxLake = minLake; } }
                    }
                }
                // Stream bands take priority over lake bands. A watered cell that got neither may
                // still be given the lake stamp at the level findWaterLevel returns, but only when
                // lakes are enabled.
                Holder<Biome> stamp = riverHolder; int lo, hi; if (minWater != Integer.MAX_VALUE) { lo = minWater; hi = maxWater; } else if (minLake != Integer.MAX_VALUE) { lo = minLake; hi = maxLake; stamp = lakeHolder; } else { lo = hi = Integer.MIN_VALUE; } if (lo == Integer.MIN_VALUE && wet && lakes) { lo = findWaterLevel(level, engine, startX + qx * 4, startZ + qz * 4); hi = lo; stamp = lakeHolder; }
                // Only cells with a band are recorded. The rest stay null so the second pass can
                // fill them from neighbours.
                if (lo != Integer.MIN_VALUE) {
                    quads[qx * 4 + qz] = stamp;
                    surfL[qx * 4 + qz] = lo;
                    bedL[qx * 4 + qz] = hi;
                }
            }
        }
        // Second pass: a cell without water of its own takes the stamp and the
        // combined band of its marked neighbours, widening the stamped area by a cell.
        for (int qx = 0; qx < 4; qx++) for (int qz = 0; qz < 4; qz++) {
            // A marked cell keeps its own stamp and band, and neighbours are read only for
            // unmarked cells.
            Holder<Biome> stamp = quads[qx * 4 + qz]; int lo, hi;
            if (stamp != null) { lo = surfL[qx * 4 + qz]; hi = bedL[qx * 4 + qz]; }
            else { lo = Integer.MAX_VALUE; hi = Integer.MIN_VALUE;
                // Neighbours come from the 3x3 block of cells clamped to the chunk. The last
                // marked one in loop order supplies the stamp, and the bands combine. For example,
                // neighbours at 60 to 62 and 58 to 61 give 58 to 62.
                for (int nx = Math.max(0, qx - 1); nx <= Math.min(3, qx + 1); nx++) for (int nz = Math.max(0, qz - 1); nz <= Math.min(3, qz + 1); nz++) { Holder<Biome> n = quads[nx * 4 + nz];
                    if (n != null) { stamp = n; lo = Math.min(lo, surfL[nx * 4 + nz]); hi = Math.max(hi, bedL[nx * 4 + nz]); } }
                // A cell with no marked neighbour is left with its generated biome.
                if (stamp == null) continue;
            }
            // The start is rounded down to a multiple of 4 with & ~3, which also rounds negative
            // heights downward. For a band of 62 to 63, y runs 48, 52, 56, 60, 64 and 68, which is
            // six cell writes.
            for (int y = (lo - STAMP_DEPTH_BELOW) & ~3; y <= hi + STAMP_HEIGHT_ABOVE; y += 4) {
                // The stamp goes into every vertical biome cell of the band. changed becomes true
                // if any single write succeeds.
                if (setColumnBiome(chunk, qx, y, qz, stamp)) changed = true;
            }
        }
        return changed;
    }

    /** Diagnostic: logs a 12x12 grid of 4-block cells over the 3x3 chunks around
     *  the given block, marking which watered cells carry a stream biome. */
    public static void tintMap(ServerLevel level, int blockX, int blockZ) {
        // A null engine means there are no rivers to map, so only a single line is logged.
        RiverEngine engine = StreamsWorldgen.engine(level);
        if (engine == null) {
            Constants.LOG.info("[SR-TINTMAP] no engine (rivers off?)");
            return;
        }
        Registry<Biome> registry = level.m_9598_().m_6632_(Registries.f_256952_).orElse(null);
        // Subtraction binds tighter than the shift, so the origin is one chunk west and one chunk
        // north of the block's chunk. For example, blockX = 40 gives (2 - 1) << 4 = 16, and the
        // grid covers x 16 to 63, which is 48 blocks or 12 cells.
        int originX = (blockX >> 4) - 1 << 4;
        int originZ = (blockZ >> 4) - 1 << 4;
        int planNone = 0;
        int corridorDeltaFail = 0;
        int verticalMiss = 0;
        int stampedOk = 0;
        int correctlySkipped = 0;
        int shouldStampButLand = 0;
        StringBuilder samples = new StringBuilder();
        // Each row string holds one character per 4-block cell, and rows run from north to south.
        StringBuilder[] rows = new StringBuilder[12];
        for (int row = 0; row < 12; row++) {
            rows[row] = new StringBuilder();
        }
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 12; col++) {
                char cell = '.';
                // A cell takes the verdict of its first watered column. Unwatered columns never
                // change '.', so a cell with no water stays '.'.
                for (int dx = 0; dx < 4 && cell == '.'; dx++) {
                    for (int dz = 0; dz < 4 && cell == '.'; dz++) {
                        int worldX = originX + col * 4 + dx;
                        int worldZ = originZ + row * 4 + dz;
                        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ) - 1;
                        if (surface <= level.m_6924_(Heightmap.Types.OCEAN_FLOOR, worldX, worldZ) - 1) {
                            continue;
                        }
                        BlockPos pos = new BlockPos(worldX, surface, worldZ);
                        Holder<Biome> biome = level.m_204166_(pos);
                        // A column counts as stamped when its surface biome is STREAM_BIOME or
                        // passes the same river test pickRiverBiome uses.
                        boolean stamped = biome.m_203565_(STREAM_BIOME) || countsAsRiverWater(biome);
                        Lake lake = engine.lakeAt(worldX, worldZ);
                        boolean onLake = lake != null && Math.abs(surface - lake.level()) <= 2;
                        ColumnPlan plan = engine.planLean(worldX, worldZ);
                        boolean inChannel = plan != ColumnPlan.NONE && plan.inChannel();
                        int delta = plan != ColumnPlan.NONE ? Math.abs(surface - plan.waterSurfaceY()) : -1;
                        boolean nearPlan = plan != ColumnPlan.NONE && (inChannel || delta <= 2);
                        // The rim test repeats the third choice in rebiomeChunk, calling
                        // findWaterLevel at the cell corner from worldX & ~3. It runs only when
                        // neither the lake test nor the plan test matched.
                        boolean onRim = !onLake && !nearPlan
                                && findWaterLevel(level, engine, worldX & ~3, worldZ & ~3) != Integer.MIN_VALUE;
                        boolean shouldStamp = onLake || nearPlan || onRim;
                        // S marks a stamped cell, X a cell that should have been stamped but was
                        // not, v such a cell with the stream biome four blocks above or below, and
                        // o a cell correctly left alone.
                        if (stamped) {
                            stampedOk++;
                            cell = 'S';
                        } else if (shouldStamp) {
                            shouldStampButLand++;
                            cell = 'X';
                            // The stream biome four blocks up or down means the cell was stamped,
                            // but its vertical band missed the surface height.
                            if (level.m_204166_(pos.m_6630_(4)).m_203565_(STREAM_BIOME)
                                    || level.m_204166_(pos.m_6625_(4)).m_203565_(STREAM_BIOME)) {
                                verticalMiss++;
                                cell = 'v';
                            }
                            // Samples stop being added once 900 characters are reached. The check
                            // happens before appending, so the last one can run past that length.
                            if (samples.length() < 900) {
                                samples.append(String.format(" (%d,%d,%d %s plan=%s chan=%b d=%d lake=%b rim=%b)",
                                        worldX, surface, worldZ,
                                        registry != null
                                                ? biome.m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("?")
                                                : "?",
                                        plan == ColumnPlan.NONE ? "NONE" : "yes", inChannel, delta, onLake, onRim));
                            }
                        } else {
                            correctlySkipped++;
                            cell = 'o';
                            // Correct skips are split into columns with no plan and columns whose
                            // plan was neither inChannel nor within two blocks.
                            if (plan == ColumnPlan.NONE) {
                                planNone++;
                            } else {
                                corridorDeltaFail++;
                            }
                        }
                    }
                }
                rows[row].append(cell);
            }
        }
        Constants.LOG.info("[SR-TINTMAP] 3x3 chunks at ({},{}) cellgrid (N=up, 4-block cells):", blockX, blockZ);
        for (int row = 0; row < 12; row++) {
            Constants.LOG.info("[SR-TINTMAP]   {}", rows[row]);
        }
        Constants.LOG.info("[SR-TINTMAP] watered cells: stampedOK={} SHOULD-STAMP-BUT-LAND={} (of which vertical-miss={}) correctly-skipped={} (planNONE={} corridorDeltaFail={})",
                stampedOk, shouldStampButLand, verticalMiss, correctlySkipped, planNone, corridorDeltaFail);
        if (samples.length() > 0) {
            Constants.LOG.info("[SR-TINTMAP] samples:{}", samples);
        }
    }

    /** Level of a lake next to a watered 4x4 cell whose surface matches it, or
     *  {@link Integer#MIN_VALUE}. */
    private static int findWaterLevel(WorldGenLevel level, RiverEngine engine, int cellX, int cellZ) {
        // The surface is taken from the first watered corner, in the order (0,0), (3,0), (0,3),
        // (3,3). Bit 0 of corner picks the x offset and bit 1 picks the z offset.
        int surface = Integer.MIN_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            int sampleX = cellX + (corner & 1) * 3;
            int sampleZ = cellZ + (corner >> 1 & 1) * 3;
            int sampleSurface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, sampleX, sampleZ) - 1;
            if (sampleSurface > level.m_6924_(Heightmap.Types.OCEAN_FLOOR, sampleX, sampleZ) - 1) {
                surface = sampleSurface;
                break;
            }
        }
        // A cell with no watered corner never matches a lake.
        if (surface == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        // The probe distance grows with the engine's grid spacing. A spacing of 16 gives 2 + 8 =
        // 10 blocks from the cell's point at offset (1, 1).
        int reach = 2 + engine.config().gridSpacing() / 2;
        for (int direction = 0; direction < 8; direction++) {
            Lake lake = engine.lakeAt(cellX + 1 + RING_X[direction] * reach, cellZ + 1 + RING_Z[direction] * reach);
            // The lake's level is returned, not the sampled surface, so the band lines up with the
            // lake.
            if (lake != null && Math.abs(surface - lake.level()) <= 2) {
                return lake.level();
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Mode 2 stamps our own biome when present; every other mode the sampled river. */
    private static Holder<Biome> chooseBiome(int mode, Holder<Biome> ours, Holder<Biome> sampled) {
        // Example: mode 1 returns the sampled biome even when the stream biome exists, and mode 2
        // without it does the same.
        return mode == 2 && ours != null ? ours : sampled;
    }

    /**
     * Returns the first success in this order: noise probes accepted by countsAsRiverWater,
     * relaxed probes accepted only with the f_207605_ tag, RIVER_BY_BIOME for the local biome, the
     * tag table, then fallback. The result is never null, because fallback is checked by the
     * caller.
     */
    private static Holder<Biome> pickRiverBiome(WorldGenLevel level, Registry<Biome> biomes, int x, int z, int y,
                                                Holder<Biome> fallback) {
        // Block coordinates are shifted right by 2 to the 4-block cell coordinates that m_203675_
        // takes. The same shift is used for the noise sample below.
        Holder<Biome> local = level.m_203675_(x >> 2, y >> 2, z >> 2);
        // verbose is decided once per call, so all probe lines of one call either log or stay
        // silent together.
        boolean verbose = Boolean.getBoolean("pritavan.caldiag") || firstPickLogged.compareAndSet(true, false);
        try {
            BiomeSource source = level.m_6018_().m_7726_().m_8481_().m_62218_();
            if (source instanceof MultiNoiseBiomeSource multiNoise) {
                // The sampled point supplies the first four climate values. Every probe keeps them
                // and sets only the last two values.
                Climate.TargetPoint point = level.m_6018_().m_7726_().m_214994_().m_224579_()
                        .m_183445_(x >> 2, y >> 2, z >> 2);
                for (float weirdness : WEIRDNESS_PROBES) {
                    // The fifth value is always Climate.m_186779_(0.0F) and the sixth is the probe
                    // weirdness, converted the same way. WEIRDNESS_PROBES are tried outward from
                    // 0.
                    Holder<Biome> candidate = multiNoise.m_204269_(new Climate.TargetPoint(point.f_187003_(),
                            point.f_187004_(), point.f_187005_(), point.f_187006_(), Climate.m_186779_(0.0F),
                            Climate.m_186779_(weirdness)));
                    if (verbose) {
                        Constants.LOG.info("[SR-RIVERPICK] at {},{} weirdness={} -> {} (stream water={})",
                                x, z, weirdness,
                                candidate == null ? "null" : candidate.m_203543_().map(Object::toString).orElse("?"),
                                candidate != null && countsAsRiverWater(candidate));
                    }
                    if (candidate != null && countsAsRiverWater(candidate)) {
                        return candidate;
                    }
                }
                for (float[] probe : RELAXED_VALLEY_PROBES) {
                    // A NaN entry keeps the sampled third or fourth value. For example, {0.3, NaN}
                    // replaces only the third value with m_186779_(0.3F).
                    long continentalness = Float.isNaN(probe[0]) ? point.f_187005_() : Climate.m_186779_(probe[0]);
                    long erosion = Float.isNaN(probe[1]) ? point.f_187006_() : Climate.m_186779_(probe[1]);
                    for (float weirdness : WEIRDNESS_PROBES) {
                        Holder<Biome> candidate = multiNoise.m_204269_(new Climate.TargetPoint(point.f_187003_(),
                                point.f_187004_(), continentalness, erosion, Climate.m_186779_(0.0F),
                                Climate.m_186779_(weirdness)));
                        // Relaxed probes accept only f_207605_-tagged biomes, which is stricter
                        // than countsAsRiverWater, because they stray further from the local
                        // climate.
                        if (candidate != null && candidate.m_203656_(BiomeTags.f_207605_)) {
                            if (verbose) {
                                Constants.LOG.info("[SR-RIVERPICK] at {},{} relaxed c={} e={} weirdness={} -> {}",
                                        x, z, probe[0], probe[1], weirdness,
                                        candidate.m_203543_().map(Object::toString).orElse("?"));
                            }
                            return candidate;
                        }
                    }
                }
                if (verbose) {
                    Constants.LOG.info("[SR-RIVERPICK] at {},{}: no river-tagged biome from any valley probe (source={}) -> falling through to the tables",
                            x, z, source.getClass().getName());
                }
            } else if (verbose) {
                Constants.LOG.info("[SR-RIVERPICK] at {},{}: biome source is {} (not MultiNoise) -> tables",
                        x, z, source.getClass().getName());
            }
        } catch (Throwable e) {
            if (verbose) {
                Constants.LOG.info("[SR-RIVERPICK] at {},{}: probe failed ({})", x, z, e.toString());
            }
        }
        // The local biome's key is looked up in RIVER_BY_BIOME. If the key is unmapped or the
        // mapped biome is not registered, the tag table is tried.
        ResourceKey<Biome> key = local.m_203543_().map(RIVER_BY_BIOME::get).orElse(null);
        if (key != null) {
            Holder<Biome> mapped = lookupBiome(biomes, key);
            if (mapped != null) {
                return mapped;
            }
        }
        // Entries are tried in list order, and the first tag the local biome carries whose river
        // biome is registered wins. A biome tagged both is_swamp and is_jungle therefore gets the
        // is_swamp entry.
        for (Map.Entry<TagKey<Biome>, ResourceKey<Biome>> entry : FALLBACK_BIOME_TABLE) {
            if (!local.m_203656_(entry.getKey())) {
                continue;
            }
            Holder<Biome> mapped = lookupBiome(biomes, entry.getValue());
            if (mapped != null) {
                return mapped;
            }
        }
        return fallback;
    }

    private static boolean countsAsRiverWater(Holder<Biome> holder) {
        // && binds tighter than ||. A biome qualifies with the f_207605_ tag, or with f_207603_ as
        // long as it lacks f_207602_.
        return holder.m_203656_(BiomeTags.f_207605_)
                || holder.m_203656_(BiomeTags.f_207603_) && !holder.m_203656_(BiomeTags.f_207602_);
    }

    private static Holder<Biome> lookupBiome(Registry<Biome> registry, ResourceKey<Biome> key) {
        // Returns null when the key is not registered, so callers can try the next choice.
        return registry.m_203636_(key).map(reference -> (Holder<Biome>) reference).orElse(null);
    }

    private static boolean setColumnBiome(ChunkAccess chunk, int cellX, int y, int cellZ, Holder<Biome> biome) {
        // m_151564_ maps a height to a section index. Heights outside the chunk's sections fail
        // the range check and are not written.
        int sectionIndex = chunk.m_151564_(y);
        if (sectionIndex >= 0 && sectionIndex < chunk.m_7103_().length) {
            PalettedContainer<Holder<Biome>> container =
                    (PalettedContainer<Holder<Biome>>) chunk.m_183278_(sectionIndex).m_187996_();
            try {
                // (y >> 2) & 3 picks one of the four biome cells stacked in the section. For
                // example, y = 70 gives 17 & 3 = 1.
                container.m_63091_(cellX, y >> 2 & 3, cellZ, biome);
                return true;
            } catch (RuntimeException e) {
                // Only the first failure is logged. Each later failure simply returns false for
                // that cell.
                if (warnedBiomeWriteFailure.compareAndSet(false, true)) {
                    Constants.LOG.warn("Streams Reflowing: this world's chunk format doesn't accept biome relabeling; stream and lake areas keep their original biome names (cosmetic only). ({})",
                            e.toString());
                }
                return false;
            }
        }
        return false;
    }

    private static boolean isEnclosedByAir(WorldGenLevel level, BlockPos.MutableBlockPos cursor,
                                           int x, int y, int z) {
        // The checks short-circuit, so reading stops at the first neighbour that fails m_60795_.
        return level.m_8055_(cursor.m_122178_(x, y - 1, z)).m_60795_()
                && level.m_8055_(cursor.m_122178_(x, y + 1, z)).m_60795_()
                && level.m_8055_(cursor.m_122178_(x - 1, y, z)).m_60795_()
                && level.m_8055_(cursor.m_122178_(x + 1, y, z)).m_60795_()
                && level.m_8055_(cursor.m_122178_(x, y, z - 1)).m_60795_()
                && level.m_8055_(cursor.m_122178_(x, y, z + 1)).m_60795_();
    }
}
