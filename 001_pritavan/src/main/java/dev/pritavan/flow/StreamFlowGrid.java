package dev.pritavan.flow;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.worldgen.RiverCarverFeature;
import dev.pritavan.worldgen.RiverFlowFields;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.compat.RTFBridge;
import dev.pritavan.worldgen.compat.RTFRiverCourse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Baked per-column flow for streams and rivers.
 *
 * <p>Each chunk holds one or more layers; a layer packs one direction byte per cell (an angle,
 * see {@link #encode}), one speed byte per cell (see {@link #packSpeed}) and a signed Y range per
 * cell. Built chunks are cached by chunk coordinate.
 */
public final class StreamFlowGrid {
    private StreamFlowGrid() {}

    public static final int SIZE = 256;
    public static final int CELLS = 256;
    /** Length of the direction and speed bytes of one layer. */
    public static final int SURFACE_BYTES = 512;
    public static final int Y_BASE_OFFSET = 512;
    public static final int Y_TOP_OFFSET = 1024;

    /**
     * Bytes per layer: 256 directions, 256 speeds, then 256 big-endian minimum and 256
     * big-endian maximum Y values.
     */
    public static final int CHUNK_BYTES = 1536;

    /** Y value that matches the first non-empty layer of a column. */
    public static final int ANY_Y = Integer.MIN_VALUE;

    private static final double TAU = Math.PI * 2.0;

    public static int layerCount(byte[] packedChunk) {
        // Buffers shorter than one layer count as one layer. Bytes beyond the last whole layer are
        // ignored.
        if (packedChunk == null || packedChunk.length < 1536) return 1;
        return packedChunk.length / 1536;
    }

    public static int minY(byte[] chunk, int layer, int local) {
        int offset = layer * CHUNK_BYTES + Y_BASE_OFFSET + local * 2;
        // The big-endian pair is sign-extended through the short cast. For example, 0xFF 0xF6
        // reads as -10.
        return (short) ((chunk[offset] & 0xFF) << 8 | chunk[offset + 1] & 0xFF);
    }

    public static int maxY(byte[] chunk, int layer, int local) {
        int offset = layer * CHUNK_BYTES + Y_TOP_OFFSET + local * 2;
        return (short) ((chunk[offset] & 0xFF) << 8 | chunk[offset + 1] & 0xFF);
    }

    /** The lowest and highest Y of a layer's band at a cell. */
    public static int bandLo(byte[] chunk, int layer, int local) { return minY(chunk, layer, local); }
    public static int bandHi(byte[] chunk, int layer, int local) { return maxY(chunk, layer, local); }

    public static void setYRange(byte[] chunk, int layer, int local, int minY, int maxY) {
        int low = layer * CHUNK_BYTES + Y_BASE_OFFSET + local * 2;
        // Only the low 16 bits of each value are kept. For example, 40000 reads back as -25536.
        chunk[low] = (byte) (minY >> 8);
        chunk[low + 1] = (byte) minY;
        int high = layer * CHUNK_BYTES + Y_TOP_OFFSET + local * 2;
        chunk[high] = (byte) (maxY >> 8);
        chunk[high + 1] = (byte) maxY;
    }

    /** {@code NONE} means "layer is empty" for byte channel data and must not be used as Y. */
    public static int findLayer(byte[] chunk, int local, int posY) {
        if (chunk == null || chunk.length == 0) return -1;
        // Buffers shorter than one full layer carry only surface bytes and no Y ranges.
        if (chunk.length < 1536) return chunk[local] == NONE ? -1 : 0;
        int layers = chunk.length / 1536;
        for (int i = 0; i < layers; i++) {
            // Layers are scanned from 0, and the first non-empty layer whose closed range holds
            // posY wins.
            if (chunk[i * 1536 + local] == NONE) continue;
            if (posY == ANY_Y || (posY >= minY(chunk, i, local) && posY <= maxY(chunk, i, local))) return i;
        }
        return -1;
    }

    /**
     * The baked per-layer direction, or {@link #NONE}. Within a layer, offset 0 holds the
     * directions, offset 256 the speeds, and the Y ranges begin at offsets 512/1024.
     */
    public static byte angleOf(byte[] chunk, int localX, int localZ, int posY) {
        // The & 15 lets world coordinates be passed directly; for example, x = -1 maps to column
        // 15.
        int local = (localX & 15) + (localZ & 15) * 16;
        int layer = findLayer(chunk, local, posY);
        return layer < 0 ? NONE : chunk[layer * 1536 + local];
    }

    public static double speedAt(byte[] pkt, int localX, int localZ, int posY) {
        int local = (localX & 15) + (localZ & 15) * 16;
        int layer = findLayer(pkt, local, posY);
        if (layer < 0) return 1.0;
        int speedOffset = layer * 1536 + CELLS + local;
        // A short buffer may stop before the speed bytes; a missing speed reads as 1.0.
        return pkt.length <= speedOffset ? 1.0 : decodeSpeed(pkt[speedOffset]);
    }

    /** One extra flow layer: per-cell directions, speeds and Y range. */
    public record Layer(byte[] dirs, byte[] speeds, short[] minYs, short[] maxYs) {}

    /** Supplies extra flow layers for a chunk. */
    @FunctionalInterface
    public interface LayerProducer {
        List<Layer> layers(ServerLevel level, RiverEngine engine, int chunkX, int chunkZ);
    }

    private static final CopyOnWriteArrayList<LayerProducer> producers = new CopyOnWriteArrayList<>();

    public static void registerLayerProducer(LayerProducer producer) {
        // Building iterates over a snapshot, so a producer registered during a build takes effect
        // from the next build.
        producers.add(producer);
    }

    /**
     * Merges channel water into the surface layer. Where terrain water overlaps a channel
     * cell's Y range, the terrain layer stays.
     */
    private static byte[] mergeChannelLayers(ServerLevel level, int chunkX, int chunkZ,
                                             byte[] terrain) {
        byte[] channels = ChannelFlowLayers.layers(level, chunkX, chunkZ);
        if (channels == null) return terrain;
        byte[] merged;
        if (terrain == null || terrain.length == 0) {
            merged = emptyLayers();
        } else if (terrain.length < 1536) {
            merged = new byte[1536];
            Arrays.fill(merged, 0, CELLS, NONE);
            System.arraycopy(terrain, 0, merged, 0, Math.min(terrain.length, CELLS * 2));
            for (int i = 0; i < CELLS; i++) {
                setYRange(merged, 0, i, Short.MIN_VALUE, Short.MAX_VALUE);
            }
        } else {
            merged = terrain.clone();
        }
        for (int i = 0; i < CELLS; i++) {
            if (channels[i] == NONE) continue;
            // A terrain buffer shorter than one layer has an unbounded range, so it overlaps every
            // channel range and always wins.
            if (terrain != null && terrain.length >= CELLS && terrain[i] != NONE) {
                boolean legacy = terrain.length >= 1536;
                int tMin = legacy ? minY(terrain, 0, i) : Short.MIN_VALUE;
                int tMax = legacy ? maxY(terrain, 0, i) : Short.MAX_VALUE;
                // Closed-interval overlap test; ranges that only touch at one Y still overlap.
                if (tMin <= maxY(channels, 0, i)
                        && minY(channels, 0, i) <= tMax) {
                    continue; // Overlapping terrain water wins.
                }
            }
            // Only layer 0 is replaced; any further terrain layers stay as they are.
            merged[i] = channels[i];
            merged[CELLS + i] = channels[CELLS + i];
            setYRange(merged, 0, i,
                    minY(channels, 0, i),
                    maxY(channels, 0, i));
        }
        return merged;
    }

    /**
     * Applies bed data. Where a bed cell is marked as cleared, every layer whose Y range
     * overlaps the bed's range is emptied; otherwise the bed's flow replaces layer 0.
     */
    private static byte[] mergeBedLayers(ServerLevel level, int chunkX, int chunkZ,
                                         byte[] terrain) {
        byte[] beds = BedFlowLayers.layers(level, chunkX, chunkZ);
        if (beds == null) return terrain;
        byte[] merged;
        if (terrain == null || terrain.length == 0) {
            merged = emptyLayers();
        } else if (terrain.length < 1536) {
            merged = new byte[1536];
            Arrays.fill(merged, 0, CELLS, NONE);
            System.arraycopy(terrain, 0, merged, 0, Math.min(terrain.length, CELLS * 2));
            for (int i = 0; i < CELLS; i++) {
                setYRange(merged, 0, i, Short.MIN_VALUE, Short.MAX_VALUE);
            }
        } else {
            merged = terrain.clone();
        }
        // The clearance flags follow the first layer, at bytes 1536..1791. A shorter bed buffer
        // has none.
        boolean haveClearance = beds.length >= CHUNK_BYTES + CELLS;
        int layerCount = merged.length / 1536;
        for (int i = 0; i < CELLS; i++) {
            if (haveClearance && beds[CHUNK_BYTES + i] != 0) {
                int bedMin = minY(beds, 0, i);
                int bedMax = maxY(beds, 0, i);
                for (int layer = 0; layer < layerCount; layer++) {
                    if (merged[layer * 1536 + i] == NONE) continue;
                    int flowMin = minY(merged, layer, i);
                    int flowMax = maxY(merged, layer, i);
                    if (flowMin <= bedMax && bedMin <= flowMax) {
                        // Clearing resets only the direction byte; the speed and Y bytes stay.
                        merged[layer * 1536 + i] = NONE;
                    }
                }
                // A cleared cell never also takes the bed's flow.
                continue;
            }
            if (beds[i] != NONE) {
                merged[i] = beds[i];
                merged[CELLS + i] = beds[CELLS + i];
                setYRange(merged, 0, i,
                        minY(beds, 0, i),
                        maxY(beds, 0, i));
            }
        }
        return merged;
    }

    /** An empty packed chunk: one layer with no directions and an unbounded Y range per cell. */
    public static byte[] emptyLayers() {
        byte[] layers = new byte[CHUNK_BYTES];
        Arrays.fill(layers, 0, CELLS, NONE);
        for (int i = 0; i < CELLS; i++) {
            setYRange(layers, 0, i, Short.MIN_VALUE, Short.MAX_VALUE);
        }
        return layers;
    }

    /** Drops a chunk's cached flow and its flag so the next load re-derives it. */
    public static void invalidateChunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        cache.remove(key);
        flaggedKeys.remove(key);
    }

    private static byte[] applyLayerProducers(ServerLevel level, RiverEngine planner,
                                              int chunkX, int chunkZ, byte[] layers) {
        if (producers.isEmpty()) return layers;
        List<Layer> additions = new ArrayList<>();
        for (LayerProducer producer : producers) {
            // A producer that throws a RuntimeException is logged and skipped; the other producers
            // still contribute. A null list adds nothing.
            try {
                List<Layer> produced = producer.layers(level, planner, chunkX, chunkZ);
                if (produced != null) additions.addAll(produced);
            } catch (RuntimeException failure) {
                dev.pritavan.Constants.LOG.warn(
                        "Flow layer producer failed for chunk {},{} (ignored)",
                        chunkX, chunkZ, failure);
            }
        }
        if (additions.isEmpty()) return layers;
        byte[] base = layers;
        if (base.length < 1536) { // Expand a short blob to one full layer first.
            byte[] legacy = new byte[1536];
            Arrays.fill(legacy, 0, CELLS, NONE);
            System.arraycopy(layers, 0, legacy, 0, Math.min(layers.length, CELLS * 2));
            for (int cell = 0; cell < CELLS; cell++) {
                setYRange(legacy, 0, cell, Short.MIN_VALUE, Short.MAX_VALUE);
            }
            base = legacy;
        }
        // Added layers follow the existing ones in registration order, then list order. findLayer
        // returns the first match, so base layers win where Y ranges overlap.
        byte[] grown = new byte[base.length + additions.size() * 1536];
        System.arraycopy(base, 0, grown, 0, base.length);
        int layer = base.length / 1536;
        for (Layer added : additions) {
            // Every array of a Layer must hold at least 256 entries. This copy runs outside the
            // try, so a short array throws from the whole call.
            System.arraycopy(added.dirs(), 0, grown, layer * 1536, CELLS);
            System.arraycopy(added.speeds(), 0, grown, layer * 1536 + CELLS, CELLS);
            for (int cell = 0; cell < CELLS; cell++) {
                int pixelMin = added.minYs()[cell];
                int pixelMax = added.maxYs()[cell];
                // A range exactly LAYER_SPAN high is widened one block down, so that hasFlow does
                // not take it for a plain channel layer. For example, 60..72 is stored as 59..72.
                int minY = pixelMax - pixelMin == LAYER_SPAN ? pixelMin - 1 : pixelMin;
                setYRange(grown, layer, cell, minY, pixelMax);
            }
            layer++;
        }
        return grown;
    }

    /**
     * Encoding: an angle over the full circle maps to a byte in {@code [0,254]}, the byte value
     * being {@code (angle/2π)×255} rounded. On decode, {@code cos = cos(byte×2π/255)} and
     * {@code sin = sin(byte×2π/255)}. Byte 0 = +x, byte ~64 = +z, byte ~127 = −x,
     * byte ~191 = −z.
     */
    public static byte encode(double dirX, double dirZ) {
        double angle = Math.atan2(dirZ, dirX);
        if (angle < 0.0) angle += TAU;
        int b = (int) Math.round(angle / TAU * 255.0);
        // Angles just under 2π round to 255. Wrapping them to 0 keeps 255, the unsigned value of
        // NONE, from ever being a direction. One step is 2π/255, about 1.41°.
        if (b >= 255) b -= 255;
        return (byte) b;
    }

    /** The flow at a position scaled to the minimum push, or a +x push where there is none. */
    public static Vec3 renderFallbackFlow(BlockGetter level, int x, int y, int z) {
        byte direction = angleForEntityPush(level, x, y, z);
        if (direction != NONE) {
            // The length is always MIN_FLOW, whatever the stored speed.
            return new Vec3(vx(direction) * MIN_FLOW, 0.0, vz(direction) * MIN_FLOW);
        }
        return new Vec3(MIN_FLOW, 0.0, 0.0);
    }

    /** Cosine component: angle = (byte&0xFF) × 2π/255, cos = cos(angle). */
    public static double vx(byte encoded) {
        return COS_TABLE[encoded & 0xFF];
    }

    /** Sine component: angle = (byte&0xFF) × 2π/255, sin = sin(angle). */
    public static double vz(byte encoded) {
        return SIN_TABLE[encoded & 0xFF];
    }

    /** Speed 0..2 maps across [0, 255]. */
    public static byte packSpeed(double speed) {
        double n = speed / 2.0;
        if (n < 0) n = 0;
        else if (n > 1) n = 1;
        // The value is clamped to 0..2. 1.0 packs to 128, which decodes to about 1.0039, so speeds
        // do not round-trip exactly.
        return (byte) (int) Math.round(n * 255.0);
    }

    public static double decodeSpeed(byte speed) {
        return ((speed & 255) / 255.0) * 2.0;
    }

    public static double cellSpeed(byte[] chunk, int localX, int localZ) {
        // Reads layer 0 only, with no Y check.
        int index = CELLS + (localX & 15) + (localZ & 15) * 16;
        return chunk == null || chunk.length <= index ? 1.0 : decodeSpeed(chunk[index]);
    }

    public static final double MIN_FLOW = 0.25;
    public static final double MIN_MAGNITUDE = 0.5;
    public static final byte NONE = -1;
    /** Height of a plain channel layer's Y range. */
    public static final int LAYER_SPAN = 12;
    /** How far classifier angles pull an existing channel direction. */
    public static final double FIELD_BLEND = 0.65;

    public static int cacheEntries() {
        return cache.size();
    }

    public static long cacheBytes() {
        long bytes = MemBytes.object(cache.size())
                + (long) cacheOrder.size() * 40;
        for (byte[] value : cache.values()) {
            if (value != EMPTY) {
                bytes += MemBytes.array(value.length, 1);
            }
        }
        return bytes;
    }

    /** Chunk-coordinate map key (shared with {@link #isIncomplete}). */
    private static long chunkKey(int chunkX, int chunkZ) {
        // The mask stops a negative z from sign-extending into the x half. For example, z = -1
        // contributes 0x00000000FFFFFFFF.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Whether the column at this Y carries stored flow other than a plain full-span channel
     * layer. The seed store is checked first, then the cache; with neither answering, the
     * fallback state decides.
     */
    public static boolean hasFlow(BlockGetter level, int x, int surfaceY, int z) {
        int cellX = x & 15, cellZ = z & 15, local = cellX + cellZ * 16;
        byte[] seed = ClientFlowGrids.gridAt(x >> 4, z >> 4);
        // The first pass reads the seed store and the second reads the cache. A seed buffer
        // shorter than one layer matches at any Y.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (seed != null && seed.length > 0) {
                if (seed.length < 1536) {
                    if (seed[local] != NONE) return true;
                } else {
                    int layer = findLayer(seed, local, surfaceY);
                    // A span of exactly LAYER_SPAN marks a plain channel layer, which does not
                    // count as flow here.
                    if (layer >= 0) return maxY(seed, layer, local) - minY(seed, layer, local) != LAYER_SPAN;
                }
            }
            seed = cache.get(chunkKey(x >> 4, z >> 4)); // then the cached chunk
        }
        return RTFFlowUnderlay.isEmpty();
    }

    /**
     * The push for a fluid cell: the vanilla vector rescaled where the cell is not a source,
     * the vanilla vector is not negligible and no stored flow applies; otherwise the baked
     * direction.
     */
    public static Vec3 imposedFlow(BlockGetter level, BlockPos pos, FluidState fluid,
                                         byte direction, double combinedSpeed, Vec3 vanilla) {
        // Only levels that are not Level get this minimum speed.
        if (!(level instanceof Level) && combinedSpeed < MIN_FLOW) {
            combinedSpeed = MIN_FLOW;
        }
        // The negated comparison also treats a NaN value as negligible.
        if (fluid.isSource() || !(vanilla.lengthSqr() > 1.0E-6)
                || hasFlow(level, pos.getX(), pos.getY(), pos.getZ())) {
            return new Vec3(vx(direction) * combinedSpeed, 0.0,
                    vz(direction) * combinedSpeed);
        }
        return vanilla.normalize().scale(combinedSpeed);
    }

    /** The baked direction at any Y, or {@code NONE}. */
    public static byte flowDirectionAt(BlockGetter level, int x, int z) {
        return angleForEntityPush(level, x, ANY_Y, z);
    }

    /**
     * The flow direction at a position, or {@code NONE} outside the overworld. Stored flow
     * wins; otherwise {@code RTFFlowUnderlay} answers unless it is switched off.
     */
    public static byte angleForEntityPush(BlockGetter level, int x, int surfaceY, int z) {
        // Levels that are not Level skip the dimension check.
        if (level instanceof Level world && !world.dimension().equals(Level.OVERWORLD)) return NONE;
        byte authored = storedFlow(x, surfaceY, z);
        if (authored != NONE) return authored;
        if (RTFFlowUnderlay.isEmpty()) return NONE;
        boolean clientSide = !(level instanceof Level world) || world.isClientSide();
        return RTFFlowUnderlay.angleAt(clientSide, x, z);
    }

    /** {@link #angleForPhysics} at any Y. */
    public static byte angleForPhysics(BlockGetter level, int x, int z) {
        return angleForPhysics(level, x, ANY_Y, z);
    }

    /** Stored flow, unless the fallback answers for a cell without other flow; else generated flow. */
    public static byte angleForPhysics(BlockGetter level, int x, int surfaceY, int z) {
        if (level instanceof Level world && !world.dimension().equals(Level.OVERWORLD)) return NONE;
        byte authored = storedFlow(x, surfaceY, z);
        if (authored != NONE) {
            if (RTFFlowUnderlay.isEmpty() || hasFlow(level, x, surfaceY, z)) return authored;
            return RTFFlowUnderlay.angleAt(
                    !(level instanceof Level world) || world.isClientSide(), x, z) != NONE
                    ? NONE : authored;
        }
        return generatedFlow(level, x, surfaceY, z);
    }

    private static byte generatedFlow(BlockGetter level, int x, int surfaceY, int z) {
        if (!(level instanceof ServerLevel world)) return NONE;
        // Positions excluded by the bed data carry no flow.
        if (BedFlowLayers.excluded(world, x, surfaceY, z)) return NONE;
        byte[] structure = ChannelFlowLayers.layers(world, x >> 4, z >> 4);
        if (structure != null) {
            byte structured = angleOf(structure, x, z, surfaceY);
            if (structured != NONE) return structured;
        }
        RiverEngine planner = StreamsWorldgen.engine(world);
        if (planner == null || !planner.platesReadyNear(x + 0.5, z + 0.5, 0.0)) return NONE;
        ColumnPlan plan = planner.plan(x, z);
        if (!isChannel(plan)) return NONE;
        // Y is accepted from one below the bed to one above the water surface, inclusive.
        if (surfaceY != ANY_Y && (surfaceY < plan.bedY() - 1 || surfaceY > plan.waterSurfaceY() + 1)) return NONE;
        double dx = plan.fluidFlowDirX(), dz = plan.fluidFlowDirZ(), length = Math.sqrt(dx * dx + dz * dz);
        return length < MIN_MAGNITUDE ? NONE : encode(dx / length, dz / length);
    }

    private static byte storedFlow(int x, int surfaceY, int z) {
        byte authored = ClientFlowGrids.angleAt(x, surfaceY, z);
        if (authored != NONE) {
            return authored;
        }
        byte[] chunk = cache.get(chunkKey(x >> 4, z >> 4));
        return chunk == null || chunk.length == 0 ? NONE : angleOf(chunk, x, z, surfaceY);
    }

    /** The stored flow speed at any Y; 1.0 where nothing is stored. */
    public static double flowStrengthAt(BlockGetter level, int x, int z) {
        return speedForPhysics(level, x, ANY_Y, z);
    }

    public static double speedForPhysics(BlockGetter level, int x, int surfaceY, int z) {
        if (level instanceof Level world && !world.dimension().equals(Level.OVERWORLD)) return 1.0;
        byte[] chunk = ClientFlowGrids.gridAt(x >> 4, z >> 4);
        // A buffer longer than CELLS holds at least some speed bytes.
        if (chunk != null && chunk.length > CELLS) return speedAt(chunk, x, z, surfaceY);
        byte[] structured = cache.get(chunkKey(x >> 4, z >> 4));
        return structured != null && structured.length > CELLS
                ? speedAt(structured, x, z, surfaceY) : 1.0;
    }

    /** A generated channel column, the only plan from which the build phase infers flow. */
    public static boolean isChannel(ColumnPlan plan) {
        return plan.inChannel();
    }

    public static boolean isIncomplete(int chunkX, int chunkZ) {
        return flaggedKeys.contains(chunkKey(chunkX, chunkZ));
    }

    /**
     * Returns a chunk's flow field, building it when it is missing or flagged; {@code null}
     * when the chunk has no flow.
     */
    public static byte[] getOrBuild(ServerLevel level, RiverEngine planner,
            RiverFlowField.BiomeClass structure,
            RiverFlowField.OrientationField weights,
            boolean coastal, int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        byte[] cached = cache.get(key);
        if (cached != null && !flaggedKeys.contains(key)) {
            return cached.length == 0 ? null : cached;
        }
        FlowTrace.gridBuilds.incrementAndGet();
        // partial is false here, so buildChunkFlow never writes to the flag array and null is
        // passed for it.
        byte[] baked = buildChunkFlow(planner, structure, weights, coastal,
                chunkX, chunkZ, false, null, constantsFor(level));
        // Channel data merges first, then bed data, which may empty any overlapping layer,
        // including channel cells. Producer layers are appended last.
        byte[] layered = applyLayerProducers(level, planner, chunkX, chunkZ,
                mergeBedLayers(level, chunkX, chunkZ,
                        mergeChannelLayers(level, chunkX, chunkZ, baked)));
        // Only a key that was absent is queued for eviction. A flagged rebuild replaces the entry
        // without queuing the key a second time.
        byte[] result = store(key, layered, cached == null);
        flaggedKeys.remove(key);
        // The flag is cleared whether or not the rebuild found flow.
        return result;
    }

    /**
     * Builds a chunk's flow field only when it is not cached yet. Neighbour data that is not
     * available yet is skipped, and such a chunk is flagged so {@link #getOrBuild} rebuilds it.
     */
    public static byte[] computeFlowChunk(ServerLevel level, RiverEngine planner,
            RiverFlowField.BiomeClass structure,
            RiverFlowField.OrientationField weights,
            boolean coastal, int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        byte[] cached = cache.get(key);
        // Any cached entry is returned, even a flagged one. Only getOrBuild rebuilds flagged
        // chunks.
        if (cached != null) {
            return cached.length == 0 ? null : cached;
        }
        FlowTrace.gridBuilds.incrementAndGet();
        boolean[] flagged = {false};
        byte[] baked = buildChunkFlow(planner, structure, weights,
                coastal, chunkX, chunkZ, true, flagged, constantsFor(level));
        byte[] layered = applyLayerProducers(level, planner, chunkX, chunkZ,
                mergeBedLayers(level, chunkX, chunkZ,
                        mergeChannelLayers(level, chunkX, chunkZ, baked)));
        byte[] result = store(key, layered, true);
        if (flagged[0]) {
            // The flag stays set until getOrBuild rebuilds the chunk or it is evicted.
            flaggedKeys.add(key); // rebuilt by the next getOrBuild
        }
        return result;
    }

    /** The world's flow constants, derived from its chunk source. */
    private static RTFRiverCourse constantsFor(ServerLevel level) {
        return RTFRiverCourse.of(RTFBridge.handleFor(
                level.getChunkSource().randomState()));
    }

    private static byte[] store(long key, byte[] baked, boolean track) {
        boolean interesting = false;
        int layers = layerCount(baked);
        for (int layer = 0; layer < layers && !interesting; layer++) {
            // A buffer shorter than one layer is scanned from offset 0 only.
            int base = baked.length < 1536 ? 0 : layer * 1536;
            for (int i = 0; i < CELLS && base + i < baked.length; i++) {
                if (baked[base + i] != NONE) { interesting = true; break; }
            }
        }
        // A chunk with no direction in any layer is cached as EMPTY, so later calls return null
        // without building it again.
        cache.put(key, interesting ? baked : EMPTY);
        if (track) {
            cacheOrder.add(key);
        }
        // Eviction is first in, first out by insertion, not by use. An evicted chunk also loses
        // its flag. The loop stops if the queue runs out while the map is still over the cap.
        while (cache.size() > MAX_CACHED) {
            Long oldest = cacheOrder.poll();
            if (oldest == null) {
                break;
            }
            cache.remove(oldest);
            flaggedKeys.remove(oldest);
        }
        return interesting ? baked : null;
    }

    /** Column data without flow, used for neighbour chunks whose data is not available. */
    private static RawFlowTiles.Tile emptyColumnData() {
        // The same array serves as both the surface and the bed Y values. Its direction bytes are
        // all 0, so no cell counts as a channel.
        short[] negativeSentinel = new short[256];
        java.util.Arrays.fill(negativeSentinel, (short) Short.MIN_VALUE);
        return new RawFlowTiles.Tile(
                new byte[256], new byte[256], negativeSentinel, negativeSentinel);
    }

    private static final int[] COL_DELTA = {1, -1, 0, 0};
    private static final int[] ROW_DELTA = {0, 0, 1, -1};
    private static final int SHORE_DEPTH = 6;
    private static final int EDGE_POINTS = 10;
    private static final double GRADIENT_GAIN = 1.6;
    private static final double SHORE_GAIN = 0.9;
    private static final double MAX_STEER = Math.PI / 4.0;
    private static final int GROW_PASSES = 8;
    private static final int PROBE_DISTANCE = 4;
    private static final int BANK_RADIUS = 8;

    /**
     * The classifier's angle at a column, or NaN where it has none. With {@code partial}, a
     * column that may not be sampled yet flags the chunk and yields NaN.
     */
    private static double sampleClassifier(
            RiverFlowField.BiomeClass structure,
            RiverFlowField.OrientationField weights,
            int wx, int wz, boolean partial, boolean[] flagged) {
        if (partial && !RiverFlowFields.classifierReady(wx, wz)) {
            flagged[0] = true;
            return Double.NaN;
        }
        return RiverFlowFields.angleAt(structure, weights, wx, wz);
    }

    /**
     * Builds one chunk's surface layer from a padded grid around it: neighbour column data and
     * plans seed the field, classifier angles blend in, the wet area is grown, directions are
     * steered at mouths and along banks, and the result is smoothed and packed. A dry area
     * returns {@link #SURFACE_BYTES} bytes of {@code NONE}.
     */
    private static byte[] buildChunkFlow(RiverEngine planner,
            RiverFlowField.BiomeClass structure,
            RiverFlowField.OrientationField weights,
            boolean coastal, int chunkX, int chunkZ, boolean partial, boolean[] flagged,
            RTFRiverCourse constants) {
        // The margin is 1 + max(8, 4, 8) = 9, so span is 34 and the grid starts 9 blocks before
        // the chunk on both axes. The blur and bank loops read up to 8 cells, and the edge probes
        // up to 10, around the cells at local -1..16 (grid 8..25) with no bounds checks. That
        // reaches grid 0..33 exactly. Any change to these radii must keep the margin at least as
        // large.
        int margin = 1 + Math.max(GROW_PASSES, Math.max(PROBE_DISTANCE, BANK_RADIUS));
        int span = 16 + 2 * margin;
        int originX = (chunkX << 4) - margin;
        int originZ = (chunkZ << 4) - margin;
        boolean classified = false;
        RTFRiverCourse.Window region = constants != null && coastal
                ? constants.window(originX, originZ, span, span) : null;
        if (region != null) {
            classified = region.any;
        } else if (coastal) {
            // Coarse probe every 8 blocks for any classified column.
            probe:
            for (int gz = 0; gz < span + 7; gz += 8) {
                int sz = Math.min(gz, span - 1);
                for (int gx = 0; gx < span + 7; gx += 8) {
                    if (!Double.isNaN(sampleClassifier(structure, weights,
                            originX + Math.min(gx, span - 1), originZ + sz, partial, flagged))) {
                        classified = true;
                        break probe;
                    }
                }
            }
        }
        boolean useClassifier = coastal && classified;
        // span × 0.7072 is the half-diagonal of the padded square (about 24.04 for span 34), so
        // the circle around the centre covers the whole grid.
        if (!classified && (!partial || planner.platesReadyNear(originX + span / 2.0, originZ + span / 2.0, span * 0.7072))
                && !planner.anyStreamsNear(originX + span / 2.0, originZ + span / 2.0, span * 0.7072)) {
            // A dry result has only surface bytes and no Y ranges; readers treat such a short
            // buffer as unbounded in Y.
            byte[] dry = new byte[SURFACE_BYTES];
            Arrays.fill(dry, NONE);
            return dry;
        }

        int cells = span * span;
        double[] dirX = new double[cells];
        double[] dirZ = new double[cells];
        double[] speed = new double[cells];
        boolean[] wet = new boolean[cells];
        boolean[] planned = new boolean[cells];
        short[] lowY = new short[cells];
        short[] highY = new short[cells];
        Arrays.fill(lowY, Short.MIN_VALUE);
        int defaultLow = planner.config().seaLevel() - 10;
        int defaultHigh = defaultLow + LAYER_SPAN;
        double[] angles = null;
        if (useClassifier) {
            angles = new double[cells];
            Arrays.fill(angles, Double.NaN);
        }
        boolean anyAngle = false;

        // With a margin of 9 (anything from 1 to 16), originX >> 4 is chunkX - 1 and originX + 33
        // falls in chunkX + 1. The 3×3 ring of chunk data therefore covers every grid column.
        int baseChunkX = originX >> 4;
        int baseChunkZ = originZ >> 4;
        RawFlowTiles.Tile[] nine =
                new RawFlowTiles.Tile[9];
        for (int cz = 0; cz < 3; cz++) {
            for (int cx = 0; cx < 3; cx++) {
                int neighborX = baseChunkX + cx;
                int neighborZ = baseChunkZ + cz;
                // In partial mode a neighbour chunk that cannot be planned yet reuses only
                // existing column data. Without it the chunk counts as dry and the build is
                // flagged.
                if (partial && !planner.platesReadyNear((neighborX << 4) + 8.0, (neighborZ << 4) + 8.0, 9.0)) {
                    // Only reuse already-built column data here.
                    RawFlowTiles.Tile ready =
                            RawFlowTiles.get(neighborX, neighborZ);
                    if (ready != null) {
                        nine[cz * 3 + cx] = ready;
                    } else {
                        flagged[0] = true;
                        nine[cz * 3 + cx] = EMPTY_COLUMN;
                    }
                } else {
                    nine[cz * 3 + cx] = columnData(planner, neighborX, neighborZ);
                }
            }
        }

        for (int gz = 0; gz < span; gz++) {
            for (int gx = 0; gx < span; gx++) {
                int wx = originX + gx;
                int wz = originZ + gz;
                int index = gz * span + gx;
                double fx = 0.0;
                double fz = 0.0;
                double strength = 1.0;
                RawFlowTiles.Tile column =
                        neighborColumn(nine, baseChunkX, baseChunkZ, wx, wz);
                boolean channel;
                if (column != null) {
                    // Column data is indexed x * 16 + z. The packed layers use x + z * 16; the two
                    // layouts must not be mixed.
                    int local = (wx & 15) * 16 + (wz & 15);
                    byte bx = column.dirX()[local];
                    byte bz = column.dirZ()[local];
                    channel = bx != 0 || bz != 0;
                    if (channel) {
                        double length = Math.sqrt((double) bx * bx + (double) bz * bz);
                        // The byte vector length maps back to speed as length / 127 × 2: 127 gives
                        // 2.0 and 63.5 gives 1.0, matching the scale used in columnData.
                        strength = length / 127.0 * 2.0;
                        fx = bx / length;
                        fz = bz / length;
                        short surfaceY = column.surfaceY()[local];
                        short bedY = column.bedY()[local];
                        if (surfaceY != Short.MIN_VALUE) {
                            // The range spans from one below the bed to one above the surface.
                            // With no bed it spans from LAYER_SPAN + 1 below the surface. For
                            // example, surface 62 and bed 55 give 54..63.
                            lowY[index] = (short) ((bedY != Short.MIN_VALUE ? (int) bedY : surfaceY - LAYER_SPAN) - 1);
                            highY[index] = (short) (surfaceY + 1);
                        }
                    }
                } else if (partial && !planner.platesReadyNear(wx + 0.5, wz + 0.5, 0.0)) {
                    flagged[0] = true;
                    channel = false;
                } else {
                    ColumnPlan plan = planner.plan(wx, wz);
                    double px = plan.fluidFlowDirX();
                    double pz = plan.fluidFlowDirZ();
                    double length = Math.sqrt(px * px + pz * pz);
                    channel = isChannel(plan) && length >= MIN_MAGNITUDE;
                    if (channel) {
                        fx = px / length;
                        fz = pz / length;
                        strength = plan.flowSpeed();
                        lowY[index] = (short) (plan.bedY() - 1);
                        highY[index] = (short) (waterTop(planner, plan, wx, wz) + 1);
                    }
                }
                if (channel) {
                    dirX[index] = fx;
                    dirZ[index] = fz;
                    speed[index] = strength;
                    wet[index] = true;
                    planned[index] = true;
                }
                if (useClassifier) {
                    double angle = region != null ? region.angle[index]
                            : sampleClassifier(structure, weights, wx, wz, partial, flagged);
                    if (!Double.isNaN(angle)) {
                        angles[index] = angle;
                        anyAngle = true;
                    }
                }
            }
        }

        if (anyAngle) {
            // Lake mask on a 4-block grid, only needed without precomputed region data.
            int coarseX = (originX >> 2) - 1;
            int coarseZ = (originZ >> 2) - 1;
            // There is one coarse cell of padding on each side. For example, originX = -9 gives
            // coarseX = -4, the last cell (24 >> 2) = 6, and coarseW = 12.
            int coarseW = ((originX + span - 1) >> 2) - coarseX + 1 + 1;
            int coarseH = ((originZ + span - 1) >> 2) - coarseZ + 1 + 1;
            // With region data the mask has length 0. lakeField is then all zeros but is never
            // read, because region != null short-circuits the test below.
            boolean[] lake = new boolean[region != null ? 0 : coarseW * coarseH];
            for (int cz = 0; cz < coarseH && region == null; cz++) {
                for (int cx = 0; cx < coarseW; cx++) {
                    int sx = (coarseX + cx) << 2;
                    int sz = (coarseZ + cz) << 2;
                    lake[cz * coarseW + cx] = structure.classify(sx, sz) == 1
                            || RiverFlowFields.waterAt(sx, sz);
                }
            }
            float[] lakeField = new float[coarseW * coarseH];
            for (int k = 0; k < lake.length; k++) {
                lakeField[k] = lake[k] ? 1.0F : 0.0F;
            }
            for (int gz = 0; gz < span; gz++) {
                for (int gx = 0; gx < span; gx++) {
                    int index = gz * span + gx;
                    if (!Double.isNaN(angles[index])
                            && (region != null || sampleFloat(lakeField, coarseW, coarseH, coarseX, coarseZ,
                            originX + gx, originZ + gz) >= 0.5)) {
                        double angle = angles[index];
                        double cos = Math.cos(angle);
                        double sin = Math.sin(angle);
                        if (wet[index]) {
                            // The direction moves 65% of the way toward the classifier angle. The
                            // blend is dropped when it would shrink below 0.5 or turn backwards.
                            // For example, flow +x against angle π gives bx = 1 + (-1 - 1) × 0.65
                            // = -0.3, length 0.3, so it is rejected.
                            double bx = dirX[index] + (cos - dirX[index]) * FIELD_BLEND;
                            double bz = dirZ[index] + (sin - dirZ[index]) * FIELD_BLEND;
                            double length = Math.sqrt(bx * bx + bz * bz);
                            // Keep the blend only when it does not turn the flow around.
                            if (length >= 0.5 && bx / length * dirX[index] + bz / length * dirZ[index] > 0.0) {
                                dirX[index] = bx / length;
                                dirZ[index] = bz / length;
                            }
                        } else {
                            // A cell wet only from the classifier gets speed 1.0 and stays
                            // unplanned.
                            dirX[index] = cos;
                            dirZ[index] = sin;
                            speed[index] = 1.0;
                            wet[index] = true;
                        }
                    }
                }
            }
        }

        // Grow the wet area outward, copying the first wet neighbour of each dry cell.
        boolean[] seeded = wet.clone();
        boolean[] nextWet = new boolean[cells];
        double[] nextX = new double[cells];
        double[] nextZ = new double[cells];
        double[] nextSpeed = new double[cells];
        boolean[] nextPlanned = new boolean[cells];
        for (int pass = 0; pass < GROW_PASSES; pass++) {
            // The buffers are refilled every pass because after a swap they hold the state from
            // two passes back. A cell grown in one pass only feeds its neighbours in the next, so
            // 8 passes reach up to 8 steps.
            System.arraycopy(wet, 0, nextWet, 0, wet.length);
            System.arraycopy(dirX, 0, nextX, 0, dirX.length);
            System.arraycopy(dirZ, 0, nextZ, 0, dirZ.length);
            System.arraycopy(speed, 0, nextSpeed, 0, speed.length);
            System.arraycopy(planned, 0, nextPlanned, 0, planned.length);
            for (int gz = 1; gz < span - 1; gz++) {
                for (int gx = 1; gx < span - 1; gx++) {
                    int index = gz * span + gx;
                    // Neighbours are tried in the order +x, -x, +z, -z, and the first wet one is
                    // copied. Grid border cells never grow.
                    if (!wet[index]) {
                        for (int d = 0; d < 4; d++) {
                            int neighbor = (gz + ROW_DELTA[d]) * span + (gx + COL_DELTA[d]);
                            if (wet[neighbor]) {
                                nextWet[index] = true;
                                nextX[index] = dirX[neighbor];
                                nextZ[index] = dirZ[neighbor];
                                nextSpeed[index] = speed[neighbor];
                                nextPlanned[index] = planned[neighbor];
                                break;
                            }
                        }
                    }
                }
            }
            boolean[] swapWet = wet;
            wet = nextWet;
            nextWet = swapWet;
            double[] swapX = dirX;
            dirX = nextX;
            nextX = swapX;
            double[] swapZ = dirZ;
            dirZ = nextZ;
            nextZ = swapZ;
            double[] swapSpeed = speed;
            speed = nextSpeed;
            nextSpeed = swapSpeed;
            boolean[] swapPlanned = planned;
            planned = nextPlanned;
            nextPlanned = swapPlanned;
        }

        // Mouths: seeded cells whose flow points two blocks ahead into dry, class-2 ground.
        double[] outX = new double[cells];
        double[] outZ = new double[cells];
        double[] outWeight = new double[cells];
        int[] mouthOf = new int[cells];
        Arrays.fill(mouthOf, -1);
        ArrayDeque<Integer> mouths = new ArrayDeque<>();
        for (int gz = 1; gz < span - 1; gz++) {
            for (int gx = 1; gx < span - 1; gx++) {
                int index = gz * span + gx;
                if (seeded[index]) {
                    double fx = dirX[index];
                    double fz = dirZ[index];
                    if (!(fx * fx + fz * fz < 1e-9)) {
                        // The flow is a unit vector, so the probe lands at most 2 cells away in
                        // each axis.
                        int ax = gx + (int) Math.round(fx * 2.0);
                        int az = gz + (int) Math.round(fz * 2.0);
                        if (ax >= 0 && az >= 0 && ax < span && az < span && !seeded[az * span + ax]
                                && structure.classify(originX + ax, originZ + az) == 2) {
                            mouthOf[index] = index;
                            mouths.add(index);
                        }
                    }
                }
            }
        }
        if (!mouths.isEmpty()) {
            // Grown cells point away from the mouth they were reached from.
            ArrayDeque<Integer> frontier = new ArrayDeque<>(mouths);
            while (!frontier.isEmpty()) {
                int current = frontier.poll();
                int cx = current % span;
                int cz = current / span;
                for (int d = 0; d < 4; d++) {
                    int nx = cx + COL_DELTA[d];
                    int nz = cz + ROW_DELTA[d];
                    if (nx >= 1 && nz >= 1 && nx < span - 1 && nz < span - 1) {
                        int neighbor = nz * span + nx;
                        // Only grown cells are claimed. Each takes the mouth that reaches it first
                        // in breadth-first order; ties go to the mouth queued earlier.
                        if (mouthOf[neighbor] < 0 && !seeded[neighbor] && wet[neighbor]) {
                            mouthOf[neighbor] = mouthOf[current];
                            frontier.add(neighbor);
                        }
                    }
                }
            }
            for (int k = 0; k < mouthOf.length; k++) {
                if (mouthOf[k] >= 0 && !seeded[k]) {
                    // The vector runs from the mouth cell to this cell, so a grown cell points
                    // away from its mouth.
                    double ox = k % span - mouthOf[k] % span;
                    double oz = k / span - mouthOf[k] / span;
                    double length = Math.hypot(ox, oz);
                    if (length > 1e-9) {
                        outX[k] = ox / length;
                        outZ[k] = oz / length;
                        outWeight[k] = 1.0;
                    }
                }
            }
            // Seeded cells near a mouth get a weight fading with their step distance.
            int[] depth = new int[cells];
            Arrays.fill(depth, -1);
            ArrayDeque<Integer> inland = new ArrayDeque<>();
            for (Integer mouth : mouths) {
                int start = mouth;
                depth[start] = 0;
                inland.add(start);
            }
            while (!inland.isEmpty()) {
                int current = inland.poll();
                // Cells at SHORE_DEPTH get a depth but are not expanded further.
                if (depth[current] >= SHORE_DEPTH) {
                    continue;
                }
                int cx = current % span;
                int cz = current / span;
                for (int d = 0; d < 4; d++) {
                    int nx = cx + COL_DELTA[d];
                    int nz = cz + ROW_DELTA[d];
                    if (nx >= 1 && nz >= 1 && nx < span - 1 && nz < span - 1) {
                        int neighbor = nz * span + nx;
                        if (depth[neighbor] < 0 && seeded[neighbor]) {
                            depth[neighbor] = depth[current] + 1;
                            inland.add(neighbor);
                        }
                    }
                }
            }
            for (int k = 0; k < depth.length; k++) {
                if (depth[k] >= 0) {
                    // The weight is 1 at a mouth, 0.5 three steps inland and 0 at SHORE_DEPTH.
                    // Only seeded cells get a depth, so grown cells keep their weight of 1.
                    outWeight[k] = 1.0 - depth[k] / (double) SHORE_DEPTH;
                }
            }
        }

        // Sample the chunk plus a one-block ring into an 18×18 field.
        int blurRadius = margin - 1;
        byte[] field = new byte[18 * 18];
        double[] fieldSpeed = new double[18 * 18];
        Arrays.fill(field, NONE);
        Arrays.fill(fieldSpeed, 1.0);
        for (int lz = -1; lz <= 16; lz++) {
            for (int lx = -1; lx <= 16; lx++) {
                int gx = lx + margin;
                int gz = lz + margin;
                if (!wet[gz * span + gx]) {
                    continue;
                }
                double sumX = 0.0;
                double sumZ = 0.0;
                for (int oz = -blurRadius; oz <= blurRadius; oz++) {
                    for (int ox = -blurRadius; ox <= blurRadius; ox++) {
                        int neighbor = (gz + oz) * span + (gx + ox);
                        if (wet[neighbor]) {
                            double w = 1.0 / (1.0 + ox * ox + oz * oz);
                            sumX += dirX[neighbor] * w;
                            sumZ += dirZ[neighbor] * w;
                        }
                    }
                }
                double fx = sumX;
                double fz = sumZ;
                if (fx * fx + fz * fz <= 1e-9) {
                    fx = dirX[gz * span + gx];
                    fz = dirZ[gz * span + gx];
                }
                int index = gz * span + gx;
                double mouthWeight = outWeight[index];
                if (mouthWeight > 0.0) {
                    double turn;
                    if (outX[index] == 0.0 && outZ[index] == 0.0) {
                        // Turn toward the wider side of the channel.
                        double px = -fz;
                        double pz = fx;
                        int left = rayClearance(seeded, span, gx, gz, px, pz);
                        int right = rayClearance(seeded, span, gx, gz, -px, -pz);
                        // The turn lies within ±SHORE_GAIN (±0.9 rad) before weighting.
                        turn = SHORE_GAIN * ((double) (left - right) / Math.max(1, right + left));
                    } else {
                        // atan2(cross, dot) gives the signed angle from the flow to the mouth
                        // direction. For example, flow +x with out +z gives π/2; at weight 1 this
                        // is clamped to π/4.
                        turn = Math.atan2(fx * outZ[index] - fz * outX[index], fx * outX[index] + fz * outZ[index]);
                    }
                    double steer = Math.max(-MAX_STEER, Math.min(MAX_STEER, turn * mouthWeight));
                    double cos = Math.cos(steer);
                    double sin = Math.sin(steer);
                    double rx = fx * cos - fz * sin;
                    double rz = fx * sin + fz * cos;
                    double length = Math.hypot(rx, rz);
                    if (length > 1e-9) {
                        fx = rx / length;
                        fz = rz / length;
                    }
                }
                // Sum of unit vectors toward dry cells around this cell.
                double awayX = 0.0;
                double awayZ = 0.0;
                int dryCount = 0;
                for (int oz = -BANK_RADIUS; oz <= BANK_RADIUS; oz++) {
                    for (int ox = -BANK_RADIUS; ox <= BANK_RADIUS; ox++) {
                        if ((ox != 0 || oz != 0) && !wet[(gz + oz) * span + (gx + ox)]) {
                            double distance = Math.sqrt(ox * ox + oz * oz);
                            awayX += ox / distance;
                            awayZ += oz / distance;
                            dryCount++;
                        }
                    }
                }
                if (dryCount > 0) {
                    double bank = Math.hypot(awayX, awayZ);
                    // pull is |sum| / count, in [0, 1]. It is near 0 when dry cells surround the
                    // cell evenly and 1 when they all lie in one direction.
                    double pull = bank / dryCount;
                    if (bank > 1e-6 && pull > 0.001) {
                        // Align with the bank, keeping the current sense of direction.
                        double tx = -awayZ / bank;
                        double tz = awayX / bank;
                        if (tx * fx + tz * fz < 0.0) {
                            tx = -tx;
                            tz = -tz;
                        }
                        // The bank mix is capped at 0.85 and fades to 0 as mouthWeight reaches 1,
                        // so the mouth steering is not undone. For example, pull 0.3 and
                        // mouthWeight 0 give mix 0.48.
                        double mix = Math.min(0.85, pull * GRADIENT_GAIN) * (1.0 - mouthWeight);
                        double mx = (1.0 - mix) * fx + mix * tx;
                        double mz = (1.0 - mix) * fz + mix * tz;
                        double mixed = Math.hypot(mx, mz);
                        if (mixed > 1e-9) {
                            fx = mx / mixed;
                            fz = mz / mixed;
                        }
                        int ax = gx + (int) Math.round(fx * PROBE_DISTANCE);
                        int az = gz + (int) Math.round(fz * PROBE_DISTANCE);
                        if (ax >= 0 && az >= 0 && ax < span && az < span) {
                            // Push along the bank normal by how the width changes ahead.
                            double push = Math.max(-0.5,
                                    Math.min(0.5,
                                    1.5 * ((edgeSymmetry(wet, span, ax, az, fx, fz)
                                    - edgeSymmetry(wet, span, gx, gz, fx, fz)) / 4.0) * pull));
                            double px = fx + push * (awayX / bank);
                            double pz = fz + push * (awayZ / bank);
                            double pushed = Math.hypot(px, pz);
                            if (pushed > 1e-9) {
                                fx = px / pushed;
                                fz = pz / pushed;
                            }
                        }
                    }
                }
                double dryDistance = distanceToDry(wet, span, gx, gz, PROBE_DISTANCE);
                // A cell is dropped only if all three hold: dry ground lies closer than 4 blocks,
                // the wet width across the flow is at least EDGE_POINTS, and the dry distance is
                // below the noise threshold. Narrow channels keep their banks, while wide water
                // gets a ragged shore.
                if (!(dryDistance < PROBE_DISTANCE) || edgeSymmetry(wet, span, gx, gz, fx, fz) < EDGE_POINTS
                        || !(dryDistance < noiseAt((chunkX << 4) + lx, (chunkZ << 4) + lz))) {
                    field[lx + 1 + (lz + 1) * 18] = encode(fx, fz);
                    fieldSpeed[lx + 1 + (lz + 1) * 18] = speed[gz * span + gx];
                }
            }
        }

        byte[] packed = new byte[CHUNK_BYTES];
        Arrays.fill(packed, 0, CELLS, NONE);
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                byte direction = field[lx + 1 + (lz + 1) * 18];
                if (direction == NONE) {
                    continue;
                }
                int index = (lz + margin) * span + (lx + margin);
                int low = lowY[index];
                int high = highY[index];
                // The index bounds test is on the flattened index only. Chunk cells sit 9 cells
                // inside the grid and reach at most 3, so no offset wraps into another row.
                if (low == Short.MIN_VALUE) {
                    // Borrow the range of a nearby cell.
                    for (int ring = 1; ring <= 3 && low == Short.MIN_VALUE; ring++) {
                        for (int oz = -ring; oz <= ring && low == Short.MIN_VALUE; oz++) {
                            for (int ox = -ring; ox <= ring; ox++) {
                                int neighbor = index + oz * span + ox;
                                if (neighbor >= 0 && neighbor < lowY.length && lowY[neighbor] != Short.MIN_VALUE) {
                                    low = lowY[neighbor];
                                    high = highY[neighbor];
                                    break;
                                }
                            }
                        }
                    }
                }
                if (low != Short.MIN_VALUE) {
                    // The top of the range is raised to the highest range within 2 cells.
                    for (int oz = -2; oz <= 2; oz++) {
                        for (int ox = -2; ox <= 2; ox++) {
                            int neighbor = index + oz * span + ox;
                            if (neighbor >= 0 && neighbor < highY.length && lowY[neighbor] != Short.MIN_VALUE
                                    && highY[neighbor] > high) {
                                high = highY[neighbor];
                            }
                        }
                    }
                }
                boolean nearPlanned = planned[index];
                for (int oz = -2; oz <= 2 && !nearPlanned; oz++) {
                    for (int ox = -2; ox <= 2 && !nearPlanned; ox++) {
                        int neighbor = index + oz * span + ox;
                        nearPlanned = neighbor >= 0 && neighbor < planned.length && planned[neighbor];
                    }
                }
                if (low == Short.MIN_VALUE) {
                    // nearest + 3 gives a range of LAYER_SPAN ending 3 above the nearest region Y.
                    // A planned neighbour lowers it one more block.
                    int nearest = region == null ? Short.MIN_VALUE : nearestY(region.top, span, index, 9);
                    if (nearest != Short.MIN_VALUE) {
                        high = nearest + 3;
                        low = high - LAYER_SPAN;
                    } else {
                        low = defaultLow;
                        high = defaultHigh;
                    }
                    if (nearPlanned) {
                        low--;
                    }
                } else if (high - low == LAYER_SPAN) {
                    // Same widening as for producer layers. Only the fallback range of a cell with
                    // no planned neighbour keeps the plain span of exactly LAYER_SPAN.
                    low--;
                }
                setYRange(packed, 0, lx + lz * 16, low, high);
                double sumX = 0.0;
                double sumZ = 0.0;
                // Final 3×3 smoothing with weights 1, 0.5 and 1/3 for centre, edge and corner. The
                // 18×18 field exists so that edge cells have neighbours outside the chunk.
                for (int oz = -1; oz <= 1; oz++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        byte near = field[lx + 1 + ox + (lz + 1 + oz) * 18];
                        if (near != NONE) {
                            double w = 1.0 / (1.0 + ox * ox + oz * oz);
                            sumX += COS_TABLE[near & 0xFF] * w;
                            sumZ += SIN_TABLE[near & 0xFF] * w;
                        }
                    }
                }
                // If the smoothed directions cancel, the cell keeps its unsmoothed direction.
                packed[lx + lz * 16] = sumX * sumX + sumZ * sumZ > 1e-9 ? encode(sumX, sumZ) : direction;
                packed[CELLS + lx + lz * 16] = packSpeed(fieldSpeed[lx + 1 + (lz + 1) * 18]);
            }
        }
        return packed;
    }

    /** The first set value on growing square rings around a cell, or {@code Short.MIN_VALUE}. */
    private static int nearestY(short[] ys, int stride, int index, int radius) {
        int cx = index % stride;
        int cz = index / stride;
        // The result is the first hit in ring order, scanned z then x, not the nearest by
        // Euclidean distance. Ring 0 is the cell itself.
        for (int ring = 0; ring <= radius; ring++) {
            for (int oz = -ring; oz <= ring; oz++) {
                int z = cz + oz;
                if (z >= 0 && z < stride) {
                    for (int ox = -ring; ox <= ring; ox++) {
                        if (Math.abs(ox) == ring || Math.abs(oz) == ring) {
                            int x = cx + ox;
                            if (x >= 0 && x < stride && ys[z * stride + x] != Short.MIN_VALUE) {
                                return ys[z * stride + x];
                            }
                        }
                    }
                }
            }
        }
        return Short.MIN_VALUE;
    }

    /** Float bilinear sample of a binary water/land grid at a fixed point. */
    private static double sampleFloat(float[] cells, int w, int h,
            int ox, int oz, int wx, int wz) {
        // The coarse sample for cell k lies at world 4(coarseX + k) + 1.5. Points outside the grid
        // read 0, so the 0.5 test treats them as land.
        double gx = (wx - 1.5) / 4 - ox, gz = (wz - 1.5) / 4 - oz;
        int cx = (int) Math.floor(gx), cz = (int) Math.floor(gz);
        double tx = gx - cx, tz = gz - cz;
        double v00 = fieldAt(cells, w, h, cx, cz), v10 = fieldAt(cells, w, h, cx + 1, cz);
        double v01 = fieldAt(cells, w, h, cx, cz + 1), v11 = fieldAt(cells, w, h, cx + 1, cz + 1);
        return v00 + (v10 - v00) * tx + (v01 + (v11 - v01) * tx - (v00 + (v10 - v00) * tx)) * tz;
    }

    private static double fieldAt(float[] cells, int w, int h, int x, int z) {
        return x < 0 || z < 0 || x >= w || z >= h ? 0.0 : cells[z * w + x];
    }

    /** Distance from a cell to the nearest dry cell within the radius, capped at the radius. */
    private static double distanceToDry(boolean[] water, int stride, int px, int pz, int radius) {
        // There are no bounds checks; the caller keeps the radius inside the grid margin.
        double best = radius;
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                if ((x != 0 || z != 0) && !water[(pz + z) * stride + px + x]) {
                    double d = Math.sqrt(x * x + z * z);
                    if (d < best) best = d;
                }
            }
        }
        return best;
    }

    /**
     * Wet width across the flow at a cell: the cell itself plus the wet run on both
     * perpendicular sides; 0 for a zero direction.
     */
    private static int edgeSymmetry(boolean[] water, int stride, int px, int pz,
            double rx, double rz) {
        double length = Math.sqrt(rx * rx + rz * rz);
        if (length < 1e-9) return 0;
        double fx = -rz / length, fz = rx / length;
        // The result lies in 1..21.
        return 1
                + rayClearance(water, stride, px, pz, fx, fz)
                + rayClearance(water, stride, px, pz, -fx, -fz);
    }

    /** Wet cells along a ray before the first dry one; {@code EDGE_POINTS} when it leaves the grid. */
    private static int rayClearance(boolean[] water, int stride, int px, int pz,
            double dx, double dz) {
        int blend = 0;
        for (int step = 1; step <= EDGE_POINTS; step++) {
            int x = px + (int) Math.round(dx * step);
            int z = pz + (int) Math.round(dz * step);
            // Leaving the grid counts as a full EDGE_POINTS run, so the grid edge reads as open
            // water. The result lies in 0..EDGE_POINTS.
            if (x < 0 || z < 0 || x >= stride || z >= stride) return EDGE_POINTS;
            if (!water[z * stride + x]) return blend; // A dry cell ends the run.
            blend++;
        }
        return blend;
    }

    /** Smooth noise in {@code [0, 4]}: the bank distance below which shore cells are dropped. */
    private static double noiseAt(int sx, int sz) {
        // Each sine lies in [-1, 1], so the sum lies in [-1.7, 1.7]. Dividing by 1.7, adding 1,
        // then multiplying by 2 gives [0, 4].
        return ((Math.sin(sx * 0.14 + sz * 0.05) + 0.7 * Math.sin(sx * 0.045 - sz * 0.17))
                / 1.7 + 1.0) * 0.5 * 4.0;
    }

    /** A chunk's column data derived from the plans, cached after the first build. */
    private static RawFlowTiles.Tile columnData(
            RiverEngine planner, int chunkX, int chunkZ) {
        RawFlowTiles.Tile hit = RawFlowTiles.get(chunkX, chunkZ);
        if (hit != null) {
            return hit;
        }
        FlowTrace.tileBuilds.incrementAndGet();

        byte[] dirX = new byte[CELLS];
        byte[] dirZ = new byte[CELLS];
        short[] surfaceYs = new short[CELLS];
        short[] bedYs = new short[CELLS];
        java.util.Arrays.fill(surfaceYs, Short.MIN_VALUE);
        java.util.Arrays.fill(bedYs, Short.MIN_VALUE);

        int baseX = chunkX << 4, baseZ = chunkZ << 4;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                ColumnPlan column = planner.plan(baseX + lx, baseZ + lz);
                if (!isChannel(column)) continue;
                double gx = column.fluidFlowDirX(), gz = column.fluidFlowDirZ();
                double magnitude = Math.sqrt(gx * gx + gz * gz);
                if (magnitude < MIN_MAGNITUDE) continue;
                int index = lx * 16 + lz;
                // The rounded components have length 127 × speed / 2. They fit a byte only for
                // speeds up to 2; larger speeds wrap in the cast.
                double scale = 127.0 * (column.flowSpeed() / 2.0) / magnitude;
                dirX[index] = (byte) (int) Math.round(gx * scale);
                dirZ[index] = (byte) (int) Math.round(gz * scale);

                int surfaceY = waterTop(planner, column, baseX + lx, baseZ + lz);
                // A surface outside the short range is stored as MIN_VALUE, meaning no range. The
                // bed is clamped to MIN_VALUE + 1 so that a real bed never equals the sentinel.
                surfaceYs[index] = surfaceY < Short.MIN_VALUE || surfaceY > Short.MAX_VALUE
                        ? Short.MIN_VALUE : (short) surfaceY;
                bedYs[index] = (short) Math.max(Short.MIN_VALUE + 1,
                        Math.min(Short.MAX_VALUE, column.bedY()));
            }
        }
        RawFlowTiles.Tile fresh = new RawFlowTiles.Tile(
                dirX, dirZ, surfaceYs, bedYs);
        RawFlowTiles.put(chunkX, chunkZ, fresh);
        return fresh;
    }

    /**
     * Top of a channel column's water: the planned surface, or the level of a still lake nearby
     * when that is higher, as the carver raises a stream to meet a lake.
     */
    private static int waterTop(RiverEngine planner, ColumnPlan plan, int x, int z) {
        return Math.max(plan.waterSurfaceY(),
                RiverCarverFeature.nearbyLakeLevel(planner, x, z, Short.MIN_VALUE + 1, Short.MAX_VALUE - 1));
    }

    /** The column data of the 3×3 chunk ring covering a position, or {@code null} outside it. */
    private static RawFlowTiles.Tile neighborColumn(
            RawFlowTiles.Tile[] nine, int baseChunkX, int baseChunkZ,
            int wx, int wz) {
        int cdx = (wx >> 4) - baseChunkX, cdz = (wz >> 4) - baseChunkZ;
        if (cdx < 0 || cdx > 2 || cdz < 0 || cdz > 2) return null;
        return nine[cdz * 3 + cdx];
    }

    /* Cosine and sine of every encoded angle. */
    private static final double[] COS_TABLE = new double[256];
    private static final double[] SIN_TABLE = new double[256];

    static {
        // Index 255 is angle 2π, so vx(NONE) is 1 and vz(NONE) is about 0, which is a +x
        // direction.
        for (int i = 0; i < 256; i++) {
            double angle = TAU * (i / 255.0);
            COS_TABLE[i] = Math.cos(angle);
            SIN_TABLE[i] = Math.sin(angle);
        }
    }

    private static final int MAX_CACHED = 4096;
    private static final byte[] EMPTY = new byte[0];
    private static final RawFlowTiles.Tile EMPTY_COLUMN = emptyColumnData();

    /** The canonical baked bytes, or {@code null} while unbaked. */
    public static byte[] peek(int chunkX, int chunkZ) {
        return cache.get(chunkKey(chunkX, chunkZ));
    }

    /** Chunk key → baked field, or {@code EMPTY} for a chunk with no flow. */
    private static final ConcurrentHashMap<Long, byte[]> cache = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<Long> cacheOrder = new ConcurrentLinkedQueue<>();
    /** Chunks built while some neighbour data was unavailable. */
    private static final Set<Long> flaggedKeys = ConcurrentHashMap.newKeySet();

    /** Drops every cached chunk touching the given column range. */
    public static void invalidateRegion(int minX, int minZ, int side) {
        int cx0 = minX >> 4, cz0 = minZ >> 4;
        // side must be at least 1. For example, minX = 10 and side = 10 cover chunks 0..1.
        int cx1 = (minX + side - 1) >> 4, cz1 = (minZ + side - 1) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                cache.remove(chunkKey(cx, cz));
            }
        }
    }

    /** Drops all flow state: the baked field and the read-through caches. */
    public static void clear() {
        RTFFlowUnderlay.clear();
        ChannelFlowLayers.clear();
        cache.clear();
        cacheOrder.clear();
        flaggedKeys.clear();
    }
}
