package dev.pritavan.fabric.client;

import dev.pritavan.RainCount;
import dev.pritavan.client.FoamSize;
import dev.pritavan.client.SprayBudget;
import dev.pritavan.client.SprayCull;
import dev.pritavan.client.StreamAudio;
import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.config.StreamsSettings;
import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.fabric.particle.StreamParticles;
import dev.pritavan.fabric.particle.StreamSplashParticle;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side splash / foam particles for stream waterfalls and surface flow.
 * <p>
 * Scans columns around the player for the feet of falling water, keeps them in a map that is
 * re-verified against the world on a beat, and spawns splash particles there. Also emits bubbles,
 * debris and edge splashes along the surface of the flow grid, and drives {@link StreamAudio}.
 */
public final class StreamParticleScanner {

    /** Sprites for the splash particles. */
    public static SpriteSet splashSprites;
    /** Sprites for the foam particles. */
    public static SpriteSet foamSprites;

    /** Inner radius of the scanned field; also the surface sampling reach. */
    private static final int NEAR = 16;

    /** Distance from which waterfall feet (kind 2) start spraying. */
    private static final int SCAN_FROM = 4;

    /** Columns scanned per tick. */
    private static final int COLUMNS_PER_TICK = 160;

    /** How far below the motion-blocking top a column's first band is scanned. */
    private static final int SCAN_DEPTH = 16;

    /** Longest fall counted above a foot. */
    private static final int MAX_FALL_SCAN = 16;

    /** Reference distance for the LOD scale (blocks). */
    private static final int REF_DIST = 16;
    /** Exponent of the distance LOD, {@code (d/REF_DIST)^SIZE_EXP}. */
    private static final double SIZE_EXP = 0.65;
    /** Rate numerator of the distance falloff, capped at 1. */
    private static final double NEAR_RATE = 1.5;

    /** Hard cap on particles spawned per scan tick. */
    private static final int MAX_SPAWN_PER_TICK = 1000;

    /** A foot older than this many ticks is re-verified against the world. */
    private static final int REVERIFY = 40;
    /** A foot older than this many ticks is dropped. */
    private static final int EXPIRE = 300;

    private static final RandomSource RAND = RandomSource.create();
    /**
     * Shared by fluidKind and the surface code on the client thread. Every read follows its own
     * set, so no call may run between a set and the read.
     */
    private static final BlockPos.MutableBlockPos COL = new BlockPos.MutableBlockPos();

    /** Scan offsets around the player: {@code {ox, oz, step}}. */
    private static final List<int[]> gridOffsets = new ArrayList<>();
    /**
     * -1 forces buildGrid on the first scanning tick.
     */
    private static int gridRadius = -1;
    private static int scanCursor = 0;
    /** Feet by packed position: {@code long[] {fallHeight, lastVerifiedGameTick, kind}}
     *  (kind 1 = custom flowing fluid, 2 = vanilla flowing water). */
    private static HashMap<Long, long[]> feet = new HashMap<>();
    /**
     * Shifts the chosen column inside each stride cell on each sweep.
     */
    private static int sweepRound = 0;
    private static boolean foundThisSweep = false;
    /**
     * Compared by reference, so any new ClientLevel clears the feet.
     */
    private static Object lastLevel = null;
    private static int diagSpawned;
    private static final int SURFACE_SAMPLES = 667;

    private StreamParticleScanner() {}

    public static void onClientTick() {
        if (RainCount.particlesOff) return;
        if (!RainCount.ON) {
            pritavan$tick();
            return;
        }
        long t0 = System.nanoTime();
        int before = diagSpawned;
        pritavan$tick();
        RainCount.scan(System.nanoTime() - t0, diagSpawned - before);
        pritavan$publishFeet();
    }

    /** Publishes the feet count and the foot with the tallest fall to the debug counters. */
    private static void pritavan$publishFeet() {
        RainCount.footCount = feet.size();
        int bestH = -1;
        long bestP = 0L;
        for (var e : feet.entrySet()) {
            int h = (int) e.getValue()[0];
            if (h > bestH) {
                bestH = h;
                bestP = e.getKey();
            }
        }
        RainCount.bestFootHeight = bestH;
        RainCount.bestFoot = bestP;
    }

    private static void pritavan$tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null || mc.isPaused()) return;

        double ambience = StreamsSettings.waterAmbience();
        boolean audio = ambience > 0.0;
        int mode = StreamsSettings.streamBubbles();
        // Runs even with bubbles off, because audio reads the feet map and the surface samples.
        surfaceFlowEmit(level, player, mode, audio);
        StreamAudio.tick(level, player, feet, audio, ambience);
        if (mode == 0) {
            // The column scan is off, so feet are cleared rather than left to go stale.
            if (!feet.isEmpty()) feet.clear();
            return;
        }
        if (splashSprites == null || foamSprites == null) return;

        int radius = StreamsSettings.streamParticleScanRadius();
        // At or below 16 the column scan is off, and feet are cleared so audio and the debug
        // counters hold no stale ones.
        if (radius <= NEAR) {
            if (!feet.isEmpty()) feet.clear();
            return;
        }

        if (level != lastLevel) { // dimension/world switch: drop the old level's feet and reset the cursor
            feet.clear();
            scanCursor = 0;
            sweepRound = 0;
            lastLevel = level;
        }
        // buildGrid also resets the cursor, so the cursor stays inside the new list.
        if (radius != gridRadius) buildGrid(radius);

        int cx = Mth.floor(player.getX());
        int cz = Mth.floor(player.getZ());
        long now = level.getGameTime();
        boolean anyWater = StreamsSettings.particlesOnVanillaWater();
        // Set before any scanColumn call so fluidKind sees the current setting this tick.
        customFlowing = StreamsSettings.bakedStreamFluid() ? StreamFluids.FLOWING : null;

        // After two empty sweeps with no feet, only scan every eighth tick.
        if (idleSweeps >= 2 && feet.isEmpty() && (++throttleTick & 7) != 0) return;
        if (!gridOffsets.isEmpty()) {
            // Capping at the list size keeps one tick from visiting an offset twice.
            int perTick = Math.min(COLUMNS_PER_TICK, gridOffsets.size());
            for (int n = 0; n < perTick; n++) {
                int[] off = gridOffsets.get(scanCursor);
                int step = off[2];
                // Pick one column per stride cell, shifted by a per-cell hash and the sweep round.
                int cellX = Math.floorDiv(cx + off[0], step);
                int cellZ = Math.floorDiv(cz + off[1], step);
                // Chooses one column per stride cell. The x pick advances every sweep and the z
                // pick every step sweeps, so step*step sweeps visit every column of a cell. With
                // step 2, four sweeps cover all four columns. floorDiv keeps negative coordinates
                // in the right cell: -1 falls in cell -1, not 0.
                int wx = cellX * step + Math.floorMod(cellHash(cellX, cellZ, 0x9E3779B9) + sweepRound, step);
                int wz = cellZ * step + Math.floorMod(cellHash(cellX, cellZ, 0x85EBCA6B) + sweepRound / step, step);
                if (anyWater || ClientFlowGrids.angleAt(wx, wz) != -1) {
                    int[] foot = scanColumn(level, wx, wz);
                    if (foot != null) {
                        idleSweeps = 0;
                        foundThisSweep = true;
                        feet.put(BlockPos.asLong(foot[0], foot[1], foot[2]), new long[]{foot[3], now, foot[4]});
                    }
                }
                scanCursor++;
                if (scanCursor >= gridOffsets.size()) {
                    scanCursor = 0;
                    sweepRound++;
                    // Capped so the counter cannot overflow. Throttling starts at 2.
                    if (!foundThisSweep && feet.isEmpty()) idleSweeps = Math.min(idleSweeps + 1, 100);
                    foundThisSweep = false;
                }
            }
        }

        // Example: radius 64 gives (64/16)^0.65 ≈ 2.46.
        double maxScale = Math.pow((double) radius / REF_DIST, SIZE_EXP);
        int spawnLimit = SprayBudget.inWeather(Math.min(MAX_SPAWN_PER_TICK,
                StreamsSettings.maxStreamParticles()), level);
        Vec3 look = player.getViewVector(1.0F);
        double lookX = look.x, lookZ = look.z;
        double lookLen = Math.sqrt(lookX * lookX + lookZ * lookZ);

        int spawned = 0;
        // Re-keyed feet are put back after the walk, not during it.
        List<long[]> moved = null;
        Iterator<Map.Entry<Long, long[]>> it = feet.entrySet().iterator();
        // Once the budget is spent, the remaining feet are neither expired nor re-verified this
        // tick.
        while (it.hasNext() && spawned < spawnLimit) {
            Map.Entry<Long, long[]> e = it.next();
            long[] val = e.getValue(); // {fallHeight, lastVerifiedGameTick, kind}
            // Expiry runs before the distance check, so out-of-range feet still leave after 300
            // ticks.
            if (now - val[1] > EXPIRE) { it.remove(); continue; }
            long key = e.getKey();
            int fx = BlockPos.getX(key);
            int fy = BlockPos.getY(key);
            int fz = BlockPos.getZ(key);
            double dx = fx + 0.5 - player.getX();
            double dz = fz + 0.5 - player.getZ();
            double d2 = dx * dx + dz * dz;
            // Vanilla-water feet spray from 4 blocks out and custom-fluid feet only beyond 16.
            // Both stop 4 blocks past the scan radius.
            double minD = (int) val[2] == 2 ? SCAN_FROM : NEAR;
            double maxD = radius + 4;
            if (d2 < minD * minD || d2 > maxD * maxD) continue;
            double d = Math.sqrt(d2);
            double sizeKnob = StreamsSettings.particleSize();
            double rateKnob = StreamsSettings.particleRate();
            // Re-verify against the world; a foot whose fall is gone leaves the map.
            if (now - val[1] > REVERIFY) {
                // Re-scans the same column. A foot found at another height is re-keyed below, not
                // updated in place.
                int[] again = scanColumn(level, fx, fz);
                if (again == null) { it.remove(); continue; }
                // The foot moved vertically: re-key it.
                if (again[1] != fy) {
                    it.remove();
                    if (moved == null) moved = new ArrayList<>();
                    moved.add(new long[]{BlockPos.asLong(again[0], again[1], again[2]),
                            again[3], now, again[4]});
                    continue;
                }
                // Updates the array stored in the map in place.
                val[0] = again[3];
                val[1] = now;
                val[2] = again[4];
            }
            if (SprayCull.behind(dx, dz, d, lookX, lookZ, lookLen)) continue;
            // LOD is 1 up to 16 blocks and grows as (d/16)^0.65, capped at maxScale. At d = 32,
            // lod ≈ 1.57 and the rate factor is 1.5/2.46 ≈ 0.61. Dividing by sizeKnob² gives fewer
            // particles when they are larger.
            double lod = Mth.clamp(Math.pow(d / REF_DIST, SIZE_EXP), 1.0, maxScale);
            double scale = lod * sizeKnob;
            double rate = Math.min(1.0, NEAR_RATE / (lod * lod)) * rateKnob / (sizeKnob * sizeKnob);
            // Passes the remaining budget so emit stays within spawnLimit for its own particles.
            int count = emit(mc, level, fx, fy, fz, (int) val[0], (float) scale, rate, spawnLimit - spawned);
            spawned += count;
            diagSpawned += count;
        }
        if (moved != null) {
            // A re-keyed foot overwrites any entry already at its new position.
            for (long[] m : moved) feet.put(m[0], new long[]{m[1], m[2], m[3]});
        }
    }

    private static long surfaceTick = -1;
    private static int surfaceSpawned = 0;
    /** Vertical reach of the deeper bands scanned from the flow grid. */
    private static final int BAND_REACH = 48;
    private static Fluid customFlowing;
    private static int idleSweeps;
    private static int throttleTick;

    /** Samples random blocks near the player and emits surface particles where the flow grid has a stream. */
    private static void surfaceFlowEmit(ClientLevel level, LocalPlayer player, int mode, boolean audio) {
        long now = level.getGameTime();
        // The surface budget restarts once per game tick, and paused ticks do not advance it.
        if (now != surfaceTick) {
            surfaceTick = now;
            surfaceSpawned = 0;
        }
        // Checked before each sample. One sample can spawn several particles past the cap.
        int cap = SprayBudget.inWeather(StreamsSettings.maxStreamParticles(), level);
        boolean particles = mode != 0;
        if (!particles && !audio) return;
        boolean debris = StreamsSettings.streamDebris();
        double drift = mode >= 2 ? 0.13 : 0.0;
        double pxd = player.getX(), pyd = player.getY(), pzd = player.getZ();
        int px0 = Mth.floor(pxd), py0 = Mth.floor(pyd), pz0 = Mth.floor(pzd);

        for (int i = 0; i < SURFACE_SAMPLES; i++) {
            // Samples a 33-block cube centred on the player, 667 times per tick.
            int x = px0 + RAND.nextInt(2 * NEAR + 1) - NEAR;
            int y = py0 + RAND.nextInt(2 * NEAR + 1) - NEAR;
            int z = pz0 + RAND.nextInt(2 * NEAR + 1) - NEAR;
            byte angle = ClientFlowGrids.angleAt(x, z);
            if (angle == -1) continue;
            COL.set(x, y, z);
            if (!level.getFluidState(COL).is(FluidTags.WATER)) continue;
            COL.set(x, y + 1, z);
            // Only water with air directly above counts as surface.
            if (level.getBlockState(COL).isAir() && particles && surfaceSpawned < cap) {
                emitSurfaceAt(level, x, y, z, angle, drift, debris);
            }
        }
    }

    private static void emitSurfaceAt(ClientLevel level, int x, int y, int z, byte angle, double drift, boolean debris) {
        double fx = StreamFlowGrid.vx(angle);
        double fz = StreamFlowGrid.vz(angle);
        double sp = ClientFlowGrids.speedAt(x, z);
        double fast = Math.max(0.0, sp - 1.0);
        // Mode 1 has drift 0, so surface particles get no horizontal push.
        drift *= sp;
        double px = x + RAND.nextDouble();
        double pz = z + RAND.nextDouble();
        double density = StreamsSettings.particleRate();
        // Example: density 1 and speed 1 give a 1-in-24 chance of a bubble clump.
        if (RAND.nextDouble() < density * sp / 24.0) {
            int clump = 2 + RAND.nextInt(3);
            for (int i = 0; i < clump; i++) {
                surfaceSpawn(level, StreamParticles.STREAM_BUBBLE, px + (RAND.nextDouble() - 0.5) * 0.4, y + 0.8,
                        pz + (RAND.nextDouble() - 0.5) * 0.4, fx * drift, 0.0, fz * drift);
            }
        }
        if (debris && RAND.nextDouble() < density / 120.0) {
            surfaceSpawn(level, StreamParticles.STREAM_LEAF, px, y + 0.9, pz, fx * drift, 0.0, fz * drift);
        }
        if (debris && RAND.nextDouble() < density / 2000.0) {
            surfaceSpawn(level, StreamParticles.STREAM_STICK, px, y + 0.9, pz, fx * drift, 0.0, fz * drift);
        }
        // Fast water foams on its surface.
        if (fast > 0.0 && RAND.nextDouble() < density * fast * fast * 0.5) {
            int foam = 1 + RAND.nextInt(2);
            for (int i = 0; i < foam; i++) {
                surfaceSpawn(level, StreamParticles.STREAM_SPLASH, px + (RAND.nextDouble() - 0.5) * 0.7, y + 0.86,
                        pz + (RAND.nextDouble() - 0.5) * 0.7, fx * drift * 0.6, 0.05 + RAND.nextDouble() * 0.07,
                        fz * drift * 0.6);
            }
        }
        // Splash at sides where the neighbour is not stream water flowing the same way.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int nx = x + d.getStepX();
            int nz = z + d.getStepZ();
            byte na = ClientFlowGrids.angleAt(nx, nz);
            COL.set(nx, y, nz);
            // A neighbour continues the stream only with a grid angle, water and a close angle.
            // Anything else gets edge splashes.
            boolean sameDir = na != -1 && level.getFluidState(COL).is(FluidTags.WATER) && angleClose(na, angle);
            if (!sameDir && RAND.nextDouble() < density * sp * sp / 8.0) {
                double bx = px + d.getStepX() * 0.5;
                double bz = pz + d.getStepZ() * 0.5;
                int flecks = 1 + RAND.nextInt(2);
                for (int i = 0; i < flecks; i++) {
                    double ang = RAND.nextDouble() * Math.PI * 2;
                    double spd = 0.05 * (0.5 + RAND.nextDouble()) * sp;
                    surfaceSpawn(level, StreamParticles.STREAM_SPLASH, bx + (RAND.nextDouble() - 0.5) * 0.25, y + 0.82,
                            bz + (RAND.nextDouble() - 0.5) * 0.25, Math.cos(ang) * spd, 0.06 + RAND.nextDouble() * 0.08,
                            Math.sin(ang) * spd);
                }
            }
        }
        // Splash where the stream runs into something that isn't more stream.
        int aox = (int) Math.round(fx);
        int aoz = (int) Math.round(fz);
        if (aox != 0 || aoz != 0) {
            COL.set(x + aox, y, z + aoz);
            boolean streamAhead = ClientFlowGrids.angleAt(x + aox, z + aoz) != -1
                    && level.getFluidState(COL).is(FluidTags.WATER);
            if (!streamAhead && RAND.nextDouble() < density * sp / 7.0) {
                surfaceSpawn(level, StreamParticles.STREAM_SPLASH, px + aox * 0.4, y + 0.85, pz + aoz * 0.4,
                        fx * 0.12 * sp, 0.05 + RAND.nextDouble() * 0.07, fz * 0.12 * sp);
            }
        }
    }

    /** Whether two packed flow angles (256 steps per turn) are within 32 steps of each other. */
    private static boolean angleClose(byte a, byte b) {
        // Masking reads the bytes as 0..255 and the wrap takes the shorter way round. Example: 250
        // and 10 differ by 240, taken as 16, so they count as close. 32 steps is an eighth of a
        // turn.
        int diff = Math.abs((a & 0xFF) - (b & 0xFF));
        if (diff > 128) diff = 256 - diff;
        return diff <= 32;
    }

    private static void surfaceSpawn(ClientLevel level, ParticleOptions type, double x, double y, double z, double vx,
            double vy, double vz) {
        // Counted before adding, so the cap check sees every spawn.
        surfaceSpawned++;
        diagSpawned++;
        level.addParticle(type, x, y, z, vx, vy, vz);
    }

    /** Builds the ring bands of scan offsets; farther bands use a coarser stride. */
    private static void buildGrid(int radius) {
        gridOffsets.clear();
        // Bands are 12 blocks wide and ordered near to far. Example: radius 40 gives 4–16, 16–28
        // and 28–40, all with step 2. Offsets inside 4 blocks are never scanned.
        int band = 12;
        for (int dMin = SCAN_FROM; dMin < radius; dMin += band) {
            int dMax = Math.min(dMin + band, radius);
            double dMid = (dMin + dMax) * 0.5;
            int step;
            if (dMid < 48.0) {
                step = 2;
            } else if (dMid < 96.0) {
                step = 3;
            } else if (dMid < 160.0) {
                step = 5;
            } else if (dMid < 320.0) {
                step = 8;
            } else {
                step = 12;
            }
            int dMinSq = dMin * dMin;
            int dMaxSq = dMax * dMax;
            for (int ox = -dMax; ox <= dMax; ox += step) {
                for (int oz = -dMax; oz <= dMax; oz += step) {
                    int dsq = ox * ox + oz * oz;
                    // The half-open ring puts each offset in at most one band.
                    if (dsq >= dMinSq && dsq < dMaxSq) {
                        gridOffsets.add(new int[]{ox, oz, step});
                    }
                }
            }
        }
        gridRadius = radius;
        scanCursor = 0;
    }

    private static int cellHash(int x, int z, int salt) {
        // Different salts give independent x and z picks. Masking keeps the result non-negative.
        int h = x * -1640531535 ^ z * -2048144777 ^ salt;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        return h & 0x7fffffff;
    }

    private static boolean pritavan$openToAir(ClientLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // True when any horizontal neighbour at y is air.
        return level.getBlockState(p.set(x + 1, y, z)).isAir() || level.getBlockState(p.set(x - 1, y, z)).isAir()
                || level.getBlockState(p.set(x, y, z + 1)).isAir() || level.getBlockState(p.set(x, y, z - 1)).isAir();
    }

    /** Finds a fall foot in a column: first just below the top, then in the deeper bands of the flow grid.
     *  Returns {@code {x, y, z, fallHeight, kind}} or null. */
    private static int[] scanColumn(ClientLevel level, int x, int z) {
        // Fluids count as motion-blocking, so topY is the first block above the surface.
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        int[] foot = scanBand(level, x, z, topY, topY - SCAN_DEPTH);
        if (foot != null) return foot;
        byte[] g = ClientFlowGrids.gridAt(x >> 4, z >> 4);
        // The grid holds whole 1536-byte layers, and the column index i stays within 0..255 of
        // each layer. Layer 0 is skipped because the first band, scanned from the top, stands in
        // for it.
        if (g == null || g.length < 1536) return null;
        int i = (x & 0xF) + (z & 0xF) * 16;
        int layers = g.length / 1536;
        for (int l = 1; l < layers; l++) {
            if (g[l * 1536 + i] == -1) continue;
            // Keeps deeper bands below the first band so no block is scanned twice, and at most 48
            // blocks tall. Example: topY 80, band 10..30 scans 31 down to 9.
            int hi = Math.min(topY - SCAN_DEPTH - 1, StreamFlowGrid.bandHi(g, l, i) + 1);
            int lo = Math.max(StreamFlowGrid.bandLo(g, l, i) - 1, hi - BAND_REACH);
            foot = scanBand(level, x, z, hi, lo);
            if (foot != null) return foot;
        }
        return null;
    }

    private static int[] scanBand(ClientLevel level, int x, int z, int topY, int bottomY) {
        // Keeps y - 1 inside the world.
        int floorY = level.getMinY() + 1;
        // A foot is a non-falling block with falling fluid directly above it. Scanning stops one
        // above the world floor, so y - 1 is never read below the world.
        for (int y = topY; y >= bottomY && y >= floorY; y--) {
            int aboveKind = fluidKind(level, x, y + 1, z);
            if (aboveKind == 0 || fluidKind(level, x, y - 1, z) != 0) continue;
            boolean thisFalling = fluidKind(level, x, y, z) != 0;
            int h = 0;
            // Counts the falling run upward. The count starts at the foot itself when it is
            // falling, so h can reach 17, or 16 otherwise. Example: falling fluid at y+1..y+5
            // gives h = 5.
            for (int dy = thisFalling ? 0 : 1; dy <= MAX_FALL_SCAN && fluidKind(level, x, y + dy, z) != 0; dy++) {
                h++;
            }
            // A fall needs at least 2 falling blocks and an air side on the block above the foot.
            // The kind recorded is that of the fluid above.
            if (h >= 2 && pritavan$openToAir(level, x, y + 1, z)) {
                return new int[]{x, y, z, h, aboveKind};
            }
        }
        return null;
    }

    /** 1 = falling custom stream fluid, 2 = falling vanilla flowing water, 0 = anything else. */
    private static int fluidKind(ClientLevel level, int x, int y, int z) {
        COL.set(x, y, z);
        FluidState fs = level.getFluidState(COL);
        if (!fs.isEmpty() && fs.hasProperty(FlowingFluid.FALLING) && fs.getValue(FlowingFluid.FALLING)) {
            if (customFlowing != null && fs.getType() == customFlowing) return 1;
            // Still water never counts, because only FLOWING_WATER matches. With customFlowing
            // null, the custom fluid counts as 0.
            return fs.getType() == Fluids.FLOWING_WATER ? 2 : 0;
        }
        return 0;
    }

    /** Spawns the splash at one foot; returns the number of particles spawned. */
    private static int emit(Minecraft mc, ClientLevel level, int fx, int fy, int fz, int h, float scale, double rate,
            int budget) {
        int video = mc.options.particles().get().ordinal();
        // Ordinal 0 is all particles, 1 decreased, and 2 or more minimal.
        if (video >= 2) return 0; // minimal particles
        boolean thin = video == 1;
        double baseX = fx + 0.5;
        double baseZ = fz + 0.5;
        int count = 0;
        // Example: h = 2 gives 8 sprays, and h of 6 or more hits the cap of 16.
        int spray = Mth.clamp(4 + h * 2, 4, 16);
        double want = spray * rate;
        // The fractional part becomes a chance of one extra spray, so want = 5.4 gives 5 plus a
        // 40% chance of a sixth.
        int sprayNow = (int) want;
        if (RAND.nextDouble() < want - sprayNow) sprayNow++;
        sprayNow = Math.min(sprayNow, budget);
        // Example: h = 5 gives a power of 0.38.
        double power = 0.18 + h * 0.04;
        for (int i = 0; i < sprayNow; i++) {
            // Skipped sprays are not counted, so decreased mode spawns about two thirds of
            // sprayNow.
            if (thin && RAND.nextInt(3) == 0) continue;
            double ang = RAND.nextDouble() * Math.PI * 2;
            double spd = power * (0.4 + RAND.nextDouble() * 0.8);
            double ox = Math.cos(ang);
            double oz = Math.sin(ang);
            mc.particleEngine.add(new StreamSplashParticle(level, baseX + ox * 0.25,
                    fy + 0.6 + RAND.nextDouble() * 0.3, baseZ + oz * 0.25, ox * spd, 0.1 + RAND.nextDouble() * 0.1,
                    oz * spd, scale * FoamSize.of(RAND.nextFloat(), h), splashSprites));
            count++;
        }
        // The foam chance is min(h,3)/5 of rate, so h of 3 or more gives 0.6 × rate.
        if (count < budget && (!thin || RAND.nextInt(3) != 0) && RAND.nextDouble() < Math.min(h, 3) / 5.0 * rate) {
            double ox = (RAND.nextDouble() - 0.5) * 0.6;
            double oz = (RAND.nextDouble() - 0.5) * 0.6;
            mc.particleEngine.add(new StreamSplashParticle(level, baseX + ox, fy + 0.9 + RAND.nextDouble() * 0.2,
                    baseZ + oz, ox * 0.04, 0.03 + RAND.nextDouble() * 0.03, oz * 0.04,
                    scale * FoamSize.of(RAND.nextFloat(), h), true, splashSprites));
            count++;
        }
        // The cascade chance reaches the full rate at h of 9 or more.
        if (count < budget && h >= 2 && RAND.nextDouble() < Math.min(h, 9) / 9.0 * rate) {
            int partners = CascadeBridge.fireAt(level, (int) Math.floor(baseX), fy, (int) Math.floor(baseZ), h, true,
                    scale);
            // Only positive partner counts are added to the total.
            if (partners > 0) count += partners;
            // The cloud is added only when the bridge leaves the effect to this code and scale is
            // below 1.3.
            if (!CascadeBridge.oursAfter(partners) || scale >= 1.3) return count;
            double ox = (RAND.nextDouble() - 0.5) * 0.6;
            double oz = (RAND.nextDouble() - 0.5) * 0.6;
            level.addParticle(ParticleTypes.CLOUD, baseX + ox, fy + 0.9 + RAND.nextDouble() * 0.2, baseZ + oz,
                    ox * 0.15, 0.04 + RAND.nextDouble() * 0.06, oz * 0.15);
            count++;
        }
        return count;
    }
}
