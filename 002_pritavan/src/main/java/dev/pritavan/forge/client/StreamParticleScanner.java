/*
 * Spawns client-side stream particles every client tick and passes cached falling-water feet to
 * the stream audio. onClientTick runs surfaceFlowEmit first, which samples random blocks around
 * the player against the client flow grid. It then resets the cache on a level change, hands the
 * cache to StreamAudio, and, when particles are on and the radius exceeds NEAR, scans one slice of
 * precomputed grid columns into the cache before walking the cache to expire, re-verify and emit.
 * All state is static and carries across ticks: gridOffsets and scanCursor spread one sweep over
 * many ticks, sweepRound moves the sampled column inside each cell between sweeps, and feet
 * outlives any single scan.
 */
package dev.pritavan.forge.client;

import dev.pritavan.Constants;
import dev.pritavan.client.StreamAudio;
import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.forge.StreamsConfigForge;
import dev.pritavan.forge.fluid.StreamFluids;
import dev.pritavan.forge.particle.StreamParticles;
import dev.pritavan.forge.particle.StreamSplashParticle;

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
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Client-tick scanner that spawns render-only stream particles in two layers.
 *
 * <p>Near the player, random samples of stream surface blocks (those with a flow
 * angle in the client flow grid) emit bubbles, debris, foam and edge splashes that
 * drift along the flow.</p>
 *
 * <p>Farther out, up to the configured scan radius, a staggered grid of columns is
 * scanned a slice per tick for the feet of falling water; found feet are cached,
 * re-verified periodically, expired when not seen, and emit splash particles scaled
 * by distance.</p>
 */
public final class StreamParticleScanner {
    /**
     * Set from outside this class; while either is null the far splash layer is skipped for that
     * tick.
     */
    public static SpriteSet splashSprites;
    public static SpriteSet foamSprites;
    /**
     * A scan radius at or below this turns the far layer off, and stream-water feet closer than
     * this are not emitted from, matching the ±16 block range the surface layer samples.
     */
    private static final int NEAR = 16;
    /**
     * Inner edge of the first grid band, and the closest distance at which vanilla-water feet
     * emit.
     */
    private static final int SCAN_FROM = 4;
    /**
     * A sweep over N grid offsets therefore takes ceil(N / 160) ticks.
     */
    private static final int COLUMNS_PER_TICK = 160;
    private static final int SCAN_DEPTH = 16;
    /**
     * Caps the fall-height count in scanColumn; counting from dy 0 through 16 gives a height of at
     * most 17.
     */
    private static final int MAX_FALL_SCAN = 16;
    /**
     * Distance at which the level-of-detail factor is 1; with SIZE_EXP, lod = (d / 16)^0.65, so d
     * = 64 gives about 2.46.
     */
    private static final int REF_DIST = 16;
    private static final double SIZE_EXP = 0.65;
    /**
     * Caps the far-layer rate at min(1, 1.5 / lod²); lod 2.46 gives about 0.25.
     */
    private static final double NEAR_RATE = 1.5;
    private static final int MAX_SPAWN_PER_TICK = 1000;
    /**
     * Ticks after which an in-range foot is rescanned before it emits again.
     */
    private static final int REVERIFY = 40;
    /**
     * Ticks unseen after which a foot is dropped, checked before the distance filter so
     * out-of-range feet also expire.
     */
    private static final int EXPIRE = 300;
    private static final RandomSource RAND = RandomSource.create();
    /**
     * Shared mutable position reused by the sampling and fluidKind lookups; each use sets it right
     * before reading.
     */
    private static final BlockPos.MutableBlockPos COL = new BlockPos.MutableBlockPos();
    /** Grid offsets {dx, dz, step} around the player, in rings of growing step. */
    private static final List<int[]> gridOffsets = new ArrayList<>();
    /**
     * -1 matches no real radius, so the first tick always builds the grid.
     */
    private static int gridRadius = -1;
    private static int scanCursor = 0;
    /** Packed foot position -> {fall height, last seen tick, fluid kind}. */
    private static HashMap<Long, long[]> feet = new HashMap<>();
    private static int sweepRound = 0;
    /**
     * Compared by identity to detect a level switch.
     */
    private static Object lastLevel = null;
    /**
     * Random positions drawn per tick from the 33 × 33 × 33 cube around the player.
     */
    private static final int SURFACE_SAMPLES = 667;

    private StreamParticleScanner() {}

    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // Paused or no world: neither particles nor audio advance.
        if (level == null || player == null || mc.isPaused()) return;

        double ambience = StreamsConfigForge.waterAmbience();
        boolean audio = ambience > 0.0;
        int mode = StreamsConfigForge.streamBubbles();
        // Runs before the mode checks below, so surface sampling still happens when only audio is
        // enabled.
        surfaceFlowEmit(level, player, mode, audio);
        // A new level invalidates every cached foot position and the sweep position.
        if (level != lastLevel) {
            feet.clear();
            scanCursor = 0;
            sweepRound = 0;
            lastLevel = level;
        }
        // Audio runs before the mode check. With particles off the cache is no longer swept or
        // expired, so it is emptied first and stale feet do not feed audio.
        if (mode == 0 && !feet.isEmpty()) feet.clear();
        StreamAudio.tick(level, player, feet, audio, ambience);
        if (mode == 0) return;
        if (splashSprites == null || foamSprites == null) return;

        int radius = StreamsConfigForge.streamParticleScanRadius();
        // The far layer covers nothing beyond NEAR here, so any cached feet are dropped.
        if (radius <= NEAR) {
            if (!feet.isEmpty()) feet.clear();
            return;
        }
        // Rebuilding also resets scanCursor, since indices into the old offset list no longer
        // apply.
        if (radius != gridRadius) buildGrid(radius);

        int cx = Mth.floor(player.getX());
        int cz = Mth.floor(player.getZ());
        long now = level.getGameTime();
        boolean vanilla = StreamsConfigForge.particlesOnVanillaWater();

        if (!gridOffsets.isEmpty()) {
            int perTick = Math.min(COLUMNS_PER_TICK, gridOffsets.size());
            for (int n = 0; n < perTick; n++) {
                int[] off = gridOffsets.get(scanCursor);
                int step = off[2];
                // Cell index of the sampled position; with step 3, a coordinate of -4 falls in
                // cell -2, which spans -6 to -4.
                int cellX = Math.floorDiv(cx + off[0], step);
                int cellZ = Math.floorDiv(cz + off[1], step);
                // Hashed jitter inside each cell, shifted every sweep round.
                int wx = cellX * step + Math.floorMod(cellHash(cellX, cellZ, -1640531527) + sweepRound, step);
                int wz = cellZ * step
                        + Math.floorMod(cellHash(cellX, cellZ, -2048144789) + sweepRound / step, step);
                int[] foot = scanColumn(level, wx, wz, vanilla);
                if (foot != null) {
                    // put replaces any entry at the same foot, which refreshes its last-seen tick.
                    feet.put(BlockPos.asLong(foot[0], foot[1], foot[2]), new long[]{foot[3], now, foot[4]});
                }
                scanCursor++;
                // Wrapping the cursor ends a sweep and shifts the jitter for the next one.
                if (scanCursor >= gridOffsets.size()) {
                    scanCursor = 0;
                    sweepRound++;
                }
            }
        }

        // Upper bound for lod at the scan edge; radius 64 gives about 2.46.
        double maxScale = Math.pow(radius / (double) REF_DIST, SIZE_EXP);
        double sizeKnob = StreamsConfigForge.particleSize();
        double rateKnob = StreamsConfigForge.particleRate();
        int spawnLimit = Math.min(MAX_SPAWN_PER_TICK, StreamsConfigForge.maxStreamParticles());
        int spawned = 0;
        // Re-keyed feet are collected here because a put while iterating the entry set is not
        // allowed; only it.remove is.
        List<long[]> moved = null;
        Iterator<Map.Entry<Long, long[]>> it = feet.entrySet().iterator();
        // Once the limit is hit, the remaining entries are neither expired nor emitted this tick.
        while (it.hasNext() && spawned < spawnLimit) {
            Map.Entry<Long, long[]> e = it.next();
            long[] val = e.getValue();
            if (now - val[1] > EXPIRE) {
                it.remove();
                continue;
            }
            long key = e.getKey();
            int fx = BlockPos.getX(key);
            int fy = BlockPos.getY(key);
            int fz = BlockPos.getZ(key);
            double dx = fx + 0.5 - player.getX();
            double dz = fz + 0.5 - player.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Vanilla-water feet are shown closer in than stream feet.
            double minD = (int) val[2] == 2 ? SCAN_FROM : NEAR;
            // Feet outside the band stay cached but are not rescanned, so they expire after EXPIRE
            // unless a sweep finds them again.
            if (d < minD || d > radius + 4) continue;
            if (now - val[1] > REVERIFY) {
                int[] again = scanColumn(level, fx, fz, vanilla);
                if (again == null) {
                    it.remove();
                    continue;
                }
                // Same column but a different foot height means a different map key.
                if (again[1] != fy) {
                    // The foot moved: re-key it after iteration.
                    it.remove();
                    if (moved == null) moved = new ArrayList<>();
                    moved.add(new long[]{BlockPos.asLong(again[0], again[1], again[2]), again[3], now, again[4]});
                    continue;
                }
                // Updates the array held in the map in place; no put is needed.
                val[0] = again[3];
                val[1] = now;
                val[2] = again[4];
            }
            // Clamped to at least 1, so feet within REF_DIST use full-size particles.
            double lod = Mth.clamp(Math.pow(d / REF_DIST, SIZE_EXP), 1.0, maxScale);
            double scale = lod * sizeKnob;
            // Dividing by sizeKnob² makes larger particles sparser; with both knobs at 1 and lod
            // 2.46 the rate is about 0.25.
            double rate = Math.min(1.0, NEAR_RATE / (lod * lod)) * rateKnob / (sizeKnob * sizeKnob);
            spawned += emit(mc, level, fx, fy, fz, (int) val[0], (float) scale, rate);
        }
        // Applied after iteration; a moved foot overwrites any entry already at its new key.
        if (moved != null) {
            for (long[] m : moved) {
                feet.put(m[0], new long[]{m[1], m[2], m[3]});
            }
        }
    }

    /**
     * Game tick whose surface spawns surfaceSpawned counts; several calls in one game tick share
     * the count.
     */
    private static long surfaceTick = -1L;
    private static int surfaceSpawned = 0;
    /**
     * Level for which particlesAvailable was last computed, so the check and its log line run once
     * per level.
     */
    private static Object particleCheckLevel;
    private static boolean particlesAvailable;

    /** Whether all stream particle types are registered; checked once per level. */
    private static boolean particlesAvailable(ClientLevel level) {
        if (particleCheckLevel != level) {
            particleCheckLevel = level;
            particlesAvailable = StreamParticles.STREAM_BUBBLE.isPresent() && StreamParticles.STREAM_SPLASH.isPresent()
                    && StreamParticles.STREAM_FOAM.isPresent() && StreamParticles.STREAM_LEAF.isPresent()
                    && StreamParticles.STREAM_STICK.isPresent();
            if (!particlesAvailable) {
                Constants.LOG.info("Stream spray is unavailable on this server, so stream water stays still. Nothing else changes.");
            }
        }
        return particlesAvailable;
    }

    /** Samples random blocks around the player and emits surface particles on stream water. */
    private static void surfaceFlowEmit(ClientLevel level, LocalPlayer player, int mode, boolean audio) {
        // A new game tick resets the surface spawn count.
        long now = level.getGameTime();
        if (now != surfaceTick) {
            surfaceTick = now;
            surfaceSpawned = 0;
        }
        int cap = StreamsConfigForge.maxStreamParticles();
        // With audio on but particles off, the sampling loop still runs but spawns nothing.
        boolean particles = mode != 0 && particlesAvailable(level);
        if (!particles && !audio) return;
        boolean debris = StreamsConfigForge.streamDebris();
        // Surface particles drift with the flow only in mode 2 and above; lower modes keep them
        // still.
        double drift = mode >= 2 ? 0.13 : 0.0;
        double pxd = player.getX();
        double pyd = player.getY();
        double pzd = player.getZ();
        int px0 = Mth.floor(pxd);
        int py0 = Mth.floor(pyd);
        int pz0 = Mth.floor(pzd);
        for (int i = 0; i < SURFACE_SAMPLES; i++) {
            int x = px0 + RAND.nextInt(33) - 16;
            int y = py0 + RAND.nextInt(33) - 16;
            int z = pz0 + RAND.nextInt(33) - 16;
            byte angle = ClientFlowGrids.angleAt(x, z);
            // -1 means no stream flow is recorded for this column.
            if (angle == -1) continue;
            COL.set(x, y, z);
            if (!level.getFluidState(COL).is(FluidTags.WATER)) continue;
            // Surface block: water here, no fluid above.
            COL.set(x, y + 1, z);
            // The cap is checked once per sampled block, so one emitSurfaceAt call can carry the
            // count a few spawns past it.
            if (level.getFluidState(COL).isEmpty() && particles && surfaceSpawned < cap) {
                emitSurfaceAt(level, x, y, z, angle, drift, debris);
            }
        }
    }

    private static void emitSurfaceAt(ClientLevel level, int x, int y, int z, byte angle, double drift, boolean debris) {
        // Horizontal flow direction components for this angle, later used for drift and the
        // look-ahead block.
        double fx = StreamFlowGrid.vx(angle);
        double fz = StreamFlowGrid.vz(angle);
        double sp = ClientFlowGrids.speedAt(x, z);
        // Only speed above 1 adds foam; speed 1.5 gives fast = 0.5 and a chance of density ×
        // 0.125.
        double fast = Math.max(0.0, sp - 1.0);
        // Drift scales with the local speed.
        drift *= sp;
        double density = StreamsConfigForge.particleRate();
        double px = x + RAND.nextDouble();
        double pz = z + RAND.nextDouble();
        // Bubble clumps of 2 to 4; density 1 and speed 1 give about a 4% chance per surface block.
        if (RAND.nextDouble() < density * sp / 24.0) {
            int clump = 2 + RAND.nextInt(3);
            for (int i = 0; i < clump; i++) {
                surfaceSpawn(level, StreamParticles.STREAM_BUBBLE.get(),
                        px + (RAND.nextDouble() - 0.5) * 0.4, y + 0.8, pz + (RAND.nextDouble() - 0.5) * 0.4, fx * drift,
                        0.0, fz * drift);
            }
        }
        // Leaves and sticks ignore speed; at density 1 their chances are 1/120 and 1/2000.
        if (debris && RAND.nextDouble() < density / 120.0) {
            surfaceSpawn(level, StreamParticles.STREAM_LEAF.get(), px, y + 0.9, pz, fx * drift, 0.0, fz * drift);
        }
        if (debris && RAND.nextDouble() < density / 2000.0) {
            surfaceSpawn(level, StreamParticles.STREAM_STICK.get(), px, y + 0.9, pz, fx * drift, 0.0, fz * drift);
        }
        if (fast > 0.0 && RAND.nextDouble() < density * fast * fast * 0.5) {
            int foam = 1 + RAND.nextInt(2);
            for (int i = 0; i < foam; i++) {
                surfaceSpawn(level, StreamParticles.STREAM_SPLASH.get(),
                        px + (RAND.nextDouble() - 0.5) * 0.7, y + 0.86, pz + (RAND.nextDouble() - 0.5) * 0.7,
                        fx * drift * 0.6, 0.05 + RAND.nextDouble() * 0.07, fz * drift * 0.6);
            }
        }
        // Splash at edges where the neighbour is not stream water flowing the same way.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int nx = x + d.getStepX();
            int nz = z + d.getStepZ();
            byte na = ClientFlowGrids.angleAt(nx, nz);
            COL.set(nx, y, nz);
            // A neighbour counts as the same stream only if it has a flow angle, holds water, and
            // its angle is within an eighth turn.
            boolean sameDir = na != -1 && level.getFluidState(COL).is(FluidTags.WATER) && angleClose(na, angle);
            // Checked for each of the four sides, with a chance of density × sp² / 8 per side.
            if (!sameDir && RAND.nextDouble() < density * sp * sp / 8.0) {
                double bx = px + d.getStepX() * 0.5;
                double bz = pz + d.getStepZ() * 0.5;
                int flecks = 1 + RAND.nextInt(2);
                for (int i = 0; i < flecks; i++) {
                    double ang = RAND.nextDouble() * 6.283185307179586;
                    double spd = 0.05 * (0.5 + RAND.nextDouble()) * sp;
                    surfaceSpawn(level, StreamParticles.STREAM_SPLASH.get(),
                            bx + (RAND.nextDouble() - 0.5) * 0.25, y + 0.82, bz + (RAND.nextDouble() - 0.5) * 0.25,
                            Math.cos(ang) * spd, 0.06 + RAND.nextDouble() * 0.08, Math.sin(ang) * spd);
                }
            }
        }
        // Splash where the flow runs out of stream water straight ahead.
        int aox = (int) Math.round(fx);
        int aoz = (int) Math.round(fz);
        if (aox != 0 || aoz != 0) {
            COL.set(x + aox, y, z + aoz);
            boolean streamAhead = ClientFlowGrids.angleAt(x + aox, z + aoz) != -1
                    && level.getFluidState(COL).is(FluidTags.WATER);
            if (!streamAhead && RAND.nextDouble() < density * sp / 7.0) {
                surfaceSpawn(level, StreamParticles.STREAM_SPLASH.get(), px + aox * 0.4, y + 0.85,
                        pz + aoz * 0.4, fx * 0.12 * sp, 0.05 + RAND.nextDouble() * 0.07, fz * 0.12 * sp);
            }
        }
    }

    /** Whether two byte angles (256 steps per turn) are within an eighth turn. */
    private static boolean angleClose(byte a, byte b) {
        // Compares unsigned values and takes the shorter way round; 250 and 10 differ by 240,
        // which becomes 16, so they count as close.
        int diff = Math.abs((a & 0xff) - (b & 0xff));
        if (diff > 128) diff = 256 - diff;
        return diff <= 32;
    }

    private static void surfaceSpawn(ClientLevel level, ParticleOptions type, double x, double y, double z, double vx,
            double vy, double vz) {
        surfaceSpawned++;
        level.addParticle(type, x, y, z, vx, vy, vz);
    }

    /** Builds ring bands of grid offsets whose step grows with distance. */
    private static void buildGrid(int radius) {
        // Bands are 12 blocks wide starting at SCAN_FROM, with a step chosen by each band's
        // midpoint; radius 64 gives step 2 for the bands up to 40–52 (midpoint 46) and step 3 for
        // 52–64.
        gridOffsets.clear();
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
                    // Keeps offsets whose squared distance lies in [dMin², dMax²), so bands do not
                    // overlap.
                    if (dsq >= dMinSq && dsq < dMaxSq) {
                        gridOffsets.add(new int[]{ox, oz, step});
                    }
                }
            }
        }
        gridRadius = radius;
        // sweepRound is left as is; only the cursor restarts.
        scanCursor = 0;
    }

    /**
     * Mixes cell coordinates and a salt into a non-negative int; the two callers pass different
     * salts so X and Z jitter vary independently.
     */
    private static int cellHash(int x, int z, int salt) {
        int h = x * -1640531535 ^ z * -2048144777 ^ salt;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        return h & 0x7fffffff;
    }

    /** Finds the foot of a falling-water column below the top of the column;
     *  returns {x, y, z, fall height, fluid kind} or null. */
    private static int[] scanColumn(ClientLevel level, int x, int z, boolean vanilla) {
        // Starts at the motion-blocking heightmap top and looks down at most SCAN_DEPTH blocks,
        // also stopping at y -64.
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        int bottomY = topY - SCAN_DEPTH;
        for (int y = topY; y >= bottomY && y > -64; y--) {
            int aboveKind = fluidKind(level, x, y + 1, z, vanilla);
            // A foot is a block with falling fluid directly above and none directly below.
            if (aboveKind != 0 && fluidKind(level, x, y - 1, z, vanilla) == 0) {
                boolean thisFalling = fluidKind(level, x, y, z, vanilla) != 0;
                int h = 0;
                // Counts upward from the foot itself if it is falling, otherwise from the block
                // above; a foot at y 60 with falling fluid at 60 to 62 gives h = 3.
                for (int dy = thisFalling ? 0 : 1; dy <= MAX_FALL_SCAN && fluidKind(level, x, y + dy, z, vanilla) != 0; dy++) {
                    h++;
                }
                // Falls shorter than 2 blocks, or ones with no air beside the block above the
                // foot, are not recorded.
                if (h >= 2 && fallInOpenAir(level, x, y + 1, z)) {
                    // The fluid kind comes from the block above the foot, since the foot itself
                    // may hold no falling fluid.
                    return new int[]{x, y, z, h, aboveKind};
                }
            }
        }
        return null;
    }

    private static boolean fallInOpenAir(ClientLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        return level.getBlockState(p.set(x + 1, y, z)).isAir() || level.getBlockState(p.set(x - 1, y, z)).isAir()
                || level.getBlockState(p.set(x, y, z + 1)).isAir()
                || level.getBlockState(p.set(x, y, z - 1)).isAir();
    }

    /** 1 for falling stream water, 2 for falling vanilla water (when enabled), else 0. */
    private static int fluidKind(ClientLevel level, int x, int y, int z, boolean vanilla) {
        COL.set(x, y, z);
        FluidState fs = level.getFluidState(COL);
        // Only fluid states that have the falling property and have it set count.
        if (!fs.isEmpty() && fs.hasProperty(FlowingFluid.FALLING) && fs.getValue(FlowingFluid.FALLING)) {
            if (fs.getType() == StreamFluids.FLOWING.get()) return 1;
            if (vanilla && fs.getType() == Fluids.FLOWING_WATER) return 2;
            return 0;
        }
        return 0;
    }

    /** Emits splash, foam and cascade particles at a fall foot; returns the number spawned. */
    private static int emit(Minecraft mc, ClientLevel level, int fx, int fy, int fz, int h, float scale, double rate) {
        double baseX = fx + 0.5;
        double baseZ = fz + 0.5;
        int count = 0;
        // Spray count grows two per block of fall: h = 3 gives 10, and h of 6 or more gives the
        // cap of 16.
        int spray = Mth.clamp(4 + h * 2, 4, 16);
        double want = spray * rate;
        int sprayNow = (int) want;
        // The fractional part becomes one extra spawn with that probability; want 2.5 gives 2 or 3
        // with equal odds.
        if (RAND.nextDouble() < want - sprayNow) sprayNow++;
        double power = 0.18 + h * 0.04;
        for (int i = 0; i < sprayNow; i++) {
            double ang = RAND.nextDouble() * 6.283185307179586;
            double spd = power * (0.4 + RAND.nextDouble() * 0.8);
            double ox = Math.cos(ang);
            double oz = Math.sin(ang);
            mc.particleEngine.add(new StreamSplashParticle(level, baseX + ox * 0.25, fy + 0.6 + RAND.nextDouble() * 0.3,
                    baseZ + oz * 0.25, ox * spd, 0.06 + RAND.nextDouble() * 0.08, oz * spd, scale, splashSprites));
            count++;
        }
        // Foam chance is min(h, 3) / 5 × rate, at most 0.6 × rate.
        if (RAND.nextDouble() < Math.min(h, 3) / 5.0 * rate) {
            double ox = (RAND.nextDouble() - 0.5) * 0.6;
            double oz = (RAND.nextDouble() - 0.5) * 0.6;
            mc.particleEngine.add(new StreamSplashParticle(level, baseX + ox, fy + 0.9 + RAND.nextDouble() * 0.2,
                    baseZ + oz, ox * 0.04, 0.03 + RAND.nextDouble() * 0.03, oz * 0.04, scale, true, splashSprites));
            count++;
        }
        // The cascade step applies to falls of at least 2 blocks drawn at scale below 1.3.
        if (h >= 2 && scale < 1.3 && RAND.nextDouble() < Math.min(h, 9) / 9.0 * rate) {
            // When CascadeBridge.oursAfter returns false for the fireAt result, one spawn is
            // counted and the cloud particle is skipped.
            if (!CascadeBridge.oursAfter(CascadeBridge.fireAt(level, (int) Math.floor(baseX), fy, (int) Math.floor(baseZ), h))) {
                count++;
                return count;
            }
            double ox = (RAND.nextDouble() - 0.5) * 0.6;
            double oz = (RAND.nextDouble() - 0.5) * 0.6;
            level.addParticle(ParticleTypes.CLOUD, baseX + ox, fy + 0.9 + RAND.nextDouble() * 0.2, baseZ + oz, ox * 0.15,
                    0.04 + RAND.nextDouble() * 0.06, oz * 0.15);
            count++;
        }
        return count;
    }
}
