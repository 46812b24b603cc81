package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.worldgen.compat.WorldgenCompat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The current of vanilla rivers, per level. Each river column flows toward the sea along its own
 * water: the field is a distance from ocean cells measured through water cells (columns the water
 * probe or the deep-channel probe call water), and a column's current points to its neighbour
 * cell nearest the sea. The field is built per region of {@link #REGION} blocks on a grid of
 * {@link #CELL} blocks, seeing {@link #MARGIN} blocks past the region's edges, and kept on disk
 * for the overworld once {@link #initStore} has named the world's folder.
 */
public final class RiverFlowFields {
    /** Region edge, in blocks. */
    private static final int REGION = 256;
    /** Field grid step, in blocks. */
    private static final int CELL = 8;
    /** How far past a region's edges the field looks for the sea, in blocks. */
    private static final int MARGIN = 256;
    private static final int CELLS = REGION / CELL;
    private static final int WINDOW = (REGION + 2 * MARGIN) / CELL;
    private static final int PAD = MARGIN / CELL;
    /** Classifier memo entries kept before the memo is dropped and refilled. */
    private static final int CLASSIFIER_CAP = 1 << 18;
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    /** Deep-channel densities answered from the probe's memo, and computed afresh. */
    public static final LongAdder DEEP_DENSITY_MEMO = new LongAdder();
    public static final LongAdder DEEP_DENSITY_COMPUTED = new LongAdder();

    /** Whether a column holds water below sea level. */
    @FunctionalInterface
    public interface WaterProbe {
        boolean water(int x, int z);
    }

    private static volatile WaterProbe waterProbe;
    private static volatile RiverFlowField.DeepChannelProbe deepProbe;
    private static volatile Path storeDir;
    private static volatile LevelFields lastFields;

    private static final Map<ServerLevel, LevelFields> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());

    private RiverFlowFields() {
    }

    /** The fields of one level: its ocean classifier and its flow regions. */
    private static final class LevelFields implements RiverFlowField.OrientationField {
        final Classifier classifier;
        final boolean stored;
        final Map<Long, byte[]> regions = new ConcurrentHashMap<>();

        LevelFields(Classifier classifier, boolean stored) {
            this.classifier = classifier;
            this.stored = stored;
        }

        @Override
        public int dirAt(int x, int z) {
            int rx = Math.floorDiv(x, REGION);
            int rz = Math.floorDiv(z, REGION);
            byte[] dirs = regions.computeIfAbsent(((long) rx << 32) ^ (rz & 0xffffffffL), k -> region(rx, rz));
            return dirs[Math.floorMod(z, REGION) / CELL * CELLS + Math.floorMod(x, REGION) / CELL];
        }

        private byte[] region(int rx, int rz) {
            Path file = stored && storeDir != null ? storeDir.resolve("r." + rx + "." + rz + ".flow") : null;
            try {
                if (file != null && Files.isRegularFile(file)) {
                    byte[] saved = Files.readAllBytes(file);
                    if (saved.length == CELLS * CELLS) return saved;
                }
            } catch (IOException e) {
                Constants.LOG.debug("river flow region {},{} unreadable: {}", rx, rz, e.toString());
            }
            byte[] dirs = build(rx * REGION, rz * REGION);
            try {
                if (file != null) Files.write(file, dirs);
            } catch (IOException e) {
                Constants.LOG.debug("river flow region {},{} not saved: {}", rx, rz, e.toString());
            }
            return dirs;
        }

        /** Distance to the sea through water, then each region cell's step toward it. */
        private byte[] build(int minX, int minZ) {
            int originX = minX - MARGIN + CELL / 2;
            int originZ = minZ - MARGIN + CELL / 2;
            int[] dist = new int[WINDOW * WINDOW];
            Arrays.fill(dist, Integer.MAX_VALUE);
            boolean[] water = new boolean[WINDOW * WINDOW];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int j = 0; j < WINDOW; j++) {
                for (int i = 0; i < WINDOW; i++) {
                    int x = originX + i * CELL, z = originZ + j * CELL;
                    int k = j * WINDOW + i;
                    if (classifier.classify(x, z) == 2) {
                        dist[k] = 0;
                        queue.add(k);
                    } else {
                        water[k] = waterAt(x, z);
                    }
                }
            }
            while (!queue.isEmpty()) {
                int k = queue.poll();
                int i = k % WINDOW, j = k / WINDOW;
                for (int d = 0; d < 8; d++) {
                    int ni = i + DX[d], nj = j + DZ[d];
                    if (ni < 0 || nj < 0 || ni >= WINDOW || nj >= WINDOW) continue;
                    int n = nj * WINDOW + ni;
                    if (water[n] && dist[n] == Integer.MAX_VALUE) {
                        dist[n] = dist[k] + 1;
                        queue.add(n);
                    }
                }
            }
            byte[] dirs = new byte[CELLS * CELLS];
            for (int j = 0; j < CELLS; j++) {
                for (int i = 0; i < CELLS; i++) {
                    int k = (j + PAD) * WINDOW + i + PAD;
                    int best = -1;
                    // Ocean cells and water cut off from the sea carry no current.
                    if (dist[k] != 0 && dist[k] != Integer.MAX_VALUE) {
                        for (int d = 0; d < 8; d++) {
                            int n = k + DZ[d] * WINDOW + DX[d];
                            if (dist[n] < dist[k] && (best < 0 || dist[n] < dist[k + DZ[best] * WINDOW + DX[best]])) best = d;
                        }
                    }
                    dirs[j * CELLS + i] = (byte) best;
                }
            }
            return dirs;
        }
    }

    /** Ocean classifier over a biome source at sea level, memoised per quart column. */
    private static final class Classifier implements RiverFlowField.BiomeClass {
        final BiomeSource source;
        final Climate.Sampler climate;
        final int seaQuart;
        final Map<Long, Boolean> memo = new ConcurrentHashMap<>();

        Classifier(BiomeSource source, Climate.Sampler climate, int seaLevel) {
            this.source = source;
            this.climate = climate;
            this.seaQuart = QuartPos.fromBlock(seaLevel);
        }

        @Override
        public int classify(int x, int z) {
            int qx = QuartPos.fromBlock(x), qz = QuartPos.fromBlock(z);
            long key = ((long) qx << 32) ^ (qz & 0xffffffffL);
            Boolean ocean = memo.get(key);
            if (ocean == null) {
                if (memo.size() >= CLASSIFIER_CAP) memo.clear();
                ocean = WorldgenCompat.noiseBiome(source, qx, seaQuart, qz, climate).is(BiomeTags.IS_OCEAN);
                memo.put(key, ocean);
            }
            return ocean ? 2 : 0;
        }
    }

    private static LevelFields fields(ServerLevel level) {
        synchronized (LEVELS) {
            LevelFields fields = LEVELS.computeIfAbsent(level, l -> {
                ChunkGenerator generator = l.getChunkSource().getGenerator();
                return new LevelFields((Classifier) newClassifier(generator.getBiomeSource(),
                        l.getChunkSource().randomState().sampler(), generator.getSeaLevel()),
                        l.dimension().equals(Level.OVERWORLD));
            });
            lastFields = fields;
            return fields;
        }
    }

    public static RiverFlowField.BiomeClass classifierFor(ServerLevel level) {
        return fields(level).classifier;
    }

    public static RiverFlowField.OrientationField orientationFor(ServerLevel level) {
        return fields(level);
    }

    /** A fresh ocean classifier over a biome source: 2 for ocean columns, 0 for the rest. */
    public static RiverFlowField.BiomeClass newClassifier(BiomeSource biomeSource, Climate.Sampler climate, int seaLevel) {
        return new Classifier(biomeSource, climate, seaLevel);
    }

    /** The current's direction code at a column (a sector 0..7), or -1 where there is none. */
    public static int dirAt(RiverFlowField.BiomeClass classifier, RiverFlowField.OrientationField orientation, int x, int z) {
        return classifier.classify(x, z) == 2 ? -1 : orientation.dirAt(x, z);
    }

    /** The current's heading at a column in radians (atan2 of z over x), or NaN where there is none. */
    public static double angleAt(RiverFlowField.BiomeClass classifier, RiverFlowField.OrientationField orientation, int x, int z) {
        int dir = dirAt(classifier, orientation, x, z);
        return dir < 0 ? Double.NaN : Math.atan2(DZ[dir], DX[dir]);
    }

    /** Whether the flow region holding the column is built, so reading it costs no region build. */
    public static boolean classifierReady(int x, int z) {
        LevelFields fields = lastFields;
        return fields != null && fields.regions.containsKey(((long) Math.floorDiv(x, REGION) << 32)
                ^ (Math.floorDiv(z, REGION) & 0xffffffffL));
    }

    /** Whether the probes call the column water (a river bed below sea level or an open deep channel). */
    public static boolean waterAt(int x, int z) {
        WaterProbe probe = waterProbe;
        RiverFlowField.DeepChannelProbe deep = deepProbe;
        return (probe != null && probe.water(x, z)) || (deep != null && deep.channelAt(x, z));
    }

    /** The region edge in blocks. */
    public static int regionSize() {
        return REGION;
    }

    /** Keeps overworld flow regions under {@code dir}, in a folder of their own per fingerprint. */
    public static void initStore(Path dir, long fingerprint) {
        Path folder = dir.resolve("flow-" + Long.toHexString(fingerprint));
        try {
            Files.createDirectories(folder);
            storeDir = folder;
        } catch (IOException e) {
            storeDir = null;
            Constants.LOG.warn("River flow regions won't persist this session ({})", e.toString());
        }
    }

    public static void setWaterProbe(WaterProbe probe) {
        waterProbe = probe;
    }

    public static void setDeepChannelProbe(RiverFlowField.DeepChannelProbe probe) {
        deepProbe = probe;
    }

    public static void unloadLevel(ServerLevel level) {
        LEVELS.remove(level);
    }

    public static void clear() {
        LEVELS.clear();
        lastFields = null;
        waterProbe = null;
        deepProbe = null;
        storeDir = null;
    }

    /** Logs the current around (x, z) in the last used level: a digit per cell, '.' for none. */
    public static void flowMap(int x, int z, int radius) {
        LevelFields fields = lastFields;
        if (fields == null) return;
        logMap("[SR-FLOWMAP]", x, z, radius, (cx, cz) -> {
            int dir = dirAt(fields.classifier, fields, cx, cz);
            return dir < 0 ? '.' : (char) ('0' + dir);
        });
    }

    /** Logs the deep-channel verdicts around (x, z): 0 channel, 1 low ground, 2 solid. */
    public static void deepMap(int x, int z, int radius) {
        RiverFlowField.DeepChannelProbe deep = deepProbe;
        if (deep == null) {
            Constants.LOG.info("[SR-DEEPMAP] no deep-channel probe");
            return;
        }
        logMap("[SR-DEEPMAP]", x, z, radius, (cx, cz) -> (char) ('0' + deep.verdictAt(cx, cz)));
    }

    private interface CellChar {
        char at(int x, int z);
    }

    private static void logMap(String tag, int x, int z, int radius, CellChar cell) {
        Constants.LOG.info("{} ({},{}) radius {} cells of {} blocks", tag, x, z, radius, CELL);
        for (int j = -radius; j <= radius; j++) {
            StringBuilder row = new StringBuilder();
            for (int i = -radius; i <= radius; i++) row.append(cell.at(x + i * CELL, z + j * CELL));
            Constants.LOG.info("{} {}", tag, row);
        }
    }

    /** {flow regions, their bytes, classifier cells, their bytes}. */
    public static long[] memoryStats() {
        long regions = 0;
        long cells = 0;
        synchronized (LEVELS) {
            for (LevelFields fields : LEVELS.values()) {
                regions += fields.regions.size();
                cells += fields.classifier.memo.size();
            }
        }
        return new long[]{regions, regions * (CELLS * CELLS + 48L), cells, cells * 64L};
    }
}
