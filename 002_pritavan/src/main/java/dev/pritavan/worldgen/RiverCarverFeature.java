package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankStyle;
import dev.pritavan.worldgen.bank.BankStyleLoader;
import dev.pritavan.worldgen.compat.CompatFeature;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;
import dev.pritavan.worldgen.compat.NoneFeatureConfiguration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;

/**
 * World-generation feature that carves stream channels, lake basins and their banks into one chunk
 * per call, following the RiverEngine plan. Every write uses flag 2, which skips neighbor updates;
 * water that should move gets explicit fluid ticks.
 */
public class RiverCarverFeature extends CompatFeature<NoneFeatureConfiguration> {

    private static final boolean SLOPE_BANK_CAP_ENABLED = false;
    private static final double BERM_FREEBOARD_SLOPE = 0.15;
    /** Upstream slope at or above which the berm gets a 2-block freeboard instead of 1. */
    private static final double BERM_STEEP_SLOPE = 1.0;
    private static final int POOL_HOLLOW_REACH = 16;
    /** Deepest pocket (blocks below surface) opened as a standing-water pool. */
    private static final int POOL_DEPTH_MAX = 4;
    private static final int POOL_FLOOR_SOLID = 3;
    /** Margin (blocks) between the plan surface and existing fluid within which the column is left alone. */
    private static final int WATER_FLUSH_MARGIN = 3;
    private static final boolean COASTAL_MOUTH_RAMP = true;
    private static final int MOUTH_RAMP_REACH = 24;
    /** How far below a lake level the floor of an air column is searched for. */
    private static final int LAKE_OVERHANG_FLOOR_REACH = 24;
    private static final int LAKE_LEVELOUT_MAX_LIFT = 4;
    private static final double BERM_WIDTH_STRETCH = 2.0;
    /** Blocks per freeboard block over which the berm cap steps down. */
    private static final int BERM_CAP_SPREAD = 3;
    private static final boolean CLIFF_TO_SOLID = false;
    private static final double FUNNEL_NOISE = 3.5;
    private static final int FUNNEL_NOISE_PERIOD = 5;
    private static final int FUNNEL_FLAT_TOP = 1;
    private static final double NEIGHBOR_CHANNEL_MARGIN = 2.0;
    /** Width (blocks) of the ring outside the channel that is sealed with terrain. */
    private static final double CAVE_SEAL_RING = 2.0;
    /** Multiplier turning a style's noise fraction into a blend band height. */
    private static final double BANK_STYLE_NOISE_RANGE = 3.0;
    /** Horizontal radius (blocks) searched for water when skinning all water. */
    private static final int ALL_WATER_RADIUS = 4;
    /** Marks a column without water. */
    private static final int NO_WATER = Integer.MIN_VALUE;
    /** Marks a lake surface cache entry that has not been computed. */
    private static final int NOT_CACHED = Integer.MIN_VALUE + 1;
    private static final int[][] NEIGHBORS_4 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    public RiverCarverFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // When stream generation is off, the chunk is left untouched and nothing is cached.
        if (!Services.PLATFORM.generateRivers()) return false;
        WorldGenLevel level = context.level();
        RiverEngine engine = StreamsWorldgen.engine(level);
        RandomSource random = context.random();

        // The chunk holding the origin is worked on as a whole, wherever the origin lies inside
        // it. Column arrays below are indexed dx * 16 + dz.
        ChunkPos chunk = new ChunkPos(context.origin().getX() >> 4, context.origin().getZ() >> 4);
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        // Loops that stop at "y > worldMinY" never write the lowest build layer.
        int worldMinY = level.getMinY() + 1;
        int worldMaxY = level.getMaxY() + 1 - 1;
        int seaLevel = engine.config().seaLevel();

        boolean customBanks = Services.PLATFORM.customBanks();

        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState shortGrass = Blocks.SHORT_GRASS.defaultBlockState();
        BlockState tallLower = Blocks.TALL_GRASS.defaultBlockState();
        BlockState tallUpper = Blocks.TALL_GRASS.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean carvedAny = false;

        // Ground top of each column, read once before anything is changed.
        int[] groundTopArr = new int[16 * 16];
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // OCEAN_FLOOR_WG ignores fluids, so groundTop is the top solid block under any
                // standing water. It is read before any writes and stays the reference for every
                // later pass, even after a column is cut.
                groundTopArr[dx * 16 + dz] = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, minX + dx, minZ + dz) - 1;
            }
        }

        // Flood level for each column, or NO_WATER: flood-filled outward from still-water lake
        // columns across every column whose ground lies below the lake level.
        int[] fillY = new int[16 * 16];
        Arrays.fill(fillY, NO_WATER);
        // The flood fill stays inside this chunk. A basin spanning chunks is only flooded from
        // lake columns inside the chunk being placed.
        if (engine.config().growFromWater()) {
            ArrayDeque<Integer> q = new ArrayDeque<>();
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    int idx = dx * 16 + dz;
                    Lake lk = engine.lakeAt(minX + dx, minZ + dz);
                    // Only still-water lakes (digDepth <= 0) seed the flood. Digging lakes carve
                    // their own basin further down.
                    if (lk != null && lk.digDepth() <= 0) {
                        int lakeY = Mth.clamp(lk.level(), worldMinY, worldMaxY);
                        if (groundTopArr[idx] < lakeY) {
                            if (fillY[idx] == NO_WATER) {
                                fillY[idx] = lakeY;
                                q.add(idx);
                            }
                        } else {
                            // A lake column above its level seeds its lower neighbors instead.
                            int cx = idx >> 4, cz = idx & 15;
                            if (cx > 0  && groundTopArr[idx - 16] < lakeY && fillY[idx - 16] == NO_WATER) { fillY[idx - 16] = lakeY; q.add(idx - 16); }
                            if (cx < 15 && groundTopArr[idx + 16] < lakeY && fillY[idx + 16] == NO_WATER) { fillY[idx + 16] = lakeY; q.add(idx + 16); }
                            if (cz > 0  && groundTopArr[idx - 1]  < lakeY && fillY[idx - 1]  == NO_WATER) { fillY[idx - 1]  = lakeY; q.add(idx - 1);  }
                            if (cz < 15 && groundTopArr[idx + 1]  < lakeY && fillY[idx + 1]  == NO_WATER) { fillY[idx + 1]  = lakeY; q.add(idx + 1);  }
                        }
                    }
                }
            }
            // Breadth-first: a column takes the level of the first seed wave that reaches it, not
            // the highest level among nearby lakes. The fill stops at any column whose ground is
            // at or above that level.
            while (!q.isEmpty()) {
                int idx = q.poll();
                int lakeY = fillY[idx];
                int cx = idx >> 4, cz = idx & 15;
                if (cx > 0  && fillY[idx - 16] == NO_WATER && groundTopArr[idx - 16] < lakeY) { fillY[idx - 16] = lakeY; q.add(idx - 16); }
                if (cx < 15 && fillY[idx + 16] == NO_WATER && groundTopArr[idx + 16] < lakeY) { fillY[idx + 16] = lakeY; q.add(idx + 16); }
                if (cz > 0  && fillY[idx - 1]  == NO_WATER && groundTopArr[idx - 1]  < lakeY) { fillY[idx - 1]  = lakeY; q.add(idx - 1);  }
                if (cz < 15 && fillY[idx + 1]  == NO_WATER && groundTopArr[idx + 1]  < lakeY) { fillY[idx + 1]  = lakeY; q.add(idx + 1);  }
            }
        }
        // One engine plan() per column, reused by the later passes.
        ColumnPlan[] planCache = new ColumnPlan[16 * 16];
        // Lake surface per column (Integer.MIN_VALUE = no lake), reused by the bank skin pass.
        int[] lakeWsCache = new int[16 * 16];
        Arrays.fill(lakeWsCache, NOT_CACHED);

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = minX + dx;
                int wz = minZ + dz;

                int groundTop = groundTopArr[dx * 16 + dz];

                // Blacklisted biomes are left untouched.
                pos.set(wx, groundTop, wz);
                // fillY was built without this check, so a blocked column can still pass its flood
                // level to its neighbors.
                if (StreamBiomeBlacklist.isBlocked(level.getBiome(pos))) continue;

                // ---- Flooded basin column: fill it up to the flood level. ----
                int snapY = fillY[dx * 16 + dz];
                // A flooded column is finished here. It never gets a plan, so its planCache entry
                // stays null and its lakeWsCache entry stays NOT_CACHED.
                if (snapY != NO_WATER) {
                    for (int y = snapY; y > groundTop && y > worldMinY; y--) {
                        pos.set(wx, y, wz);
                        placeLakeWater(level, pos, water);
                    }
                    clearFloatingDebris(level, pos, wx, wz, Math.max(groundTop + 1, snapY + 1), worldMaxY);
                    carvedAny = true;
                    continue;
                }

                int idx = dx * 16 + dz;
                // Highest flood level among the four neighbors, or NO_WATER.
                int floodLevel = NO_WATER;
                // idx >= 16 and idx < 240 are the dx > 0 and dx < 15 bounds. This column is not
                // flooded itself, so a value here means it borders the flooded area; that level
                // later raises the channel or bank surface.
                if (idx >= 16 && fillY[idx - 16] != NO_WATER) floodLevel = Math.max(floodLevel, fillY[idx - 16]);
                if (idx < 240 && fillY[idx + 16] != NO_WATER) floodLevel = Math.max(floodLevel, fillY[idx + 16]);
                if ((idx & 15) > 0 && fillY[idx - 1] != NO_WATER) floodLevel = Math.max(floodLevel, fillY[idx - 1]);
                if ((idx & 15) < 15 && fillY[idx + 1] != NO_WATER) floodLevel = Math.max(floodLevel, fillY[idx + 1]);

                // The lake this column belongs to — null along ordinary land, non-null inside a lake.
                Lake lake = engine.lakeAt(wx, wz);
                // Stores the unclamped lake level. Columns that left the loop earlier keep
                // NOT_CACHED, and the bank style pass then asks the engine for them.
                lakeWsCache[idx] = lake == null ? Integer.MIN_VALUE : lake.level();
                if (lake != null) {
                    int lakeY = Mth.clamp(lake.level(), worldMinY, worldMaxY);
                    if (carveTraceAt(wx, wz)) carveTrace(wx, wz, "LAKE level=" + lakeY + " dig=" + lake.digDepth()
                        + " ground=" + groundTop + " fills=" + (lake.digDepth() > 0 || groundTop < lakeY));
                    // A lake that digs its own basin: carve down to the basin floor and water it
                    // up to the lake level, clearing anything above.
                    if (lake.digDepth() > 0) {
                        // Example: level 62, digDepth 3, ground 65 gives floor 59 and top 65.
                        // Blocks 65..63 become air and 62..60 water, so the basin floor is always
                        // at most the lake level.
                        int floorY = Mth.clamp(Math.min(groundTop, lake.level() - lake.digDepth()), worldMinY, lakeY);
                        int top = Mth.clamp(Math.max(groundTop, lake.level()), worldMinY, worldMaxY);
                        for (int y = top; y > floorY; y--) {
                            pos.set(wx, y, wz);
                            level.setBlock(pos, y <= lakeY ? water : air, 2);
                        }
                        clearFloatingDebris(level, pos, wx, wz, lakeY + 1, worldMaxY);
                        carvedAny = true;
                        continue;
                    }

                    // Ground below the lake level: fill it up to the level.
                    if (groundTop < lakeY) {
                        for (int y = lakeY; y > groundTop && y > worldMinY; y--) {
                            pos.set(wx, y, wz);
                            placeLakeWater(level, pos, water);
                        }
                        clearFloatingDebris(level, pos, wx, wz, Math.max(groundTop + 1, lakeY + 1), worldMaxY);
                        carvedAny = true;
                        continue;
                    }

                    // Air at the lake level over higher ground (an overhang): fill from the level
                    // down to the first solid floor within reach.
                    if (level.getBlockState(pos.set(wx, lakeY, wz)).isAir()) {
                        int floorY = Integer.MIN_VALUE;
                        for (int y = lakeY - 1; y >= Math.max(worldMinY, lakeY - LAKE_OVERHANG_FLOOR_REACH); y--) {
                            pos.set(wx, y, wz);
                            BlockState s = level.getBlockState(pos);
                            if (!s.isAir() && s.getFluidState().isEmpty()) { floorY = y; break; }
                        }
                        if (floorY != Integer.MIN_VALUE) {
                            for (int y = lakeY; y > floorY; y--) {
                                pos.set(wx, y, wz);
                                placeLakeWater(level, pos, water);
                            }
                            carvedAny = true;
                            continue;
                        }
                    }
                }

                // Plans are cached only for columns that reach this point. Later passes call
                // plan() again for null entries.
                ColumnPlan plan = engine.plan(wx, wz);
                planCache[dx * 16 + dz] = plan;
                if (carveTraceAt(wx, wz)) carveTrace(wx, wz, String.format(Locale.ROOT,
                    "plan corr=%s chan=%s dist=%.1f w=%.1f surf=%d term=%s src=%s ground=%d lake=%s",
                    plan.inCorridor(), plan.inChannel(), plan.distance(), plan.width(),
                    plan.waterSurfaceY(), plan.terminal(), plan.source(), groundTop,
                    lake == null ? "-" : String.valueOf(lake.level())));
                if (!plan.inCorridor()) continue;

                // ---- Existing fluid above the ground: leave the column unless our surface is
                // clearly higher; at a channel mouth only a notch is carved. ----
                pos.set(wx, groundTop + 1, wz);
                // Checks only the block directly above the ground. The scan then walks up to the
                // top of that fluid stack.
                if (!level.getBlockState(pos).getFluidState().isEmpty()) {
                    int fluidTop = groundTop + 1;
                    while (fluidTop + 1 <= worldMaxY
                        && !level.getBlockState(pos.set(wx, fluidTop + 1, wz)).getFluidState().isEmpty()) {
                        fluidTop++;
                    }
                    if (carveTraceAt(wx, wz)) carveTrace(wx, wz, "FLUSH check fluidTop=" + fluidTop
                        + " skip=" + (plan.terminal() || plan.waterSurfaceY() <= fluidTop + WATER_FLUSH_MARGIN));
                    // Example: fluid top 63 with a plan surface of 66 is left alone, while 67 is
                    // carved. Terminal reaches never overwrite existing fluid; at most a notch
                    // deepens the floor beneath it.
                    if (plan.terminal() || plan.waterSurfaceY() <= fluidTop + WATER_FLUSH_MARGIN) {
                        if (plan.inChannel() && carveMouthNotch(level, pos, wx, wz, plan, engine,
                                groundTop, fluidTop, worldMinY, water)) carvedAny = true;
                        continue;
                    }
                }

                pos.set(wx, groundTop, wz);
                boolean grassy = level.getBlockState(pos).is(Blocks.GRASS_BLOCK);

                // A terminal reach that ends near sea level or in a lake at its own level stays open.
                boolean terminalOpen = plan.terminal()
                    && (plan.waterSurfaceY() <= seaLevel - 1 + WATER_FLUSH_MARGIN
                        || (lake != null && lake.level() >= plan.waterSurfaceY() - WATER_FLUSH_MARGIN));

                // ---- Hollow pool: a shallow enclosed, watertight dip below the plan surface is
                // filled flat up to that surface. ----
                int hollowSurface = plan.waterSurfaceY();
                // A pool needs ground 1..POOL_DEPTH_MAX blocks under the plan surface, a column
                // inside the channel width, rims on both sides across the flow, and solid floor
                // and walls. Otherwise the column is treated as channel or bank.
                if (engine.config().containmentBerm() && !terminalOpen && !plan.source()
                        && groundTop < hollowSurface && groundTop >= hollowSurface - POOL_DEPTH_MAX
                        && plan.distance() <= plan.width()
                        && hollowEnclosed(level, wx, wz, plan, hollowSurface)
                        && poolWatertight(level, wx, wz, groundTop, hollowSurface, worldMinY)) {
                    int top = Math.min(worldMaxY, hollowSurface);
                    if (carveTraceAt(wx, wz)) carveTrace(wx, wz, "POOL surface=" + top + " ground=" + groundTop);
                    for (int y = top; y > groundTop && y > worldMinY; y--) {
                        pos.set(wx, y, wz);
                        placeLakeWater(level, pos, water);
                    }
                    clearFloatingDebris(level, pos, wx, wz, Math.max(groundTop + 1, top + 1), worldMaxY);
                    carvedAny = true;
                    continue;
                }

                if (plan.inChannel()) {
                    // ---- Channel column: carve the bed and fill it with stream water. ----
                    boolean contain = engine.config().containmentBerm() && !terminalOpen;
                    // Without containment, the surface never rises above the original ground.
                    int surface = contain
                        ? containedWaterLevel(level, wx, wz, plan, groundTop, worldMinY, worldMaxY)
                        : Math.min(plan.waterSurfaceY(), groundTop);
                    surface = Mth.clamp(surface, worldMinY, worldMaxY);
                    // Sources stay one block below the ground.
                    if (plan.source() && groundTop - 1 > worldMinY) surface = Math.min(surface, groundTop - 1);

                    // Near a lake the surface may be lifted towards the lake level.
                    int levelOut = lakeLevelOutSurface(engine, level, plan, wx, wz,
                        groundTop, nearbyLakeLevel(engine, wx, wz, worldMinY, worldMaxY), seaLevel, worldMinY, worldMaxY);
                    if (levelOut != Integer.MIN_VALUE) {
                        surface = Mth.clamp(Math.max(surface, levelOut), worldMinY, worldMaxY);
                    }
                    if (lake != null && lake.level() >= surface) {
                        surface = Mth.clamp(lake.level(), worldMinY, worldMaxY);
                    }
                    if (floodLevel != NO_WATER) surface = Mth.clamp(Math.max(surface, floodLevel), worldMinY, worldMaxY);

                    // Drop to a slightly lower channel surface found across the flow on either side.
                    double jfLen = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                    if (jfLen > 1e-06) {
                        double jpX = -plan.flowDirZ() / jfLen;
                        double jpZ =  plan.flowDirX() / jfLen;
                        for (int sign = -1; sign <= 1; sign += 2) {
                            for (int r = 2; r <= 6; r += 2) {
                                ColumnPlan nb = engine.plan(wx + (int) Math.round(jpX * r * sign),
                                    wz + (int) Math.round(jpZ * r * sign));
                                if (nb.inCorridor() && nb.inChannel() && nb.waterSurfaceY() < surface
                                    && surface - nb.waterSurfaceY() <= 4) {
                                    surface = nb.waterSurfaceY();
                                }
                            }
                        }
                    }
                    // Example: width 3 and streamDepth 0.5 give centerDepth 3. At distance 1.5,
                    // tBed is 0.5 and bowl is round(3 * 0.75) = 2. At the edge the bowl is 0, and
                    // the clamp still keeps the bed one block under the surface, so at least one
                    // water block is placed.
                    double tBed = plan.width() > 1e-06 ? Math.min(1.0, plan.distance() / plan.width()) : 1.0;
                    int centerDepth = Math.max(1, (int) Math.round(2.0 * plan.width() * engine.config().streamDepth()));
                    // Parabolic cross-section: full depth at the centerline, zero at the channel edge.
                    int bowl = (int) Math.round(centerDepth * (1.0 - tBed * tBed));
                    int bed = Mth.clamp(surface - bowl, worldMinY, surface - 1);
                    // Everything from top down to bed + 1 is rewritten: water up to the surface,
                    // air above.
                    int top = Math.min(worldMaxY, Math.max(groundTop, surface));

                    // Water is only placed when the bed is solid; otherwise the column is just cleared.
                    pos.set(wx, bed, wz);
                    BlockState atBed = level.getBlockState(pos);
                    boolean supported = !atBed.isAir() && atBed.getFluidState().isEmpty();
                    if (carveTraceAt(wx, wz)) carveTrace(wx, wz, "CHANNEL surface=" + surface
                        + " bed=" + bed + " top=" + Math.min(worldMaxY, Math.max(groundTop, surface))
                        + " supported=" + supported + " contain=" + contain);
                    // Contained channels seal any void under the bed from the funnel floor up.
                    if (contain && !plan.source()) {
                        int fillFrom = funnelFloor(wx, wz, surface, plan, engine.config().bankWidth());
                        sealBedOverVoid(level, pos, wx, wz, fillFrom, bed, groundTop, worldMinY);
                        supported = true;
                    }

                    BlockState channelWater = Services.PLATFORM.streamWaterState(flowDir8(plan));

                    for (int y = top; y > bed; y--) {
                        pos.set(wx, y, wz);
                        if (supported) {
                            level.setBlock(pos, y <= surface ? channelWater : air, 2);
                        } else {
                            // Unsupported columns are opened to air but get no water, so no stream
                            // hangs over a cave. Existing fluid is left in place.
                            BlockState s = level.getBlockState(pos);
                            if (!s.isAir() && s.getFluidState().isEmpty()) level.setBlock(pos, air, 2);
                        }
                    }
                    if (supported) {
                        // Only the surface block gets a tick. Five ticks is the delay before it
                        // starts to flow.
                        level.scheduleTick(new BlockPos(wx, surface, wz), channelWater.getFluidState().getType(), 5);
                    }
                    clearFloatingDebris(level, pos, wx, wz, groundTop + 1, worldMaxY);
                    // The channel cut below the old ground may expose neighbor water. That water
                    // is ticked so it runs in.
                    if (surface < groundTop) {
                        nudgeAdjacentWater(level, pos, wx, wz, surface + 1, groundTop + 1, seaLevel);
                    }
                    carvedAny = true;
                    continue;
                }

                // ---- Bank column: containment berm, seal ring and bank cut. ----
                int waterLevel = plan.waterSurfaceY();
                int bermLevelOut = lakeLevelOutSurface(engine, level, plan, wx, wz,
                    groundTop, nearbyLakeLevel(engine, wx, wz, worldMinY, worldMaxY), seaLevel, worldMinY, worldMaxY);
                if (bermLevelOut != Integer.MIN_VALUE) waterLevel = Math.max(waterLevel, bermLevelOut);
                if (lake != null && lake.level() >= waterLevel) waterLevel = lake.level();
                // Take the level of the column one step upstream when it is only slightly higher.
                double flowLen = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                if (flowLen > 1e-06) {
                    ColumnPlan up = engine.plan(wx - (int) Math.round(plan.flowDirX() / flowLen),
                        wz - (int) Math.round(plan.flowDirZ() / flowLen));
                    // Only an upstream level at most BERM_UPSTREAM_PUSH_MAX above is taken over. A
                    // lower upstream level leaves waterLevel as it is.
                    if (up != ColumnPlan.NONE && up.waterSurfaceY() - waterLevel <= BERM_UPSTREAM_PUSH_MAX) {
                        waterLevel = Math.max(waterLevel, up.waterSurfaceY());
                    }
                }
                double reachSlope = plan.upstreamSlope();
                // Freeboard is 2 on steep reaches. It drops back to 1 between two close channels
                // and loses one more block below sea level, so it ranges 0..2.
                int freeboard = reachSlope >= BERM_STEEP_SLOPE ? 2 : 1;
                if (freeboard > 1 && bermYieldsToNeighbor(engine, wx, wz, plan)) freeboard = 1;
                if (plan.waterSurfaceY() < seaLevel) freeboard = Math.max(0, freeboard - 1);
                int containTop = waterLevel + freeboard;
                pos.set(wx, waterLevel, wz);
                // The berm is never built where fluid already stands at the water level. Below-sea
                // reaches get one only more than 24 blocks from the outlet.
                if (engine.config().containmentBerm()
                        && (plan.waterSurfaceY() >= seaLevel || plan.distToOutlet() > 24.0)
                        && groundTop < containTop && !terminalOpen && !plan.source()
                        && level.getBlockState(pos).getFluidState().isEmpty()) {
                    // With freeboard, the first block outside the channel edge (d < 1) is filled
                    // only up to the water level. The raised berm starts one block further out.
                    int outset = freeboard > 0 ? 1 : 0;
                    double d = plan.distance() - plan.width();
                    double dEff = d - outset;
                    double effSlope = Math.min(BANK_EFF_SLOPE_MAX,
                        engine.config().bankSlope() + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8));
                    // The berm mirrors the bank cut around the water level.
                    double mirrorGround = 2.0 * waterLevel - groundTop;
                    double slopeLine = waterLevel + Math.max(0.0, dEff) * effSlope / 2.0;
                    double terrainLine = waterLevel + plan.bankBlend() * (mirrorGround - waterLevel);
                    double jitter = (noise2(wx, wz) - 0.5) * engine.config().bankNoise();
                    int cutTop = Mth.clamp((int) Math.floor(Math.max(slopeLine, terrainLine) + jitter),
                        waterLevel, (int) Math.max(waterLevel, mirrorGround));
                    // Reflects cutTop back below the water level and adds freeboard. Example:
                    // water 64, freeboard 1: cutTop 64 gives 65, cutTop 66 gives 63.
                    int bermTop = 2 * waterLevel - cutTop + freeboard;
                    if (d < outset) {
                        bermTop = Math.min(worldMaxY, waterLevel);
                    } else {
                        // A lip at the containment height next to the channel.
                        if (dEff <= Math.max(1.0, plan.width() / 3.0) * 2.0) {
                            int lipTop = containTop + (int) Math.round(Math.max(0.0, jitter));
                            bermTop = Math.min(worldMaxY, Math.max(bermTop, lipTop));
                        }
                        // A cap stepping down from the containment height over the freeboard spread.
                        int capWidth = freeboard * BERM_CAP_SPREAD;
                        if (capWidth > 0 && dEff <= capWidth) {
                            // Example: freeboard 2 gives capWidth 6. At dEff 3 the cap is one
                            // block under containTop, and at dEff 6 it is two blocks under.
                            int capTop = containTop - (int) Math.round(dEff / capWidth * freeboard);
                            bermTop = Math.min(worldMaxY, Math.max(bermTop, capTop));
                        }
                    }
                    if (freeboard >= 2 && d >= outset) {
                        // Steep-reach berms rise at most one block per block of distance. At dEff
                        // 0 the top is water level + 1.
                        int innerStepTop = waterLevel + 1 + (int) Math.floor(d - outset);
                        bermTop = Math.min(bermTop, innerStepTop);
                    }
                    BlockState bodyState = chameleonBody(level, wx, wz, groundTop, worldMinY);
                    boolean placed = false;
                    if (carveTraceAt(wx, wz)) carveTrace(wx, wz, "BERM water=" + waterLevel
                        + " freeboard=" + freeboard + " top=" + bermTop + " ground=" + groundTop);
                    // Fill from the funnel floor up to the berm top wherever there is air or fluid.
                    int bermFrom = Math.max(worldMinY, funnelFloor(wx, wz, waterLevel, plan, engine.config().bankWidth()));
                    // Only air and fluid are replaced, so existing terrain inside the berm is
                    // kept. The block copied at depth bermTop - y makes the berm top reuse the
                    // column's own surface block, with deeper layers below it.
                    for (int y = bermFrom; y <= bermTop && y <= worldMaxY; y++) {
                        pos.set(wx, y, wz);
                        BlockState here = level.getBlockState(pos);
                        if (here.isAir() || !here.getFluidState().isEmpty()) {
                            BlockState fill = terrainLayerBlock(level, wx, wz, groundTop, bermTop - y, bodyState, worldMinY);
                            placeWithSupport(level, pos, wx, y, wz, fill, worldMinY);
                            placed = true;
                        }
                    }
                    // A built berm ends the column. The seal ring and bank cut run only when
                    // nothing was placed.
                    if (placed) { carvedAny = true; continue; }
                } else if (carveTraceAt(wx, wz) && engine.config().containmentBerm() && groundTop < containTop && !terminalOpen && !plan.source()) {
                    carveTrace(wx, wz, "BERM skipped: " + (plan.waterSurfaceY() < seaLevel
                        ? "below-sea mouth reach (distToOutlet=" + plan.distToOutlet() + ")"
                        : "standing water beside at waterLevel=" + waterLevel));
                }

                // Seal air in the ring just outside the channel up to the water level.
                double ringOut = plan.distance() - plan.width();
                // Covers columns up to CAVE_SEAL_RING blocks outside the channel edge. It uses
                // waterLevel as lifted by the berm step, upstream push included.
                if (engine.config().containmentBerm() && !terminalOpen && !plan.source() && ringOut <= CAVE_SEAL_RING) {
                    // Estimates the channel bowl depth CAVE_SEAL_RING blocks inward and seals one
                    // block deeper than that. Only air is filled, never fluid.
                    double tIn = plan.width() > 1e-06 ? Math.min(1.0, Math.max(0.0, (plan.distance() - CAVE_SEAL_RING) / plan.width())) : 1.0;
                    int adjacentBowl = Math.max(1, (int) Math.round(2.0 * plan.width() * engine.config().streamDepth() * (1.0 - tIn * tIn)));
                    int sealBottom = Math.max(worldMinY, waterLevel - adjacentBowl - 1);
                    BlockState plugBody = chameleonBody(level, wx, wz, groundTop, worldMinY);
                    for (int y = sealBottom; y <= waterLevel && y <= worldMaxY; y++) {
                        pos.set(wx, y, wz);
                        if (level.getBlockState(pos).isAir()) {
                            // Depth is at least 1, so the plug copies blocks from below the
                            // surface, never the surface block itself.
                            placeWithSupport(level, pos, wx, y, wz, terrainLayerBlock(level, wx, wz, groundTop, Math.max(1, groundTop - y), plugBody, worldMinY), worldMinY);
                            carvedAny = true;
                        }
                    }
                }

                // Bank cut: lower the ground along a slope line rising from the reference surface.
                int slopeCap = Integer.MAX_VALUE;
                // Reference surface for the cut: the plan surface, never above the original
                // ground, then raised by the lake and flood lifts.
                int surface = Math.min(Math.min(plan.waterSurfaceY(), groundTop), slopeCap);
                int nearLake = nearbyLakeLevel(engine, wx, wz, worldMinY, worldMaxY);
                int levelOutBank = lakeLevelOutSurface(engine, level, plan, wx, wz,
                    groundTop, nearLake, seaLevel, worldMinY, worldMaxY);
                if (levelOutBank != Integer.MIN_VALUE) surface = Math.max(surface, levelOutBank);
                if (lake != null && lake.level() >= surface) surface = lake.level();
                if (floodLevel != NO_WATER) surface = Math.max(surface, floodLevel);

                double d = plan.distance() - plan.width();
                double effSlope = Math.min(BANK_EFF_SLOPE_MAX, engine.config().bankSlope() + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8));
                // Example: surface 62, ground 70, d 2, effSlope 1.5 and bankBlend 0.2 give
                // slopeLine 65 and terrainLine 63.6. With no jitter, cutTop is 65 and blocks
                // 66..70 are cleared.
                double slopeLine = surface + d * effSlope;
                // bankBlend 0 lets the cut reach the reference surface. 1 keeps the original
                // ground.
                double terrainLine = surface + plan.bankBlend() * (groundTop - surface);
                double jitter = (noise2(wx, wz) - 0.5) * engine.config().bankNoise();
                int cutTop = Mth.clamp((int) Math.floor(Math.max(slopeLine, terrainLine) + jitter),
                    surface, Math.max(surface, groundTop));
                // Next to a lake the bank is kept one block above the lake's rim.
                if (nearLake != Integer.MIN_VALUE && lake == null && cutTop < groundTop && plan.distToOutlet() > 24.0) {
                    int rim = adjacentCoveringLakeLevel(engine, wx, wz);
                    if (rim != Integer.MIN_VALUE && groundTop > rim && cutTop <= rim) {
                        cutTop = Mth.clamp(rim + 1, cutTop, groundTop);
                    }
                }

                if (carveTraceAt(wx, wz)) carveTrace(wx, wz, "BANK ref=" + surface + " cutTop=" + cutTop
                    + " ground=" + groundTop + " d=" + String.format(Locale.ROOT, "%.1f", d)
                    + " cut=" + (groundTop > cutTop));

                int newTop = groundTop;
                if (groundTop > cutTop) {
                    for (int y = groundTop; y > cutTop; y--) {
                        pos.set(wx, y, wz);
                        // Any non-air block above cutTop is removed, fluids included.
                        if (!level.getBlockState(pos).isAir()) {
                            level.setBlock(pos, air, 2);
                            carvedAny = true;
                        }
                    }
                    newTop = cutTop;
                }

                if (clearFloatingDebris(level, pos, wx, wz, groundTop + 1, worldMaxY)) carvedAny = true;
                // Neighbors outside this chunk are never checked.
                if (newTop < groundTop && clearStrandedNeighbors(level, pos, wx, wz, minX, minZ, newTop + 1, groundTop)) {
                    carvedAny = true;
                }

                if (newTop < groundTop) {
                    nudgeAdjacentWater(level, pos, wx, wz, newTop + 1, groundTop + 1, seaLevel);
                }

                // Restore grass on a cut grassy column and plant some grass on it.
                if (grassy && newTop >= worldMinY && newTop < worldMaxY) {
                    BlockPos cap = new BlockPos(wx, newTop, wz);
                    BlockState capState = level.getBlockState(cap);
                    if (capState.is(Blocks.DIRT) || capState.is(Blocks.COARSE_DIRT) || capState.is(Blocks.GRASS_BLOCK)) {
                        level.setBlock(cap, grass, 2);
                        BlockPos plant = cap.above();
                        if (level.getBlockState(plant).isAir()) {
                            // About 20% tall grass when two air blocks are free, otherwise short
                            // grass. Values below 0.55 give short grass, and the rest nothing.
                            float r = random.nextFloat();
                            if (r < 0.20F && plant.getY() + 1 < worldMaxY && level.getBlockState(plant.above()).isAir()) {
                                level.setBlock(plant, tallLower, 2);
                                level.setBlock(plant.above(), tallUpper, 2);
                            } else if (r < 0.55F) {
                                level.setBlock(plant, shortGrass, 2);
                            }
                        }
                        carvedAny = true;
                    }
                }
            }
        }

        // Both follow-up passes use the groundTop read before carving. They run only when this
        // call changed something.
        if (carvedAny) {
            clearFloatingCaps(level, engine, minX, minZ, groundTopArr, planCache, worldMaxY);
            if (customBanks) {
                applyBankStyles(level, engine, minX, minZ, groundTopArr, planCache, lakeWsCache, worldMinY, worldMaxY);
            }
        }

        // Stored even when nothing was carved. Entries for columns that returned before planning
        // stay null.
        ChunkPlanCache.put(engine, minX, minZ, planCache);
        CarveCensus.carved();
        return carvedAny;
    }

    // Datapack bank styles, rebuilt whenever the registry access changes.
    private static volatile List<BankStyle> bankStylesDatapack = List.of();

    /**
     * Rebuilt whenever the registry access object is a different instance. Otherwise the cached
     * list is returned.
     */
    private static List<BankStyle> datapackStyles(WorldGenLevel level) {
        Object regAccess = level.registryAccess();
        if (bankStylesRegAccess != regAccess) {
            List<BankStyle> list = new ArrayList<>();
            level.registryAccess().lookup(BankStyle.REGISTRY_KEY).ifPresent(r -> r.forEach(list::add));
            bankStylesDatapack = List.copyOf(list);
            bankStylesRegAccess = regAccess;
        }
        return bankStylesDatapack;
    }
    private static volatile Object bankStylesRegAccess = null;

    /** The data-pack bank styles of the level's registries. */
    public static List<BankStyle> datapackBankStyles(WorldGenLevel level) {
        return datapackStyles(level);
    }

    /** The bank style a biome takes from the config and data-pack styles, or null. */
    public static BankStyle resolveBankStyle(List<BankStyle> config, List<BankStyle> datapack, Holder<Biome> biome) {
        return pickStyle(config, datapack, biome);
    }

    /** Bank cohesion of a biome: its style's pinned cohesion, else the biome-tag default. */
    public static double bankCohesion(ServerLevel level, Holder<Biome> biome) {
        BankStyle style = pickStyle(BankStyleLoader.configStyles(), datapackStyles(level), biome);
        return style != null ? style.cohesionOr(biome) : BankStyle.cohesionOf(biome);
    }

    /** Forgets the cached data-pack styles and any armed trace when a world closes. */
    public static void releaseWorld() {
        bankStylesDatapack = List.of();
        bankStylesRegAccess = null;
        traceOverride = null;
    }

    /** True when the column lies in a planned lake's water. */
    public static boolean inLakeWater(RiverEngine engine, int wx, int wz) {
        return engine.lakeAt(wx, wz) != null;
    }

    /** The stream fluid's flow code of a channel column: a sector 0..7, or 8 for still water. */
    public static int streamFlow(ColumnPlan plan) {
        return flowDir8(plan);
    }

    private static void applyBankStyles(WorldGenLevel level, RiverEngine engine, int minX, int minZ, int[] groundTopArr, ColumnPlan[] planCache, int[] lakeWsCache, int worldMinY, int worldMaxY) {
        List<BankStyle> config = BankStyleLoader.configStyles();
        List<BankStyle> datapack = datapackStyles(level);
        // Empty config and datapack lists leave the chunk unskinned.
        if (config.isEmpty() && datapack.isEmpty()) return; // no banks configured — leave natural shore terrain
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Bank style resolved once per biome per chunk.
        Map<Holder<Biome>, BankStyle> styleByBiome = new HashMap<>();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = minX + dx, wz = minZ + dz;
                int idx = dx * 16 + dz;
                int groundTop = groundTopArr[idx];

                // The water level to skin against: the plan's level inside the corridor, else the
                // lake surface; columns with neither are skipped.
                ColumnPlan plan = planCache[idx];
                if (plan == null) plan = engine.plan(wx, wz);
                boolean isLake = false;
                int ws;
                // River columns pass requireLowered, so they are skinned only where the surface
                // now lies below the original ground top. Lake columns are skinned in place.
                if (plan != ColumnPlan.NONE && plan.inCorridor()) {
                    ws = plan.waterSurfaceY();
                } else {
                    int lakeWs = lakeWsCache[idx];
                    if (lakeWs == NOT_CACHED) lakeWs = engine.lakeSurfaceAt(wx, wz);
                    if (lakeWs == Integer.MIN_VALUE) continue;
                    ws = lakeWs;
                    isLake = true;
                }

                skinColumn(level, pos, wx, wz, groundTop, ws, !isLake, config, datapack, styleByBiome, worldMinY, worldMaxY);
            }
        }
    }

    /**
     * Replaces the topmost solid, non-fluid block of a column (searched down from {@code scanTop},
     * at most 24 blocks below the water level) with the bank style of its biome, picking the
     * underwater, waterline or above-water zone relative to {@code ws} with a hashed blend at the
     * zone borders. With {@code requireLowered} only a surface below {@code scanTop} is skinned.
     */
    private static void skinColumn(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                                   int wx, int wz, int scanTop, int ws, boolean requireLowered,
                                   List<BankStyle> config, List<BankStyle> datapack,
                                   Map<Holder<Biome>, BankStyle> styleByBiome,
                                   int worldMinY, int worldMaxY) {
        int surfaceY = Integer.MIN_VALUE;
        int scanLow = Math.max(worldMinY + 1, ws - 24);
        for (int y = Math.min(worldMaxY, scanTop); y >= scanLow; y--) {
            pos.set(wx, y, wz);
            BlockState s = level.getBlockState(pos);
            if (!s.isAir() && s.getFluidState().isEmpty()) { surfaceY = y; break; }
        }
        if (surfaceY == Integer.MIN_VALUE) return;
        if (requireLowered && surfaceY >= scanTop) return;
        pos.set(wx, surfaceY, wz);
        BlockState cur = level.getBlockState(pos);
        // Skipped for non-occluding blocks (partial blocks, plants) and bedrock.
        if (!cur.canOcclude() || cur.is(Blocks.BEDROCK)) return;
        BankStyle style = styleByBiome.computeIfAbsent(level.getBiome(pos), b -> pickStyle(config, datapack, b));
        if (style == null || !style.enabled()) return;

        // Zones: 0 = underwater, 1 = waterline band, 2 = above water.
        double bandLow = style.underwaterNoise() * BANK_STYLE_NOISE_RANGE;
        double bandHigh = style.aboveWaterNoise() * BANK_STYLE_NOISE_RANGE;
        double dLow = surfaceY - (ws - style.waterlineBelow());
        double dHigh = surfaceY - (ws + style.waterlineAbove());
        double h = hash01(wx, surfaceY, wz);
        int zone;
        // The upper band wins when the surface is at least as close to the upper edge as to the
        // lower one.
        if (bandHigh > 0.0 && Math.abs(dHigh) <= Math.abs(dLow) && Math.abs(dHigh) < bandHigh) {
            zone = h < 0.5 + 0.5 * dHigh / bandHigh ? 2 : 1;
        } else if (bandLow > 0.0 && Math.abs(dLow) < bandLow) {
            zone = h < 0.5 + 0.5 * dLow / bandLow ? 1 : 0;
        } else {
            zone = surfaceY > (ws + style.waterlineAbove()) ? 2
                : surfaceY < (ws - style.waterlineBelow()) ? 0 : 1;
        }
        if (!style.zoneEnabled(zone)) return;
        // hash01 is not symmetric in x and z. Swapping them gives the block choice a different
        // value from the zone draw.
        BlockState skin = style.zoneBlock(zone, hash01(wz, surfaceY, wx));
        if (skin == null || skin.isAir() || skin.equals(cur)) return;
        placeWithSupport(level, pos, wx, surfaceY, wz, skin, worldMinY);
        // Remove a block on top that can no longer survive on the new surface.
        pos.set(wx, surfaceY + 1, wz);
        BlockState above = level.getBlockState(pos);
        // The block above is checked only after the new skin is placed, because canSurvive depends
        // on it.
        if (!above.isAir() && above.getFluidState().isEmpty() && !above.canSurvive(level, pos)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /**
     * Skins the banks of all water near the chunk: surface water within {@link #ALL_WATER_RADIUS}
     * blocks (ocean water only when {@code waterBankLevel >= 2}) gives each column its water level.
     */
    public static void skinAllWater(WorldGenLevel level, int minX, int minZ, int waterBankLevel) {
        // Level 0 or below disables this. Level 1 skips ocean water; 2 and above include it.
        if (waterBankLevel <= 0 || !Services.PLATFORM.customBanks()) return;
        List<BankStyle> config = BankStyleLoader.configStyles();
        List<BankStyle> datapack = datapackStyles(level);
        if (config.isEmpty() && datapack.isEmpty()) return;

        // Unlike place, worldMinY is the true build floor here.
        int worldMinY = level.getMinY();
        int worldMaxY = level.getMaxY() + 1 - 1;
        int r = ALL_WATER_RADIUS;
        int span = 16 + 2 * r;
        int[] waterWs = new int[span * span];
        Arrays.fill(waterWs, NO_WATER);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int ix = -r; ix < 16 + r; ix++) {
            for (int iz = -r; iz < 16 + r; iz++) {
                int wx = minX + ix, wz = minZ + iz;
                // A column counts as wet only when its topmost block holds water. Its height
                // becomes the water level used for skinning.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz) - 1;
                pos.set(wx, top, wz);
                if (!level.getBlockState(pos).getFluidState().is(FluidTags.WATER)) continue;
                if (waterBankLevel < 2 && level.getBiome(pos).is(BiomeTags.IS_OCEAN)) continue;
                waterWs[(ix + r) * span + (iz + r)] = top;
            }
        }

        Map<Holder<Biome>, BankStyle> styleByBiome = new HashMap<>();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // Nearest wet column within radius r.
                int ws = NO_WATER, bestD2 = Integer.MAX_VALUE;
                for (int di = -r; di <= r; di++) {
                    for (int dj = -r; dj <= r; dj++) {
                        int v = waterWs[(dx + di + r) * span + (dz + dj + r)];
                        if (v == NO_WATER) continue;
                        int d2 = di * di + dj * dj;
                        if (d2 <= r * r && d2 < bestD2) { bestD2 = d2; ws = v; }
                    }
                }
                if (ws == NO_WATER) continue;
                int wx = minX + dx, wz = minZ + dz;
                // Uses the floor under any water, so underwater floors are skinned too. Skinning
                // does not require a lowered surface here.
                int scanTop = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, wx, wz) - 1;
                skinColumn(level, pos, wx, wz, scanTop, ws, false, config, datapack, styleByBiome, worldMinY, worldMaxY);
            }
        }
    }

    private static BankStyle pickStyle(List<BankStyle> config, List<BankStyle> datapack, Holder<Biome> biome) {
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
        // Priority: exact biome match, then the most specific tag match, then styles without any
        // biome or tag filter; at each tier config styles win over datapack styles.
        BankStyle s = pickStable(exactMatches(config, biome, key), key);
        if (s != null) return s;
        s = pickStable(exactMatches(datapack, biome, key), key);
        if (s != null) return s;
        int maxCount = Math.max(maxTagCount(config, biome), maxTagCount(datapack, biome));
        if (maxCount > 0) {
            s = pickStable(tagMatchesAt(config, biome, maxCount), key);
            if (s != null) return s;
            // Styles that match the biome's tags but have fewer tags than the maximum are never
            // picked.
            s = pickStable(tagMatchesAt(datapack, biome, maxCount), key);
            if (s != null) return s;
        }
        s = pickStable(universalMatches(config, biome), key);
        return s != null ? s : pickStable(universalMatches(datapack, biome), key);
    }

    private static List<BankStyle> exactMatches(List<BankStyle> styles, Holder<Biome> biome, ResourceKey<Biome> key) {
        List<BankStyle> out = new ArrayList<>();
        for (BankStyle s : styles) if (s.matchesExact(key) && !s.excluded(biome)) out.add(s);
        return out;
    }

    private static int maxTagCount(List<BankStyle> styles, Holder<Biome> biome) {
        int max = 0;
        for (BankStyle s : styles) {
            if (s.matchesTags(biome) && !s.excluded(biome)) max = Math.max(max, s.tags().size());
        }
        return max;
    }

    private static List<BankStyle> tagMatchesAt(List<BankStyle> styles, Holder<Biome> biome, int n) {
        List<BankStyle> out = new ArrayList<>();
        for (BankStyle s : styles) {
            if (s.matchesTags(biome) && s.tags().size() == n && !s.excluded(biome)) out.add(s);
        }
        return out;
    }

    private static List<BankStyle> universalMatches(List<BankStyle> styles, Holder<Biome> biome) {
        List<BankStyle> out = new ArrayList<>();
        for (BankStyle s : styles) {
            if (s.biomes().isEmpty() && s.tags().isEmpty() && !s.excluded(biome)) out.add(s);
        }
        return out;
    }

    /** Picks one candidate, stable per biome key. */
    private static BankStyle pickStable(List<BankStyle> candidates, ResourceKey<Biome> key) {
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1 || key == null) return candidates.get(0);
        return candidates.get(Math.floorMod(key.identifier().hashCode(), candidates.size()));
    }

    /**
     * Removes floating plants, slabs and snow in the few blocks above {@code startY} that sit on air.
     * Stops at fluid or at the first block that is supported or of another kind.
     */
    private static boolean clearFloatingDebris(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                                               int wx, int wz, int startY, int worldMaxY) {
        boolean removed = false;
        final int floaterScan = 5;
        int limit = Math.min(startY + floaterScan, worldMaxY);
        for (int y = startY; y <= limit; y++) {
            pos.set(wx, y, wz);
            BlockState s = level.getBlockState(pos);
            if (s.isAir()) continue;
            if (!s.getFluidState().isEmpty()) break;
            pos.set(wx, y - 1, wz);
            boolean floating = level.getBlockState(pos).isAir();
            pos.set(wx, y, wz);
            if (!floating) break;
            // Any block that can no longer survive is removed here, not only plants.
            boolean plant = !s.canSurvive(level, pos);
            boolean slab = s.getBlock() instanceof SlabBlock;
            boolean snow = s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW);
            if (!plant && !slab && !snow) break;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            removed = true;
        }
        return removed;
    }

    /**
     * For corridor columns whose original ground top is now air, clears the solid blocks (and snow)
     * stacked above it, up to the first air or fluid block.
     */
    private static void clearFloatingCaps(WorldGenLevel level, RiverEngine engine,
                                          int minX, int minZ, int[] groundTopArr, ColumnPlan[] planCache, int worldMaxY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = minX + dx, wz = minZ + dz;
                ColumnPlan plan = planCache[dx * 16 + dz];
                if (plan == null) plan = engine.plan(wx, wz);
                if (plan == ColumnPlan.NONE || !plan.inCorridor()) continue;
                int groundTop = groundTopArr[dx * 16 + dz];
                pos.set(wx, groundTop, wz);
                if (!level.getBlockState(pos).isAir()) continue;
                for (int y = groundTop + 1; y <= worldMaxY; y++) {
                    pos.set(wx, y, wz);
                    BlockState s = level.getBlockState(pos);
                    if (s.isAir() || !s.getFluidState().isEmpty()) break;
                    boolean snow = s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW);
                    if (snow || (s.canOcclude() && !s.is(Blocks.BEDROCK))) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /** Removes blocks in the in-chunk orthogonal neighbors that can no longer survive after a cut. */
    private static boolean clearStrandedNeighbors(WorldGenLevel level, BlockPos.MutableBlockPos pos, int wx, int wz,
                                                  int minX, int minZ, int fromY, int toY) {
        boolean removed = false;
        for (int[] d : ORTHO) {
            int nx = wx + d[0];
            int nz = wz + d[1];
            if (nx < minX || nx > minX + 15 || nz < minZ || nz > minZ + 15) continue;
            for (int y = toY; y >= fromY; y--) {
                pos.set(nx, y, nz);
                BlockState s = level.getBlockState(pos);
                if (!s.isAir() && s.getFluidState().isEmpty() && !s.canSurvive(level, pos)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                    removed = true;
                }
            }
        }
        return removed;
    }

    private static final int[][] ORTHO = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Lake probes run at 2 and 4 blocks in each of the 8 directions.
     */
    private static final int LAKE_RIM_PROBE = 4;
    /** Upper bound of the effective bank slope. */
    private static final double BANK_EFF_SLOPE_MAX = 2.0;
    /** Largest rise (blocks) taken over from the column one step upstream. */
    private static final int BERM_UPSTREAM_PUSH_MAX = 2;

    /** Places lake water: waterlogs waterloggable blocks, skips fluids and full collision blocks. */
    private static void placeLakeWater(WorldGenLevel level, BlockPos pos, BlockState water) {
        BlockState s = level.getBlockState(pos);
        if (s.hasProperty(BlockStateProperties.WATERLOGGED)) {
            if (!s.getValue(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(pos, s.setValue(BlockStateProperties.WATERLOGGED, true), 2);
            }
            return;
        }
        if (!s.getFluidState().isEmpty()) return;
        if (s.isCollisionShapeFullBlock(level, pos)) return;
        level.setBlock(pos, water, 2);
    }

    /** Eases the bed from the ambient floor at the outlet down to the full depth further upstream. */
    private static int mouthRampBed(ColumnPlan plan, int deepBed, int ambientFloor) {
        if (ambientFloor <= deepBed) return deepBed;
        double dOut = plan.distToOutlet();
        double reach = Math.max(24.0, 3.0 * plan.width());
        double t = Math.min(1.0, dOut / reach);
        double s = t * t * (3.0 - 2.0 * t);
        return (int) Math.round(ambientFloor + (deepBed - ambientFloor) * s);
    }

    /** Carves a water-filled notch under existing fluid at a channel mouth. */
    private static boolean carveMouthNotch(WorldGenLevel level, BlockPos.MutableBlockPos pos, int wx, int wz,
                                           ColumnPlan plan, RiverEngine engine, int ambientFloor, int fluidTop,
                                           int worldMinY, BlockState water) {
        int surface = fluidTop;
        double tBed = plan.width() > 1e-06 ? Math.min(1.0, plan.distance() / plan.width()) : 1.0;
        int centerDepth = Math.max(1, (int) Math.round(2.0 * plan.width() * engine.config().streamDepth()));
        int bowl = (int) Math.round(centerDepth * (1.0 - tBed * tBed));
        int deepBed = surface - bowl;
        int bed = mouthRampBed(plan, deepBed, ambientFloor);
        // A notch is only cut when the bed lies below the current floor. The floor blocks from the
        // ground top down to bed + 1 become water.
        if (bed >= ambientFloor) return false;
        for (int y = ambientFloor; y > bed && y > worldMinY; y--) {
            pos.set(wx, y, wz);
            level.setBlock(pos, water, 2);
        }
        return true;
    }

    /**
     * Surface a column near a lake is lifted to (bounded by the lake level, the containing bank, the
     * ground and a 4-block lift), or Integer.MIN_VALUE when no lift applies.
     */
    private static int lakeLevelOutSurface(RiverEngine engine, WorldGenLevel level, ColumnPlan plan, int wx, int wz,
                                           int groundTop, int nearLake, int seaLevel, int worldMinY, int worldMaxY) {
        if (nearLake == Integer.MIN_VALUE || plan.distToOutlet() > 24.0) return Integer.MIN_VALUE;
        int bank = containingBank(engine, level, wx, wz, plan, seaLevel, worldMinY, worldMaxY);
        int lift = Math.min(Math.min(nearLake, bank), groundTop);
        lift = Math.min(lift, plan.waterSurfaceY() + LAKE_LEVELOUT_MAX_LIFT);
        return lift > plan.waterSurfaceY() ? lift : Integer.MIN_VALUE;
    }

    /** Highest still-water lake level on a 5x5 grid-spacing neighborhood, or Integer.MIN_VALUE. */
    public static int nearbyLakeLevel(RiverEngine engine, int wx, int wz, int worldMinY, int worldMaxY) {
        int gs = Math.max(1, engine.config().gridSpacing());
        int best = Integer.MIN_VALUE;
        for (int oz = -2 * gs; oz <= 2 * gs; oz += gs) {
            for (int ox = -2 * gs; ox <= 2 * gs; ox += gs) {
                Lake lk = engine.lakeAt(wx + ox, wz + oz);
                if (lk != null && lk.digDepth() <= 0) {
                    best = Math.max(best, Mth.clamp(lk.level(), worldMinY, worldMaxY));
                }
            }
        }
        return best;
    }

    /**
     * Lowest bank height across the flow on both sides (lake level where a still-water lake sits),
     * never below sea level - 1.
     */
    private static int containingBank(RiverEngine engine, WorldGenLevel level, int wx, int wz, ColumnPlan plan,
                                      int seaLevel, int worldMinY, int worldMaxY) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (len < 1e-06) return Integer.MAX_VALUE;
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        double w = plan.width();
        int min = Integer.MAX_VALUE;
        for (double d = w + 1.0; d <= w + 4.0; d += 3.0) {
            for (int sign = -1; sign <= 1; sign += 2) {
                int sx = wx + (int) Math.round(perpX * d * sign);
                int sz = wz + (int) Math.round(perpZ * d * sign);
                Lake lk = engine.lakeAt(sx, sz);
                int h = lk != null && lk.digDepth() <= 0 ? Mth.clamp(lk.level(), worldMinY, worldMaxY)
                    : level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1;
                min = Math.min(min, h);
            }
        }
        return Math.max(min, seaLevel - 1);
    }

    /** Schedules fluid ticks for water in the four neighbors above sea level so it flows into the cut. */
    private static void nudgeAdjacentWater(WorldGenLevel level, BlockPos.MutableBlockPos pos, int wx, int wz,
                                           int loY, int hiY, int seaLevel) {
        // Water at or below sea level is never ticked.
        int from = Math.max(loY, seaLevel + 1);
        for (int[] dxz : NEIGHBORS_4) {
            int nx = wx + dxz[0];
            int nz = wz + dxz[1];
            for (int y = from; y <= hiY; y++) {
                pos.set(nx, y, nz);
                if (level.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                    level.scheduleTick(new BlockPos(nx, y, nz), Fluids.WATER, 5);
                }
            }
        }
    }

    /** Flow direction as one of 8 sectors (0..7), or 8 for still water. */
    private static int flowDir8(ColumnPlan plan) {
        double fx = plan.fluidFlowDirX();
        double fz = plan.fluidFlowDirZ();
        if (Math.sqrt(fx * fx + fz * fz) < 0.5) return 8;
        int d = (int) Math.round(Math.atan2(plan.fluidFlowDirZ(), plan.fluidFlowDirX()) / (Math.PI / 4.0));
        return (d % 8 + 8) % 8;
    }

    /** Sets a block; a falling block gets stone placed under it if it would rest on air or fluid. */
    private static void placeWithSupport(WorldGenLevel level, BlockPos.MutableBlockPos pos, int wx, int y, int wz,
                                         BlockState state, int worldMinY) {
        // The stone placed under a falling block also replaces fluid.
        if (state.getBlock() instanceof FallingBlock && y - 1 >= worldMinY) {
            pos.set(wx, y - 1, wz);
            BlockState below = level.getBlockState(pos);
            if (below.isAir() || !below.getFluidState().isEmpty()) {
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
            }
        }
        pos.set(wx, y, wz);
        level.setBlock(pos, state, 2);
    }

    /** Fills air and fluid from the funnel floor up to the bed with the column's body block. */
    private static void sealBedOverVoid(WorldGenLevel level, BlockPos.MutableBlockPos pos, int wx, int wz,
                                        int fillFrom0, int bed, int groundTop, int worldMinY) {
        BlockState fill = chameleonBody(level, wx, wz, groundTop, worldMinY);
        // If the funnel floor is above the bed, only the bed block itself is checked.
        int fillFrom = Math.max(worldMinY, Math.min(fillFrom0, bed));
        if (carveTraceAt(wx, wz)) {
            pos.set(wx, Math.max(worldMinY, fillFrom - 1), wz);
            BlockState under = level.getBlockState(pos);
            if (under.isAir() || !under.getFluidState().isEmpty()) {
                carveTrace(wx, wz, "CUP void below floor: hanging funnel from " + fillFrom + " to bed " + bed);
            }
        }
        for (int y = fillFrom; y <= bed; y++) {
            pos.set(wx, y, wz);
            BlockState s = level.getBlockState(pos);
            if (s.isAir() || !s.getFluidState().isEmpty()) {
                placeWithSupport(level, pos, wx, y, wz, fill, worldMinY);
            }
        }
    }

    /** The block just under the surface when it is solid, else the surface block. */
    private static BlockState chameleonBody(WorldGenLevel level, int wx, int wz, int groundTop, int worldMinY) {
        BlockState surface = level.getBlockState(new BlockPos(wx, groundTop, wz));
        BlockState body = groundTop - 1 >= worldMinY ? level.getBlockState(new BlockPos(wx, groundTop - 1, wz)) : surface;
        return !body.isAir() && body.getFluidState().isEmpty() ? body : surface;
    }

    /** The terrain block {@code depth} below the ground top when it is solid, else the fallback. */
    private static BlockState terrainLayerBlock(WorldGenLevel level, int wx, int wz, int groundTop, int depth,
                                                BlockState fallback, int worldMinY) {
        int srcY = groundTop - depth;
        if (srcY < worldMinY) return fallback;
        BlockState src = level.getBlockState(new BlockPos(wx, srcY, wz));
        return !src.isAir() && src.getFluidState().isEmpty() ? src : fallback;
    }

    /** Floor of the funnel under a surface: deepest at the channel, rising over the bank width, with smooth noise. */
    private static int funnelFloor(int wx, int wz, int surfaceY, ColumnPlan plan, double bankWidth) {
        double bank = Math.max(5.0, plan.width() * bankWidth);
        int tip = Math.max(5, (int) Math.round(5.0 * plan.width()));
        double dOut = Math.max(0.0, plan.distance() - plan.width());
        double frac = bank > 1e-06 ? Math.min(1.0, dOut / bank) : 1.0;
        int floorDepth = (int) Math.round(tip - (tip - 1) * frac);
        int jitter = (int) Math.round((smoothNoise(wx, wz, FUNNEL_NOISE_PERIOD) - 0.5) * 2.0 * FUNNEL_NOISE);
        return surfaceY - floorDepth + jitter;
    }

    /** Water level of a contained channel column; sources are capped at the higher bank. */
    private static int containedWaterLevel(WorldGenLevel level, int wx, int wz, ColumnPlan plan, int groundTop,
                                           int worldMinY, int worldMaxY) {
        int grade = plan.waterSurfaceY();
        // Ground at or above the plan surface keeps the plan surface. Below it, only source
        // columns are capped by the higher bank.
        if (groundTop >= grade) return grade;
        if (plan.source()) {
            return Math.min(grade, higherBankTerrain(level, wx, wz, plan, worldMinY, worldMaxY));
        }
        return grade;
    }

    /** True when, on both sides across the flow, the ground reaches {@code grade} within 16 blocks. */
    private static boolean hollowEnclosed(WorldGenLevel level, int wx, int wz, ColumnPlan plan, int grade) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        // Without a flow direction a column never counts as enclosed.
        if (len < 1e-06) return false;
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        for (int sign = -1; sign <= 1; sign += 2) {
            boolean rimmed = false;
            for (int d = 1; d <= POOL_HOLLOW_REACH; d++) {
                int sx = wx + (int) Math.round(perpX * d * sign);
                int sz = wz + (int) Math.round(perpZ * d * sign);
                if (level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1 >= grade) {
                    rimmed = true;
                    break;
                }
            }
            if (!rimmed) return false;
        }
        return true;
    }

    /** True when the floor below and the neighbors' walls up to the grade are solid. */
    private static boolean poolWatertight(WorldGenLevel level, int wx, int wz, int groundTop, int grade, int worldMinY) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The column itself and the POOL_FLOOR_SOLID blocks under it must be solid and fluid-free.
        for (int y = groundTop; y >= Math.max(worldMinY, groundTop - POOL_FLOOR_SOLID); y--) {
            p.set(wx, y, wz);
            BlockState s = level.getBlockState(p);
            if (s.isAir() || !s.getFluidState().isEmpty()) return false;
        }
        for (int dir = 0; dir < 4; dir++) {
            int nx = wx + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
            int nz = wz + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
            int nGround = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, nx, nz) - 1;
            // Each neighbor's wall is checked only up to its own ground top.
            for (int y = groundTop + 1; y <= Math.min(grade, nGround); y++) {
                p.set(nx, y, nz);
                BlockState s = level.getBlockState(p);
                if (s.isAir() || !s.getFluidState().isEmpty()) return false;
            }
        }
        return true;
    }

    /** Higher of the two bank heights two blocks outside the channel. */
    private static int higherBankTerrain(WorldGenLevel level, int wx, int wz, ColumnPlan plan, int worldMinY,
                                         int worldMaxY) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        // Without a flow direction, worldMaxY leaves the source uncapped.
        if (len < 1e-06) return worldMaxY;
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        double d = plan.width() + 2.0;
        int high = Integer.MIN_VALUE;
        for (int sign = -1; sign <= 1; sign += 2) {
            int sx = wx + (int) Math.round(perpX * d * sign);
            int sz = wz + (int) Math.round(perpZ * d * sign);
            high = Math.max(high, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
        }
        return Mth.clamp(high, worldMinY, worldMaxY);
    }

    /** Lowest bank height across the flow on both sides, never below sea level - 1. */
    private static int lowerBankTerrain(WorldGenLevel level, int wx, int wz, ColumnPlan plan, int seaLevel) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (len < 1e-06) return Integer.MAX_VALUE;
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        double w = plan.width();
        int min = Integer.MAX_VALUE;
        for (double d = w + 1.0; d <= w + 4.0; d += 3.0) {
            for (int sign = -1; sign <= 1; sign += 2) {
                int sx = wx + (int) Math.round(perpX * d * sign);
                int sz = wz + (int) Math.round(perpZ * d * sign);
                min = Math.min(min, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
            }
        }
        return Math.max(min, seaLevel - 1);
    }

    /** True when a channel lies within 8 blocks on both sides across the flow. */
    private static boolean bermYieldsToNeighbor(RiverEngine engine, int wx, int wz, ColumnPlan plan) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (len < 1e-06) return false;
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        double cx = wx + 0.5;
        double cz = wz + 0.5;
        boolean plus = false;
        boolean minus = false;
        // Probes at 2, 4, 6 and 8 blocks from the block center on each side. The loop stops once
        // both sides have found a channel.
        for (int r = 2; r <= 8 && (!plus || !minus); r += 2) {
            if (!plus && nearChannel(engine, cx + perpX * r, cz + perpZ * r)) plus = true;
            if (!minus && nearChannel(engine, cx - perpX * r, cz - perpZ * r)) minus = true;
        }
        return plus && minus;
    }

    private static boolean nearChannel(RiverEngine engine, double x, double z) {
        // A point counts as a channel when its plan distance is within NEIGHBOR_CHANNEL_MARGIN.
        return engine.plan((int) Math.round(x), (int) Math.round(z)).distance() <= NEIGHBOR_CHANNEL_MARGIN;
    }

    // Trace area from the system property "x,z[,radius]", or null.
    private static final int[] CARVETRACE = parseCarveTrace();

    private static int[] parseCarveTrace() {
        String s = System.getProperty("pritavan.carvetrace");
        // An unset, blank or unparsable property disables tracing. The radius defaults to 24
        // blocks.
        if (s == null || s.isBlank()) return null;
        try {
            String[] p = s.split(",");
            return new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                p.length > 2 ? Integer.parseInt(p[2].trim()) : 24};
        } catch (Exception e) {
            return null;
        }
    }

    private static volatile int[] traceOverride = null;

    /** Traces the carving of every column within {@code radius} of (x, z) until the world closes. */
    public static void armTraceOverride(int x, int z, int radius) {
        traceOverride = new int[]{x, z, radius};
    }

    /**
     * Logs which water each column within {@code chunkRadius} chunks of {@code center} holds:
     * 'L' planned lake, 'C' planned channel, 'w' other water, '.' none.
     */
    public static void waterMap(ServerLevel level, BlockPos center, int chunkRadius) {
        RiverEngine engine = StreamsWorldgen.engine(level);
        int r = chunkRadius * 16;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Constants.LOG.info("[SR-WATERMAP] ({},{}) radius {}", center.getX(), center.getZ(), r);
        for (int wz = center.getZ() - r; wz <= center.getZ() + r; wz++) {
            StringBuilder row = new StringBuilder();
            for (int wx = center.getX() - r; wx <= center.getX() + r; wx++) {
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
                boolean water = level.getFluidState(pos.set(wx, top, wz)).is(FluidTags.WATER);
                row.append(!water ? '.' : engine.lakeAt(wx, wz) != null ? 'L'
                        : engine.plan(wx, wz).inChannel() ? 'C' : 'w');
            }
            Constants.LOG.info("[SR-WATERMAP] {} {}", wz, row);
        }
    }

    private static boolean carveTraceAt(int wx, int wz) {
        // The override, set during a diagnostic carve, takes precedence. The traced area is a
        // square, not a circle.
        int[] t = traceOverride != null ? traceOverride : CARVETRACE;
        return t != null && Math.abs(wx - t[0]) <= t[2] && Math.abs(wz - t[1]) <= t[2];
    }

    private static void carveTrace(int wx, int wz, String what) {
        Constants.LOG.info("[SR-CARVETRACE] ({},{}) {}", wx, wz, what);
    }

    /** Re-runs the carver on the 3x3 chunks around {@code center} with tracing on. */
    public static void runDiagnosticCarve(ServerLevel level, BlockPos center) {
        traceOverride = new int[]{center.getX(), center.getZ(), 24};
        try {
            ChunkGenerator gen = level.getChunkSource().getGenerator();
            Constants.LOG.info("[SR-CARVETRACE] ==== /streams carve @ ({},{},{}) ====",
                center.getX(), center.getY(), center.getZ());
            for (int dcx = -1; dcx <= 1; dcx++) {
                for (int dcz = -1; dcz <= 1; dcz++) {
                    BlockPos origin = center.offset(dcx * 16, 0, dcz * 16);
                    ((RiverCarverFeature) StreamsWorldgen.RIVER_CARVER)
                        .place(new FeaturePlaceContext<>(level, gen, level.getRandom(), origin,
                            NoneFeatureConfiguration.INSTANCE));
                }
            }
            Constants.LOG.info("[SR-CARVETRACE] ==== done ====");
        } finally {
            traceOverride = null;
        }
    }

    /** Highest lake level found 2 and 4 blocks away in the 8 directions, or Integer.MIN_VALUE. */
    public static int adjacentCoveringLakeLevel(RiverEngine engine, int wx, int wz) {
        int best = Integer.MIN_VALUE;
        for (int k = 0; k < 8; k++) {
            for (int r = 2; r <= LAKE_RIM_PROBE; r += 2) {
                Lake lk = engine.lakeAt(wx + DIRS8_X[k] * r, wz + DIRS8_Z[k] * r);
                if (lk != null && lk.level() > best) best = lk.level();
            }
        }
        return best;
    }

    private static final int[] DIRS8_X = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DIRS8_Z = {0, 1, 1, 1, 0, -1, -1, -1};

    /** Hash of a column to [0, 1). */
    private static double noise2(int x, int z) {
        long h = x * -7046029254386353131L ^ z * -4417276706812531889L;
        h ^= h >>> 30;
        h *= -4658895280553007687L;
        h ^= h >>> 27;
        h *= -7723592293110705685L;
        h ^= h >>> 31;
        return (h >>> 11) * 1.1102230246251565e-16;
    }

    /** Value noise in [0, 1) with smoothstep interpolation between lattice points {@code period} apart. */
    private static double smoothNoise(int x, int z, int period) {
        int x0 = Math.floorDiv(x, period);
        int z0 = Math.floorDiv(z, period);
        double tx = (double) (x - x0 * period) / period;
        double tz = (double) (z - z0 * period) / period;
        tx = tx * tx * (3.0 - 2.0 * tx);
        tz = tz * tz * (3.0 - 2.0 * tz);
        double n00 = noise2(x0, z0);
        double n10 = noise2(x0 + 1, z0);
        double n01 = noise2(x0, z0 + 1);
        double n11 = noise2(x0 + 1, z0 + 1);
        double nx0 = n00 + (n10 - n00) * tx;
        double nx1 = n01 + (n11 - n01) * tx;
        return nx0 + (nx1 - nx0) * tz;
    }

    /** Hash of a block position to [0, 1). */
    private static double hash01(int x, int y, int z) {
        long h = x * -7046029254386353131L ^ y * -4417276706812531889L ^ z * 1609587929392839161L;
        h ^= h >>> 30;
        h *= -4658895280553007687L;
        h ^= h >>> 27;
        h *= -7723592293110705685L;
        h ^= h >>> 31;
        return (h >>> 11) * 1.1102230246251565e-16;
    }
}
