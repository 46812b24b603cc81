package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.core.math.Hashing;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Client side of the stream biome's tints.
 *
 * Inside the stream biome, water, grass and foliage colors are taken from the
 * nearest non-stream ("land") biome instead of the stream biome itself. Sources
 * are resolved per 8×8-block grid cell from a node map that is filled as chunks
 * arrive on the client, and colors are blended bilinearly between the four
 * nearest cell centers. Cells whose search ran into cells without nodes fall
 * back to the stream biome's own colors and are retried later.
 */
public final class StreamTint {
    /** The mod's stream biome. */
    public static final ResourceKey<Biome> STREAM_BIOME =
        ResourceKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("pritavan", "stream"));

    /**
     * 8 blocks per cell gives exactly 2×2 cells per 16-block chunk, which onChunkArrived relies
     * on.
     */
    private static final int GRID = 8;
    private static final int MAX_RINGS = 6;
    /**
     * The search reaches 24 cells, i.e. 192 blocks, in each direction.
     */
    private static final int COARSE_RINGS = 24; // ring limit of the node search
    /**
     * Past this size the whole cache is cleared rather than evicted entry by entry.
     */
    private static final int MAX_ENTRIES = 32768;
    public enum Kind { WATER, GRASS, FOLIAGE }
    /** Cell source cache, keyed by packed (gx, gz) long. Values: a Biome (the
     *  nearest land source), NO_LAND (no land node within reach) or INCOMPLETE
     *  (the search met cells without nodes; retried later). Missing = never
     *  queried. */
    private static final ConcurrentHashMap<Long, Object> CACHE = new ConcurrentHashMap<>();
    /**
     * Sentinels are compared by identity and are never Biome instances.
     */
    private static final Object NO_LAND = new Object();
    /** Marks a cell whose search met cells without nodes: its surface section is
     *  parked in RETRY and the cell resolves to our own biome until then. */
    private static final Object INCOMPLETE = new Object();
    /** Our biome instance, memoised per level by ourBiome. */
    private static volatile Biome oursInstance;
    /**
     * Only compared by identity against the current level.
     */
    private static volatile Object oursLevel;
    private static long cellKey(int gx, int gz) {
        // gz is masked so a negative value cannot sign-extend into the high half and overwrite
        // gx's bits.
        return Hashing.mix(((long) gx << 32) ^ (gz & 0xFFFFFFFFL));
    }

    /** Logs a 7×7 map of the cached cell sources around the player, a legend of
     *  the source biomes and samples of unresolved cells lying in our biome. */
    public static void debugMap() {
        ClientLevel level = Minecraft.getInstance().level;
        LocalPlayer player = Minecraft.getInstance().player;
        if (level == null || player == null) return;
        int pgx = Math.floorDiv((int) Math.floor(player.getX()), GRID);
        int pgz = Math.floorDiv((int) Math.floor(player.getZ()), GRID);
        Biome ours = ourBiome(level);
        Constants.LOG.info(
            "[SR-TINTCLIENT] around cell ({},{}) oursRegistered={} cache={} retryBacklog={}",
            pgx, pgz, ours != null, CACHE.size(), RETRY.size());
        StringBuilder samples = new StringBuilder();
        LinkedHashMap<Biome, Character> letters = new LinkedHashMap<>();
        for (int gz = pgz - 3; gz <= pgz + 3; gz++) {
            StringBuilder row = new StringBuilder();
            for (int gx = pgx - 3; gx <= pgx + 3; gx++) {
                long key = cellKey(gx, gz);
                Object hit = CACHE.get(key);
                char c;
                if (hit == null) c = '.'; // never queried
                else if (hit == NO_LAND) c = 'N'; // queried, no land source found
                else if (hit == INCOMPLETE) c = 'i'; // queried, search met cells without nodes
                else {
                    var biome = (Biome) hit;
                    // Letters follow first-seen order and wrap after 26, so two biomes can share a
                    // letter.
                    c = letters.computeIfAbsent(biome, b -> (char) ('a' + letters.size() % 26));
                }
                // Cells without a cached source that lie in our biome: run the node search now.
                if (c == '.' || c == 'N') {
                    int cx = gx * GRID + GRID / 2;
                    int cz = gz * GRID + GRID / 2;
                    // One below the motion-blocking height, which is the top blocking block.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz) - 1;
                    boolean cellIsOurs = level.getBiome(new BlockPos(cx, y, cz)).value() == ours;
                    if (cellIsOurs) {
                        boolean[] inc = new boolean[]{false};
                        Biome found = nodeSpiral(gx, gz, inc);
                        // R: cached as having no land but a search now finds some. f: never
                        // queried, found. i: still incomplete. Otherwise N. These searches do not
                        // write to the cache.
                        c = found != null ? (c == 'N' ? 'R' : 'f') : inc[0] ? 'i' : 'N';
                        if (samples.length() < 700)
                            samples.append(String.format(" (%d,%d %c y=%d found=%s inc=%b)", cx, cz, c, y,
                                found == null ? "-" : found.toString().hashCode() % 1000, inc[0]));
                    }
                }
                row.append(c);
            }
            Constants.LOG.info("[SR-TINTCLIENT]   {}", row);
        }
        Registry<Biome> reg = level.registryAccess()
            .lookup(Registries.BIOME).orElse(null);
        for (Map.Entry<Biome, Character> entry : letters.entrySet()) {
            String name = reg != null ? String.valueOf(reg.getKey(entry.getKey())) : "?";
            Constants.LOG.info(
                "[SR-TINTCLIENT] legend {} = {} water=#{} grass=#{}",
                entry.getValue(), name, Integer.toHexString(entry.getKey().getWaterColor()),
                Integer.toHexString(entry.getKey().getGrassColor(0, 0)));
        }
        if (ours != null)
            Constants.LOG.info(
                "[SR-TINTCLIENT] ours registered water=#{} (the fallback blue)",
                Integer.toHexString(ours.getWaterColor()));
        Constants.LOG.info(
            "[SR-TINTCLIENT] other: N=cached-noland(FALLBACK BLUE) R=stale-noland-would-fix f=uncached-would-find i=incomplete(unloaded) .=dry/never-queried; samples:{}", samples);
    }

    private StreamTint() {}

    /** Drops all cached sources, nodes, pending retries and the biome memo. */
    public static void clear() {
        CACHE.clear();
        NODES.clear();
        RETRY.clear();
        oursInstance = null;
        oursLevel = null;
    }

    /** Wraps a color resolver so that positions in our biome take their color
     *  from the surrounding land biomes; other biomes go to the delegate. */
    public static ColorResolver wrap(ColorResolver delegate, Kind kind) {
        // A null delegate yields a null resolver.
        if (delegate == null) return null;
        return (biome, x, z) -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || biome != ourBiome(level))
                return delegate.getColor(biome, x, z);
            // Bilinear blend of the 2×2 nearest grid-cell centers.
            int xi = (int) Math.floor(x), zi = (int) Math.floor(z);
            int gx = Math.floorDiv(xi, GRID), gz = Math.floorDiv(zi, GRID);
            // Offset from the cell center in cell units, in [-0.5, 0.5). For x=9, gx=1, the center
            // is 12 and fx=-0.375, giving x0=0 and tx=0.625 between centers 4 and 12.
            double fx = (x - (gx * GRID + GRID / 2.0)) / GRID;
            double fz = (z - (gz * GRID + GRID / 2.0)) / GRID;
            int x0 = fx < 0 ? gx - 1 : gx, z0 = fz < 0 ? gz - 1 : gz;
            double tx = fx < 0 ? fx + 1 : fx, tz = fz < 0 ? fz + 1 : fz;
            int c00 = cellColor(level, biome, kind, x0, z0, x, z);
            int c10 = cellColor(level, biome, kind, x0 + 1, z0, x, z);
            int c01 = cellColor(level, biome, kind, x0, z0 + 1, x, z);
            int c11 = cellColor(level, biome, kind, x0 + 1, z0 + 1, x, z);
            // Equal corners return c00 unchanged, including its top byte, which lerp2 would drop.
            if (c00 == c10 && c00 == c01 && c00 == c11) return c00;
            return lerp2(c00, c10, c01, c11, tx, tz);
        };
    }

    /** Color of the given kind from the source biome of grid cell (gx, gz),
     *  falling back to {@code self} when the cell has no land source. */
    private static int cellColor(ClientLevel level, Biome self, Kind kind, int gx, int gz, double x, double z) {
        // The source is looked up at the cell center, so every position in a cell shares it. Grass
        // color is still sampled at the actual x, z.
        Biome land = landBiomeAt(level, gx * GRID + GRID / 2, gz * GRID + GRID / 2);
        var src = land != null ? land : self;
        return switch (kind) {
            case WATER -> src.getWaterColor();
            case GRASS -> src.getGrassColor(x, z);
            case FOLIAGE -> src.getFoliageColor();
        };
    }

    private static int lerp2(int c00, int c10, int c01, int c11, double tx, double tz) {
        int r = blendChannel(c00, 16, c10, c01, c11, tx, tz);
        int g = blendChannel(c00, 8, c10, c01, c11, tx, tz);
        int b = blendChannel(c00, 0, c10, c01, c11, tx, tz);
        // Only the low 24 bits are set; the top byte is always zero.
        return (r << 16) | (g << 8) | b;
    }

    private static int blendChannel(int c00, int shift, int c10, int c01, int c11, double tx, double tz) {
        double top = ((c00 >> shift) & 0xFF) * (1 - tx) + ((c10 >> shift) & 0xFF) * tx;
        double bottom = ((c01 >> shift) & 0xFF) * (1 - tx) + ((c11 >> shift) & 0xFF) * tx;
        int blended = (int) Math.round(top * (1 - tz) + bottom * tz);
        return blended < 0 ? 0 : Math.min(blended, 255);
    }

    /** Memoised registry lookup of our biome, re-resolved when the level changes. */
    private static Biome ourBiome(ClientLevel level) {
        // A level without the stream biome memoises null, and then no biome matches it.
        if (oursLevel != level) {
            oursInstance = level.registryAccess().lookup(Registries.BIOME)
                .flatMap(reg -> reg.getOptional(STREAM_BIOME)).orElse(null);
            oursLevel = level;
        }
        return oursInstance;
    }

    /** Surface biome per grid cell, filled from chunks as they arrive. */
    private static final ConcurrentHashMap<Long, Biome> NODES = new ConcurrentHashMap<>();
    private static final int NODE_MAX_ENTRIES = 262144;
    /** Level the node map belongs to. */
    private static volatile Object nodesLevel;

    /** Records the surface biome at the center of each of the chunk's four grid
     *  cells. A new level resets the node map, the cache and the retries. */
    public static void onChunkArrived(LevelChunk chunk) {
        Object lvl = chunk.getLevel();
        // Cached sources and parked retries refer to the old level's nodes, so all three maps are
        // reset together.
        if (nodesLevel != lvl) { nodesLevel = lvl; NODES.clear(); CACHE.clear(); RETRY.clear(); } // world switch
        // Size is bounded by dropping every node, while cached sources stay. Cells are refilled
        // only as chunks arrive again.
        if (NODES.size() > NODE_MAX_ENTRIES) NODES.clear();
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        for (int nx = 0; nx < 2; nx++) {
            for (int nz = 0; nz < 2; nz++) {
                // Centers sit at chunk offsets 4 and 12, matching the cell centers used in
                // cellColor.
                int wx = minX + nx * GRID + GRID / 2, wz = minZ + nz * GRID + GRID / 2;
                int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, wx & 15, wz & 15);
                // Noise biomes are stored in 4-block units, hence the shift by 2.
                Biome biome = chunk.getNoiseBiome(wx >> 2, y >> 2, wz >> 2).value();
                NODES.put(cellKey(Math.floorDiv(wx, GRID), Math.floorDiv(wz, GRID)), biome);
            }
        }
    }

    /** Source biome for the grid cell containing (x, z), or null when there is
     *  none (no land node in reach, or the search is still incomplete).
     *  Memoised per grid cell. */
    private static Biome landBiomeAt(ClientLevel level, int x, int z) {
        int gx = Math.floorDiv(x, GRID), gz = Math.floorDiv(z, GRID);
        long key = cellKey(gx, gz);
        Object hit = CACHE.get(key);
        if (hit != null) {
            // Every lookup re-parks the section; the set keeps one entry per section.
            if (hit == INCOMPLETE) { // keep the surface section parked for a retry
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                RETRY.add(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
                return null;
            }
            return hit == NO_LAND ? null : (Biome) hit;
        }
        if (CACHE.size() > MAX_ENTRIES) CACHE.clear();
        boolean[] incomplete = new boolean[]{false};
        Biome slot = nodeSpiral(gx, gz, incomplete);
        // INCOMPLETE is cached only when nothing was found. A land biome found despite missing
        // cells is cached as final.
        if (slot == null && incomplete[0]) {
            CACHE.put(key, INCOMPLETE);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            RETRY.add(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        } else {
            CACHE.put(key, slot != null ? slot : NO_LAND);
        }
        return slot;
    }

    /** Searches square rings around (gx, gz) for the first node whose biome is
     *  not ours. Sets {@code incomplete[0]} when a visited cell has no node. */
    private static Biome nodeSpiral(int gx, int gz, boolean[] incomplete) {
        Biome ours = oursInstance;
        // Rings start at 1, so the cell's own node is never consulted. Nearer rings are searched
        // first, and corner cells are visited twice. If ours is still null, the first node found
        // is returned.
        for (int ring = 1; ring <= COARSE_RINGS; ring++) {
            for (int i = -ring; i <= ring; i++) {
                long[] keys = {cellKey(gx + i, gz - ring), cellKey(gx + i, gz + ring), cellKey(gx - ring, gz + i),
                    cellKey(gx + ring, gz + i)};
                for (long nk : keys) {
                    Biome b = NODES.get(nk);
                    // A missing node only flags the result; the search continues outward.
                    if (b == null) {
                        incomplete[0] = true;
                    } else if (b != ours) {
                        return b;
                    }
                }
            }
        }
        return null;
    }

    /** Packed surface sections of cells whose search was incomplete. */
    private static final Set<Long> RETRY = ConcurrentHashMap.newKeySet();
    private static int retryTicks;

    public static void clientTick() {
        // Runs once every 40 calls, the first time on the 40th.
        if (++retryTicks % 40 != 0) return; // every 2s
        if (RETRY.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is nothing to retry against, so parked sections are dropped.
        if (mc.level == null || mc.levelRenderer == null) { RETRY.clear(); return; }
        // Forget incomplete cells so they are searched again on their next lookup.
        CACHE.values().removeIf(v -> v == INCOMPLETE);
        // Drain a bounded number of parked sections per pass.
        int budget = 64;
        Iterator<Long> it = RETRY.iterator();
        // At most 64 sections are removed per pass; the rest wait for later passes.
        while (it.hasNext() && budget-- > 0) {
            long key = it.next();
            it.remove();
            int sx = SectionPos.x(key), sy = SectionPos.y(key), sz = SectionPos.z(key);
            // Notify the level about the chunk, then mark the section for re-rendering.
            mc.level.onChunkLoaded(new ChunkPos(sx, sz));
            mc.levelRenderer.setSectionDirty(sx, sy, sz);
        }
    }
}
