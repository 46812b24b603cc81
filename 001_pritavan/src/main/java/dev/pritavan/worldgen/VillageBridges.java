/*
 * Lays plank decks and log posts under terrain-following village pieces that sit over river or
 * lake water in one chunk. placeBridges walks every structure start the chunk references and keeps
 * the pieces that reach a 20×20 grid made of the chunk plus a two-block margin. Readable template
 * footprints mark post cells in that grid, and otherwise the bounding box marks deck cells. Each
 * of the chunk's own 256 columns then gets a deck block or a post, if it is over water and its
 * surface block is a thin crust or has fluid above it. Reflective template and palette lookups are
 * cached in shared concurrent maps and volatile fields.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Builds decks and posts where terrain-following village pieces lie over river or lake water.
 *
 * <p>Pieces are found through the chunk's structure references. Where a piece's template can
 * be read, its ground-level (y=0) footprint marks the covered columns; otherwise the piece's
 * bounding box does. Decks and posts use a wood picked from the structure's id and its first
 * pool element.</p>
 */
final class VillageBridges {

    private VillageBridges() {}

    /**
     * The deck block is written at deck height and the post block fills post columns; the name
     * only appears in the diagnostic log line.
     */
    private record Wood(String name, BlockState deck, BlockState post) {}

    private static Wood createWood(String name, Block planks, Block log) {
        return new Wood(name, planks.defaultBlockState(), log.defaultBlockState());
    }

    /**
     * Substrings are tested in a fixed order and the first match wins, so "snowy_dark_oak" yields
     * dark oak, not spruce, and "village_taiga" yields spruce. A null or unmatched id falls
     * through to oak.
     */
    private static Wood woodForStructure(String id) {
        String path = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (path.contains("desert") || path.contains("sandstone"))
            return createWood("sandstone", Blocks.SMOOTH_SANDSTONE, Blocks.CUT_SANDSTONE);
        if (path.contains("dark_oak") || path.contains("dark_forest") || path.contains("roofed"))
            return createWood("dark oak", Blocks.DARK_OAK_PLANKS, Blocks.DARK_OAK_LOG);
        if (path.contains("mangrove"))
            return createWood("mangrove", Blocks.MANGROVE_PLANKS, Blocks.MANGROVE_LOG);
        if (path.contains("cherry"))
            return createWood("cherry", Blocks.CHERRY_PLANKS, Blocks.CHERRY_LOG);
        if (path.contains("spruce") || path.contains("taiga") || path.contains("snow") || path.contains("tundra")
                || path.contains("frozen") || path.contains("ice_spikes") || path.contains("icy") || path.contains("grove"))
            return createWood("spruce", Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_LOG);
        if (path.contains("acacia") || path.contains("savanna") || path.contains("badlands") || path.contains("mesa"))
            return createWood("acacia", Blocks.ACACIA_PLANKS, Blocks.ACACIA_LOG);
        if (path.contains("birch"))
            return createWood("birch", Blocks.BIRCH_PLANKS, Blocks.BIRCH_LOG);
        if (path.contains("jungle") || path.contains("bamboo") || path.contains("tropic"))
            return createWood("jungle", Blocks.JUNGLE_PLANKS, Blocks.JUNGLE_LOG);
        return createWood("oak", Blocks.OAK_PLANKS, Blocks.OAK_LOG);
    }

    /**
     * Walks from the element's class up through its superclasses and takes the first declared
     * method that maps a StructureTemplateManager to a StructureTemplate. Returns null if no
     * method exists or the call throws.
     */
    private static StructureTemplate loadElementTemplate(StructurePoolElement element, StructureTemplateManager manager) {
        // Find a declared method that accepts a StructureTemplateManager and returns a StructureTemplate.
        Optional<Method> found = templateMethodCache.get(element.getClass());
        // A null entry means this class has not been searched yet. An empty Optional records a
        // failed search, so each class is scanned only once. Two threads may both scan, but they
        // store equal results.
        if (found == null) {
            Method match = null;
            for (Class<?> cls = element.getClass(); cls != null && cls != Object.class && match == null;
                    cls = cls.getSuperclass()) {
                for (Method m : cls.getDeclaredMethods()) {
                    if (m.getReturnType() == StructureTemplate.class && m.getParameterCount() == 1
                            && m.getParameterTypes()[0] == StructureTemplateManager.class) {
                        try {
                            m.setAccessible(true);
                            match = m;
                        } catch (RuntimeException ignored) {
                            // not accessible; go on with the superclass
                            match = null;
                        }
                        // Ends the scan of this class either way; if setAccessible failed, match
                        // is still null and the outer loop moves on to the superclass.
                        break;
                    }
                }
            }
            found = Optional.ofNullable(match);
            templateMethodCache.put(element.getClass(), found);
        }
        if (found.isEmpty()) return null;
        try {
            return (StructureTemplate) found.get().invoke(element, manager);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Uses the same lazy pattern as the element lookup: it searches once for a public no-argument
     * MinecraftServer method returning StructureTemplateManager and caches the outcome, including
     * a miss.
     */
    private static StructureTemplateManager getTemplateManager(MinecraftServer server) {
        Optional<Method> found = templateManagerMethod;
        if (found == null) {
            Method match = null;
            for (Method m : MinecraftServer.class.getMethods()) {
                if (m.getParameterCount() == 0 && m.getReturnType() == StructureTemplateManager.class) {
                    match = m;
                    break;
                }
            }
            found = Optional.ofNullable(match);
            templateManagerMethod = found;
        }
        if (found.isEmpty()) return null;
        try {
            return (StructureTemplateManager) found.get().invoke(server);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** A template's ground-level (y=0) footprint: extent and which cells are material. */
    private record Footprint(int sizeX, int sizeZ, boolean[] cells) {}

    /**
     * Both caches are keyed by identity-style instances (template objects, element classes) and
     * are never cleared, so they grow with the distinct templates and classes seen.
     */
    private static final Map<StructureTemplate, Footprint> footprintCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> templateMethodCache = new ConcurrentHashMap<>();
    /**
     * Stays null until a probe finds the palette list field, then is reused for every template.
     */
    private static volatile Field paletteField;
    /**
     * Once set it is never cleared, so from then on every footprint is empty and all pieces take
     * the bounding-box path.
     */
    private static volatile boolean fieldLookupFailed;
    private static volatile Optional<Method> templateManagerMethod;

    /** How far below the deck a post searches for solid ground. */
    private static final int postReach = 40;
    /** Posts stand on every third column across the end of a deck run. */
    private static final int postSpacing = 3;
    /** How far to search for a lake when none lies at the column itself. */
    private static final int lakeSearchRadius = 8;
    /**
     * A margin of 2 lets isPostCell read up to two cells past any chunk column without leaving the
     * grid.
     */
    private static final int margin = 2;
    private static final int edgeMargin = 2;
    /**
     * That is 20 cells per side: 16 chunk columns plus 2 on each side.
     */
    private static final int regionSize = 16 + 2 * margin;
    /**
     * Read once at class load from a JVM system property; when true, each chunk that gets decks
     * logs a summary.
     */
    private static final boolean diagnosticsEnabled = Boolean.getBoolean("pritavan.caldiag");

    /**
     * Sentinel compared by identity at the fallback branch; it stands for both an unreadable
     * template and one with no material at y=0.
     */
    private static final Footprint emptyFootprint = new Footprint(0, 0, new boolean[0]);

    /**
     * Packs the y=0 layer into a row-major array indexed x + z*sizeX; for a 5×7 template a block
     * at (3,0,2) sets cell 3+2*5=13. Air, structure void, other layers and out-of-range positions
     * are skipped.
     */
    private static Footprint footprintOf(StructureTemplate template) {
        Footprint cached = footprintCache.get(template);
        if (cached != null) return cached;
        Footprint result = emptyFootprint;
        List<StructureTemplate.StructureBlockInfo> infos = readBlockInfos(template);
        if (infos != null) {
            int sizeX = template.getSize().getX();
            int sizeZ = template.getSize().getZ();
            // Math.max guards against a negative product so the array allocation cannot throw.
            boolean[] cells = new boolean[Math.max(0, sizeX * sizeZ)];
            boolean any = false;
            for (StructureTemplate.StructureBlockInfo info : infos) {
                BlockPos pos = info.pos();
                BlockState state = info.state();
                if (pos.getY() != 0 || state.isAir() || state.is(Blocks.STRUCTURE_VOID)) continue;
                if (pos.getX() < 0 || pos.getX() >= sizeX || pos.getZ() < 0 || pos.getZ() >= sizeZ) continue;
                cells[pos.getX() + pos.getZ() * sizeX] = true;
                any = true;
            }
            if (any) result = new Footprint(sizeX, sizeZ, cells);
        }
        // Empty results are cached too, so a template with nothing readable is not scanned again.
        footprintCache.put(template, result);
        return result;
    }

    /**
     * Reads the block list of a template's first palette by reflection; the palette field is
     * looked up once. After any failure this returns {@code null} from then on.
     */
    @SuppressWarnings("unchecked")
    private static List<StructureTemplate.StructureBlockInfo> readBlockInfos(StructureTemplate template) {
        // The field is found by probing the template passed in: the first non-static List field
        // whose value is non-empty and starts with a Palette.
        Field candidate;
        if (fieldLookupFailed) return null;
        try {
            candidate = paletteField;
            if (candidate == null) {
                for (Field f : StructureTemplate.class.getDeclaredFields()) {
                    if (!List.class.isAssignableFrom(f.getType()) || Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    if (f.get(template) instanceof List<?> list
                            && !list.isEmpty() && list.get(0) instanceof StructureTemplate.Palette) {
                        candidate = f;
                        break;
                    }
                }
                // A template whose lists are all empty leaves the field unknown without setting
                // the failure flag, so the next template probes again.
                if (candidate == null) return null;
                paletteField = candidate;
            }
            // Only the first palette is read; templates with several palette variants are judged
            // by that one alone.
            if (!(candidate.get(template) instanceof List<?> palettes) || palettes.isEmpty()) return null;
            if (!(palettes.get(0) instanceof StructureTemplate.Palette palette)) return null;
            return palette.blocks();
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any exception sets the flag for good. Later calls return null early, footprints stay
            // empty, and no cell is ever marked as a post cell.
            fieldLookupFailed = true;
            Constants.LOG.warn("Streams Reflowing: could not read where village paths lie ({}); "
                    + "bridges over streams will be built without posts.", e.toString());
            return null;
        }
    }

    /**
     * Lays decks and posts under terrain-following village pieces that lie over water in the
     * chunk starting at {@code originX,originZ}.
     *
     * @return {@code true} if any column was changed
     */
    static boolean placeBridges(WorldGenLevel world, RiverEngine engine, ColumnPlan[] plan,
                                int originX, int originZ) {
        if (!StreamsWorldgen.pieceRule()) return false;
        // originX is a chunk's minimum block x, so the shift gives its chunk coordinate;
        // originX=-32 gives chunkX=-2.
        int chunkX = originX >> 4;
        int chunkZ = originZ >> 4;
        ChunkAccess chunk = world.getChunk(chunkX, chunkZ);
        // Each structure maps to the packed chunk positions of its starts that this chunk touches.
        Map<Structure, LongSet> referenced = chunk.getAllReferences();
        if (referenced.isEmpty()) return false;
        // Work area: this chunk plus a margin on every side.
        int areaX = originX - margin;
        int areaZ = originZ - margin;
        // The grids are allocated only when the first overlapping piece appears; a null deck later
        // means nothing in the work area qualified.
        boolean[] deck = null;
        Wood[] woodAt = null;
        boolean[] post = null;
        StructureTemplateManager templateManager = null;
        for (Map.Entry<Structure, LongSet> entry : referenced.entrySet()) {
            LongIterator starts = entry.getValue().iterator();
            while (starts.hasNext()) {
                long packed = starts.nextLong();
                int startX = ChunkPos.getX(packed);
                int startZ = ChunkPos.getZ(packed);
                // Other start chunks are fetched without forcing generation, at STRUCTURE_STARTS
                // status; a null result skips that start.
                ChunkAccess startChunk = startX == chunkX && startZ == chunkZ
                        ? chunk
                        : world.getChunk(startX, startZ, ChunkStatus.STRUCTURE_STARTS, false);
                if (startChunk == null) continue;
                StructureStart start = startChunk.getStartForStructure(entry.getKey());
                if (start == null || !start.isValid()) continue;
                List<StructurePiece> pieces = start.getPieces();
                if (pieces == null || pieces.isEmpty()) continue;
                Wood wood = null;
                for (StructurePiece piece : pieces) {
                    if (!StreamsWorldgen.followsTerrain(piece)) continue;
                    BoundingBox bounds = piece.getBoundingBox();
                    // The piece's inclusive box must overlap the work area's columns areaX to
                    // areaX+19 on both axes.
                    if (bounds.maxX() < areaX || bounds.minX() >= areaX + regionSize) continue;
                    if (bounds.maxZ() < areaZ || bounds.minZ() >= areaZ + regionSize) continue;
                    PoolElementStructurePiece poolPiece = (PoolElementStructurePiece) piece;
                    if (deck == null) {
                        deck = new boolean[regionSize * regionSize];
                        woodAt = new Wood[regionSize * regionSize];
                        post = new boolean[regionSize * regionSize];
                        templateManager = getTemplateManager(world.getLevel().getServer());
                    }
                    // The wood is picked once per start from the structure id and the first
                    // piece's element text, and every piece of that start uses it.
                    if (wood == null) {
                        StructurePiece first = pieces.get(0);
                        String tag = first instanceof PoolElementStructurePiece firstPool
                                ? firstPool.getElement().toString() : "";
                        wood = woodForStructure(StreamsWorldgen.structureId(entry.getKey()) + " " + tag);
                    }
                    StructureTemplate template = templateManager == null
                            ? null : loadElementTemplate(poolPiece.getElement(), templateManager);
                    Footprint footprint = template == null ? emptyFootprint : footprintOf(template);
                    // Fallback pieces mark deck cells and only fill empty wood slots, so the first
                    // start to claim a cell keeps it. Footprint cells below overwrite the wood, so
                    // the last piece wins there.
                    if (footprint == emptyFootprint) {
                        // No template to read: lay every column the piece might occupy.
                        for (int x = Math.max(bounds.minX(), areaX);
                                x <= Math.min(bounds.maxX(), areaX + regionSize - 1); x++) {
                            for (int z = Math.max(bounds.minZ(), areaZ);
                                    z <= Math.min(bounds.maxZ(), areaZ + regionSize - 1); z++) {
                                int cell = (x - areaX) + (z - areaZ) * regionSize;
                                deck[cell] = true;
                                if (woodAt[cell] == null) woodAt[cell] = wood;
                            }
                        }
                        continue;
                    }
                    BlockPos position = poolPiece.getPosition();
                    for (int z = 0; z < footprint.sizeZ(); z++) {
                        for (int x = 0; x < footprint.sizeX(); x++) {
                            if (!footprint.cells()[x + z * footprint.sizeX()]) continue;
                            // Rotates the template cell about the template origin and then shifts
                            // it to the piece position; under CLOCKWISE_90, cell (3,0,1) becomes
                            // (-1,0,3).
                            BlockPos local = StructureTemplate.transform(new BlockPos(x, 0, z),
                                    Mirror.NONE, poolPiece.getRotation(), BlockPos.ZERO);
                            int lx = local.getX() + position.getX() - areaX;
                            int lz = local.getZ() + position.getZ() - areaZ;
                            // Footprint cells that land outside the 20×20 grid are dropped.
                            if (lx < 0 || lx >= regionSize || lz < 0 || lz >= regionSize) continue;
                            post[lx + lz * regionSize] = true;
                            woodAt[lx + lz * regionSize] = wood;
                        }
                    }
                }
            }
        }
        if (deck == null) return false;
        // Cells covered by template footprints or by fallback bounding boxes.
        boolean[] reinforced = new boolean[regionSize * regionSize];
        for (int cell = 0; cell < reinforced.length; cell++) reinforced[cell] = deck[cell] || post[cell];
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();

        int decked = 0;
        int posted = 0;
        Wood lastWood = null;
        // Only the chunk's own 16×16 columns are written; margin cells serve only as neighbours
        // for isPostCell.
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int lxDeck = lx + margin;
                int lzDeck = lz + margin;
                if (!deck[lxDeck + lzDeck * regionSize] && !post[lxDeck + lzDeck * regionSize]) continue;
                int x = originX + lx;
                int z = originZ + lz;
                // The plan array is indexed x-major, lx*16+lz; a missing entry is computed on
                // demand.
                ColumnPlan columnPlan = plan != null ? plan[lx * 16 + lz] : null;
                if (columnPlan == null) columnPlan = engine.planLean(x, z);
                int waterLevel;
                // NONE is a sentinel for no plan, so a column must have a real plan inside a
                // corridor to use the river surface.
                if (columnPlan != null && columnPlan != ColumnPlan.NONE && columnPlan.inCorridor()) {
                    waterLevel = columnPlan.waterSurfaceY();
                } else {
                    // Outside a river corridor: use a lake at or near the column.
                    Lake nearby = engine.lakeAt(x, z);
                    if (nearby == null) nearby = engine.lakeNear(x, z, lakeSearchRadius);
                    if (nearby == null) continue;
                    waterLevel = nearby.level();
                }
                // WORLD_SURFACE_WG gives the first free y, so subtracting one gives the topmost
                // block.
                int ground = world.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                BlockState groundState = world.getBlockState(scratch.set(x, ground, z));
                if (!isSolidSupport(world, scratch, groundState)) continue;

                // Does the deck need support? (Nothing solid directly underneath.)
                BlockState below = world.getBlockState(above.set(x, ground - 1, z));
                // The surface block needs support when the block beneath it is air, fluid or
                // replaceable, which makes it a thin crust over a gap or water.
                boolean needsDeck = below.isAir() || !below.getFluidState().isEmpty() || below.canBeReplaced();
                // Fluid right above the surface block.
                boolean overFlow = !world.getFluidState(above.set(x, ground + 1, z)).isEmpty();
                if (!needsDeck && !overFlow) continue;
                // The deck sits at least two blocks above the water surface.
                int deckY = Math.max(ground, waterLevel + 2);
                Wood columnWood = woodAt[lxDeck + lzDeck * regionSize];
                lastWood = columnWood;

                // A raised deck replaces the old surface block with the water below it, or with air.
                if (deckY != ground && needsDeck) {
                    BlockState underlay = ground <= waterLevel && !below.getFluidState().isEmpty()
                            ? below : air;
                    world.setBlock(scratch.set(x, ground, z), underlay, Block.UPDATE_CLIENTS);
                }

                // Posts only on template footprint cells outside fallback areas, at the ends of deck runs.
                if (post[lxDeck + lzDeck * regionSize] && !deck[lxDeck + lzDeck * regionSize]
                        && isPostCell(reinforced, lxDeck, lzDeck, x, z)) {
                    // The post runs from the first solid block below (at most postReach down)
                    // to one block above the deck.
                    int stop = deckY - postReach;
                    // Scans down from just under the deck; the first solid, non-fluid,
                    // non-replaceable block sets the post's base one above it. With deckY 65 and
                    // solid ground at 58, logs fill 59 through 66.
                    for (int y = deckY - 1; y >= deckY - postReach; y--) {
                        BlockState state = world.getBlockState(above.set(x, y, z));
                        if (!state.isAir() && state.getFluidState().isEmpty() && !state.canBeReplaced()) {
                            stop = y + 1;
                            break;
                        }
                    }
                    for (int y = stop; y <= deckY + 1; y++) {
                        world.setBlock(scratch.set(x, y, z), columnWood.post(), Block.UPDATE_CLIENTS);
                    }
                    posted++;
                } else {
                    // Plain deck column: a single block at deck height.
                    world.setBlock(scratch.set(x, deckY, z), columnWood.deck(), Block.UPDATE_CLIENTS);
                    // Remove a block on top of the deck that cannot survive there.
                    BlockState aboveDeck = world.getBlockState(scratch.set(x, deckY + 1, z));
                    if (!aboveDeck.isAir() && aboveDeck.getFluidState().isEmpty()
                            && !aboveDeck.canSurvive(world, scratch)) {
                        world.setBlock(scratch, air, Block.UPDATE_CLIENTS);
                    }
                }
                // Post columns are counted here as well, so decked counts all changed columns and
                // posted is a subset of it.
                decked++;
            }
        }
        // The wood named in the log is only the last column's, even when a chunk mixes several
        // woods.
        if (diagnosticsEnabled && decked > 0) {
            Constants.LOG.info(
                    "[SR-BRIDGE] chunk ({},{}): {} deck columns, {} of them posts, in {}",
                    chunkX, chunkZ, decked, posted, lastWood == null ? "?" : lastWood.name());
        }
        return decked > 0;
    }

    /** Solid, collidable ground that is neither fluid, replaceable, leaves nor logs. */
    private static boolean isSolidSupport(WorldGenLevel world, BlockPos pos, BlockState state) {
        return !state.isAir() && state.getFluidState().isEmpty()
                && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)
                && !state.canBeReplaced()
                && !state.getCollisionShape(world, pos).isEmpty();
    }

    /**
     * Whether a post stands at this cell: where a run of at least two further cells ends at
     * open space, on every {@link #postSpacing}-th column across that end.
     */
    private static boolean isPostCell(boolean[] cells, int x, int z, int wx, int wz) {
        // Callers pass grid coordinates from 2 to 17, so every ±1 and ±2 read here falls within 0
        // to 19. North is z-1, south z+1, west x-1 and east x+1.
        boolean openNorth = !cells[x + (z - 1) * regionSize];
        boolean openSouth = !cells[x + (z + 1) * regionSize];
        boolean openWest = !cells[x - 1 + z * regionSize];
        boolean openEast = !cells[x + 1 + z * regionSize];
        // A run along z ends here; its end row spreads along x.
        boolean alongZ = openNorth && cells[x + (z + 1) * regionSize] && cells[x + (z + 2) * regionSize]
                || openSouth && cells[x + (z - 1) * regionSize] && cells[x + (z - 2) * regionSize];
        // A run along x ends here; its end row spreads along z.
        boolean alongX = openWest && cells[x + 1 + z * regionSize] && cells[x + 2 + z * regionSize]
                || openEast && cells[x - 1 + z * regionSize] && cells[x - 2 + z * regionSize];
        // Where two runs end at a corner, the diagonal sum spaces the posts; wx=5 and wz=4 give 9,
        // which is 0 mod 3, so a post stands there. floorMod keeps negative world coordinates on
        // the same pattern, so wx=-3 also gives 0.
        if (alongZ && alongX) return Math.floorMod(wx + wz, postSpacing) == 0;
        if (alongZ) return Math.floorMod(wx, postSpacing) == 0;
        return alongX && Math.floorMod(wz, postSpacing) == 0;
    }
}
