package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.platform.Services;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Tidies stream corridors after generation: removes snow in the corridor
 * that rests on air or ice, turns grass covered by a full block into dirt,
 * clears isolated non-fluid blocks, strips trees rooted in the channel
 * together with the leaves they leave behind, and repaints the channel's
 * biome cells with a river biome.
 */
public class StreamSnowCleanupFeature extends Feature<NoneFeatureConfiguration> {

    // The cleanup scan starts at least this many blocks above the water
    // surface.
    private static final int STRAND_REACH = 32;
    // Biome cells are repainted from this many blocks below the water
    // surface to this many blocks above it.
    private static final int REBIOME_BELOW = 12;
    private static final int REBIOME_ABOVE = 8;

    public StreamSnowCleanupFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    private static TagKey<Biome> biomeTag(String namespace, String path) {
        return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath(namespace, path));
    }

    private static ResourceKey<Biome> biomeKey(String namespace, String path) {
        return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath(namespace, path));
    }

    /**
     * Climate tags mapped to the matching {@code nomansland} river variant.
     * Order is priority.
     */
    private static final List<Map.Entry<TagKey<Biome>, ResourceKey<Biome>>> CLIMATE_RIVERS = List.of(
            Map.entry(biomeTag("c", "is_swamp"), biomeKey("nomansland", "blackwater_river")),
            Map.entry(biomeTag("c", "is_jungle"), biomeKey("nomansland", "lush_river")),
            Map.entry(biomeTag("c", "is_lush"), biomeKey("nomansland", "lush_river")),
            Map.entry(biomeTag("c", "is_desert"), biomeKey("nomansland", "desert_river")));

    // Tree culling limits: scan margin around the chunk, how deep below the
    // water a trunk's lowest log may sit, and the bounds of the trunk flood
    // and the leaf sweep.
    private static final int TRUNK_SCAN_MARGIN = 8;
    private static final int TRUNK_ROOT_DEPTH = 6;
    private static final int TRUNK_FLOOD_MAX = 48;
    private static final int TRUNK_FLOOD_RADIUS = 6;
    private static final int TRUNK_FLOOD_HEIGHT = 30;
    private static final int ORPHAN_LEAF_REACH = 12;
    private static final int ORPHAN_CLUSTERS_MAX = 4;
    private static final int LEAF_BOX_RADIUS = 10;
    private static final int LEAF_ATTACH_DISTANCE = 6;

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!Services.PLATFORM.generateRivers()) {
            return false;
        }

        WorldGenLevel world = context.level();
        RiverEngine engine = StreamsWorldgen.engine(world);

        // Shifting by four floors negative coordinates too, e.g. X -1 gives chunk -1.
        ChunkPos chunk = new ChunkPos(context.origin().getX() >> 4, context.origin().getZ() >> 4);
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();

        // Plans cached for this chunk, or null; missing entries are planned
        // on demand.
        ColumnPlan[] cached = ChunkPlanCache.take(engine, minX, minZ);
        // Repainting and block edits are tracked separately; the feature reports success if either
        // changed anything.
        boolean changed = false;
        if (Services.PLATFORM.rebiomeStreams()) {
            changed |= rebiomeStreams(world, engine, cached, minX, minZ);
        }

        // Biome repainting runs regardless of this setting; the block scan and tree removal only
        // run when it is on.
        if (!Services.PLATFORM.clearFloatingSnow()) {
            return changed;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        boolean removed = false;

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = minX + dx;
                int wz = minZ + dz;

                // Prefer the cached plan; plan the column directly when it
                // is missing.
                ColumnPlan plan = cached != null ? cached[dx * 16 + dz] : null;
                if (plan == null) plan = engine.plan(wx, wz);
                // NONE is a shared marker for columns with no stream, compared by identity.
                if (plan == ColumnPlan.NONE) continue;

                boolean corridor = plan.inCorridor();
                int grade = plan.waterSurfaceY();

                // The heightmap gives the first free Y above the top block, hence the minus one.
                int hmTop = world.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz) - 1;
                // Example: water at 62 and terrain top at 70 gives scanTop 94, scanning 94 down to
                // 60.
                int scanTop = Math.max(hmTop, grade + STRAND_REACH);
                // Scan from the surface (or at least STRAND_REACH above the
                // water) down to just below the water surface.
                for (int y = scanTop; y >= grade - 2; y--) {
                    pos.set(wx, y, wz);
                    BlockState state = world.getBlockState(pos);
                    if (state.isAir()) continue;

                    // Only snow is limited to the corridor; the grass and isolated-block rules
                    // apply to every planned column. Snow outside the corridor falls through to
                    // the isolated-block test.
                    if (corridor && (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW))) {
                        // Snow in the corridor resting on air or on ice is
                        // removed.
                        BlockState below = world.getBlockState(nb.set(wx, y - 1, wz));
                        boolean onIce = below.is(Blocks.ICE) || below.is(Blocks.PACKED_ICE)
                                || below.is(Blocks.BLUE_ICE) || below.is(Blocks.FROSTED_ICE);
                        if (below.isAir() || onIce) {
                            world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            removed = true;
                        }
                    } else if (state.is(Blocks.GRASS_BLOCK)) {
                        // Grass covered by a full block becomes dirt.
                        BlockState above = world.getBlockState(nb.set(wx, y + 1, wz));
                        // nb still points at the block above, which is the position its shape is
                        // tested at.
                        if (above.isCollisionShapeFullBlock(world, nb)) {
                            world.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
                            removed = true;
                        }
                    } else if (state.getFluidState().isEmpty() && isolated(world, nb, wx, y, wz)) {
                        // A non-fluid block with air on every side is
                        // stripped.
                        world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        removed = true;
                    }
                }
            }
        }

        // Remove trees rooted in the channel.
        removed |= cleanChannelTrees(world, engine, cached, minX, minZ);

        return changed || removed;
    }

    /**
     * Removes trees whose lowest log sits near the water surface of a
     * channel column in or around this chunk: logs at or below the water
     * become water, the rest air, and leaves no longer attached to a log are
     * cleared. Channel columns without such a trunk may instead clear up to
     * {@value #ORPHAN_CLUSTERS_MAX} leaf clusters hanging over the water.
     */
    private boolean cleanChannelTrees(WorldGenLevel world, RiverEngine engine, ColumnPlan[] cached, int minX, int minZ) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        boolean any = false;
        int orphanClusters = 0;
        // World bounds inside which orphaned leaves may be cleared.
        int wx0 = minX - 16;
        // The bounds span this chunk plus 16 blocks on each side, e.g. minX 32 gives 16 to 63, so
        // leaves are cleared only within the surrounding 3x3 chunk area.
        int wx1 = minX + 31;
        int wz0 = minZ - 16;
        int wz1 = minZ + 31;

        // Scan a margin outside the chunk so trunks rooted just past its
        // edge are found too; plans outside the chunk are computed directly.
        for (int dx = -TRUNK_SCAN_MARGIN; dx < 16 + TRUNK_SCAN_MARGIN; dx++) {
            for (int dz = -TRUNK_SCAN_MARGIN; dz < 16 + TRUNK_SCAN_MARGIN; dz++) {
                int wx = minX + dx;
                int wz = minZ + dz;
                // The cache only covers this chunk, indexed dx * 16 + dz; columns in the margin
                // are always planned directly.
                ColumnPlan plan = (cached != null && dx >= 0 && dx < 16 && dz >= 0 && dz < 16)
                        ? cached[dx * 16 + dz] : engine.plan(wx, wz);
                if (plan == null) plan = engine.plan(wx, wz);
                if (plan == ColumnPlan.NONE || !plan.inChannel()) continue;
                int waterY = plan.waterSurfaceY();
                // Only columns holding fluid at or just below the water
                // surface are entry points.
                if (world.getBlockState(probe.set(wx, waterY, wz)).getFluidState().isEmpty()
                        && world.getBlockState(probe.set(wx, waterY - 1, wz)).getFluidState().isEmpty()) continue;

                int base = Integer.MIN_VALUE;
                // The first log found going upward is the lowest one, e.g. waterY 62 scans 56 to
                // 64.
                for (int y = waterY - TRUNK_ROOT_DEPTH; y <= waterY + 2; y++) {
                    if (world.getBlockState(probe.set(wx, y, wz)).is(BlockTags.LOGS)) {
                        base = y;
                        break;
                    }
                }
                // Flood the trunk from its lowest log; trunks that are too
                // large are left alone.
                if (base != Integer.MIN_VALUE) {
                    List<BlockPos> logs = collectTrunk(world, wx, base, wz);
                    if (logs != null) {
                        for (BlockPos log : logs) {
                            // Logs at or below the water surface become
                            // water, the rest air.
                            world.setBlock(log,
                                    log.getY() <= waterY
                                            ? Blocks.WATER.defaultBlockState()
                                            : Blocks.AIR.defaultBlockState(),
                                    Block.UPDATE_CLIENTS);
                        }
                        // Clear the leaves the removed trunk left behind.
                        cullOrphanLeaves(world, wx, base + 4, wz, wx0, wx1, wz0, wz1);
                        any = true;
                    }
                } else if (orphanClusters < ORPHAN_CLUSTERS_MAX) {
                    // No trunk here: clear the first leaf cluster above the
                    // water if it is cut off from every log.
                    for (int y = waterY + 1; y <= waterY + ORPHAN_LEAF_REACH; y++) {
                        if (world.getBlockState(probe.set(wx, y, wz)).is(BlockTags.LEAVES)) {
                            if (cullOrphanLeaves(world, wx, y, wz, wx0, wx1, wz0, wz1)) any = true;
                            // Every cluster tried counts toward the limit, whether or not anything
                            // was cleared.
                            orphanClusters++;
                            break;
                        }
                    }
                }
            }
        }
        return any;
    }

    /**
     * Flood-fills connected logs (diagonals included) from
     * {@code (wx, base, wz)}, limited to {@value #TRUNK_FLOOD_RADIUS} blocks
     * horizontally and from two blocks below {@code base} to
     * {@value #TRUNK_FLOOD_HEIGHT} above it. Returns {@code null} if more
     * than {@value #TRUNK_FLOOD_MAX} logs are found.
     */
    private static List<BlockPos> collectTrunk(WorldGenLevel world, int wx, int base, int wz) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        List<BlockPos> logs = new ArrayList<>();
        BlockPos start = new BlockPos(wx, base, wz);
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            // Non-log positions are still marked as seen, so each position is read at most once;
            // they simply spread no further.
            if (!world.getBlockState(cur).is(BlockTags.LOGS)) continue;
            logs.add(cur);
            // Stops as soon as the count exceeds the limit, so a large trunk is never partly
            // removed.
            if (logs.size() > TRUNK_FLOOD_MAX) return null;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dxo = -1; dxo <= 1; dxo++) {
                    for (int dzo = -1; dzo <= 1; dzo++) {
                        if (dy == 0 && dxo == 0 && dzo == 0) continue;
                        BlockPos nx = cur.offset(dxo, dy, dzo);
                        // Bounds are measured from the starting column and base, not from the
                        // current log, so the flood stays inside a fixed box.
                        if (Math.abs(nx.getX() - wx) > TRUNK_FLOOD_RADIUS || Math.abs(nx.getZ() - wz) > TRUNK_FLOOD_RADIUS) continue;
                        if (nx.getY() < base - 2 || nx.getY() > base + TRUNK_FLOOD_HEIGHT) continue;
                        if (seen.add(nx)) queue.add(nx);
                    }
                }
            }
        }
        return logs;
    }

    /**
     * Within a box of {@value #LEAF_BOX_RADIUS} blocks around the center,
     * clipped horizontally to the given world bounds,
     * spreads from every log through face-adjacent leaves for up to
     * {@value #LEAF_ATTACH_DISTANCE} steps, then removes every unreached,
     * non-persistent leaf that lies inside the given world bounds.
     *
     * @return whether any leaf was removed
     */
    private static boolean cullOrphanLeaves(WorldGenLevel world, int cx, int cy, int cz, int wx0, int wx1, int wz0, int wz1) {
        int x0 = Math.max(cx - LEAF_BOX_RADIUS, wx0), x1 = Math.min(cx + LEAF_BOX_RADIUS, wx1);
        int z0 = Math.max(cz - LEAF_BOX_RADIUS, wz0), z1 = Math.min(cz + LEAF_BOX_RADIUS, wz1);
        int y0 = cy - LEAF_BOX_RADIUS, y1 = cy + LEAF_BOX_RADIUS;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        Set<Long> leaves = new HashSet<>();
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        Set<Long> reached = new HashSet<>();

        // Collect the leaves in the box; logs seed the search.
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    BlockState s = world.getBlockState(probe.set(x, y, z));
                    if (s.is(BlockTags.LEAVES)) {
                        leaves.add(BlockPos.asLong(x, y, z));
                    } else if (s.is(BlockTags.LOGS)) {
                        // Only logs inside the box seed the search, so a leaf attached to a log
                        // outside the box counts as unreached.
                        queue.add(new long[]{BlockPos.asLong(x, y, z), 0});
                    }
                }
            }
        }
        // With no leaves in the box there is nothing to cull, so the spread is skipped.
        if (leaves.isEmpty()) return false;

        while (!queue.isEmpty()) {
            long[] cur = queue.poll();
            // Distance 0 is a log; stop spreading at the attach distance.
            if (cur[1] >= LEAF_ATTACH_DISTANCE) continue;
            int x = BlockPos.getX(cur[0]);
            int y = BlockPos.getY(cur[0]);
            int z = BlockPos.getZ(cur[0]);
            for (int face = 0; face < 6; face++) {
                int nx = x + (face == 0 ? 1 : face == 1 ? -1 : 0);
                int ny = y + (face == 2 ? 1 : face == 3 ? -1 : 0);
                int nz = z + (face == 4 ? 1 : face == 5 ? -1 : 0);
                long k = BlockPos.asLong(nx, ny, nz);
                // Adding to the reached set first ensures each leaf is queued at most once.
                if (leaves.contains(k) && reached.add(k)) {
                    queue.add(new long[]{k, cur[1] + 1});
                }
            }
        }

        boolean any = false;
        for (long k : leaves) {
            if (reached.contains(k)) continue;
            int lx = BlockPos.getX(k);
            int lz = BlockPos.getZ(k);
            // Only clear leaves inside the given bounds.
            if (lx < wx0 || lx > wx1 || lz < wz0 || lz > wz1) continue;
            probe.set(lx, BlockPos.getY(k), lz);
            BlockState s = world.getBlockState(probe);
            // Leaves flagged persistent are kept; leaves without that property are treated as
            // non-persistent and removed.
            if (s.hasProperty(LeavesBlock.PERSISTENT) && s.getValue(LeavesBlock.PERSISTENT)) {
                continue;
            }
            world.setBlock(probe, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            any = true;
        }
        return any;
    }

    /**
     * Repaints every 4x4 biome cell of the chunk that contains a channel
     * column, from {@value #REBIOME_BELOW} blocks below to
     * {@value #REBIOME_ABOVE} blocks above its water surface, with the river
     * biome picked for the chunk ({@code minecraft:river} unless a climate
     * variant applies).
     *
     * @return whether any biome cell was set
     */
    private static boolean rebiomeStreams(WorldGenLevel world, RiverEngine engine, ColumnPlan[] cached, int minX, int minZ) {
        Registry<Biome> biomeReg = world.registryAccess().lookup(Registries.BIOME).orElse(null);
        // Without a biome registry, or without the plain river biome, nothing is repainted.
        if (biomeReg == null) return false;
        ResourceKey<Biome> riverKey = ResourceKey.create(Registries.BIOME,
                Identifier.fromNamespaceAndPath("minecraft", "river"));
        Holder<Biome> river = biomeReg.get(riverKey).orElse(null);
        if (river == null) return false;
        // The variant is chosen once per chunk, from the biome sampled at the chunk centre at sea
        // level, not at the stream's own height.
        Holder<Biome> streamRiver = pickRiverBiome(world, biomeReg, minX + 8, minZ + 8, world.getSeaLevel(), river);

        // The chunk coordinates come from the block minimums, e.g. minX -16 gives chunk -1.
        ChunkAccess chunk = world.getChunk(minX >> 4, minZ >> 4);
        boolean any = false;
        for (int cx = 0; cx < 4; cx++) {
            for (int cz = 0; cz < 4; cz++) {
                // The first channel column found in the cell gives its
                // water surface.
                int surface = Integer.MIN_VALUE;
                // Both loops stop as soon as a channel column sets the surface.
                for (int bx = 0; bx < 4 && surface == Integer.MIN_VALUE; bx++) {
                    for (int bz = 0; bz < 4 && surface == Integer.MIN_VALUE; bz++) {
                        int dx = cx * 4 + bx;
                        int dz = cz * 4 + bz;
                        ColumnPlan plan = cached != null ? cached[dx * 16 + dz] : null;
                        if (plan == null) plan = engine.plan(minX + dx, minZ + dz);
                        if (plan != ColumnPlan.NONE && plan.inChannel()) {
                            surface = plan.waterSurfaceY();
                        }
                    }
                }
                if (surface == Integer.MIN_VALUE) continue;
                // Quart coordinates are floor(y/4): cover every quart
                // touching [surface - REBIOME_BELOW, surface + REBIOME_ABOVE].
                int loY = surface - REBIOME_BELOW;
                int hiY = surface + REBIOME_ABOVE;
                // Masking with ~3 floors to a multiple of four also for negative Y, e.g. loY 50
                // gives 48 and loY -7 gives -8, so the lowest quart touching the range is
                // included; the loop ends once y passes hiY.
                for (int y = loY & ~3; y <= hiY; y += 4) {
                    if (setBiomeCell(chunk, cx, y, cz, streamRiver)) {
                        any = true;
                    }
                }
            }
        }
        return any;
    }

    /**
     * Picks the river variant for the biome sampled at the given position:
     * the first {@link #CLIMATE_RIVERS} entry whose tag matches and whose
     * variant is registered, otherwise {@code fallback}.
     */
    private static Holder<Biome> pickRiverBiome(WorldGenLevel world, Registry<Biome> reg, int cx, int cz, int y, Holder<Biome> fallback) {
        // Block coordinates are shifted to quart coordinates, one sample per 4x4x4 cell.
        Holder<Biome> local = world.getUncachedNoiseBiome(cx >> 2, y >> 2, cz >> 2);
        for (var row : CLIMATE_RIVERS) {
            if (!local.is(row.getKey())) continue;
            Holder<Biome> variant = reg.get(row.getValue()).orElse(null);
            if (variant != null) return variant;
        }
        return fallback;
    }

    private static boolean setBiomeCell(ChunkAccess chunk, int localCx, int blockY, int localCz, Holder<Biome> biome) {
        int secIdx = chunk.getSectionIndex(blockY);
        // Heights outside the chunk's sections have no cell to paint and count as unchanged.
        if (secIdx < 0 || secIdx >= chunk.getSections().length) return false;
        LevelChunkSection section = chunk.getSection(secIdx);
        @SuppressWarnings("unchecked")
        PalettedContainer<Holder<Biome>> biomes = (PalettedContainer<Holder<Biome>>) (PalettedContainer<?>) section.getBiomes();
        // The quart within the section is (blockY >> 2) & 3, e.g. blockY 50 gives quart 12 and
        // local index 0; this is set for every cell whether or not it already held the biome.
        biomes.getAndSet(localCx, (blockY >> 2) & 3, localCz, biome);
        return true;
    }

    /**
     * Whether all six neighbours of {@code (x, y, z)} are air.
     * {@code nb} is a caller-owned scratch cursor.
     */
    private static boolean isolated(WorldGenLevel world, BlockPos.MutableBlockPos nb,
                                    int x, int y, int z) {
        return world.getBlockState(nb.set(x, y - 1, z)).isAir()
                && world.getBlockState(nb.set(x, y + 1, z)).isAir()
                && world.getBlockState(nb.set(x - 1, y, z)).isAir()
                && world.getBlockState(nb.set(x + 1, y, z)).isAir()
                && world.getBlockState(nb.set(x, y, z - 1)).isAir()
                && world.getBlockState(nb.set(x, y, z + 1)).isAir();
    }
}
