package dev.pritavan.fabric.client;

import dev.pritavan.client.StreamAudio;
import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.fabric.StreamsConfigFabric;
import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.fabric.particle.StreamParticles;
import dev.pritavan.fabric.particle.StreamSplashParticle;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Spawns splash particles where falling water lands near the player, plus surface flow particles on
 * stream water.
 * <p>
 * Columns around the player are visited on a precomputed ring grid whose spacing coarsens with
 * distance, a slice per tick. Each column is walked down from its heightmap top to find the foot of a
 * falling-water run at least two blocks tall with air beside it. Found feet are kept, re-checked
 * every {@link #REVERIFY} ticks and dropped after {@link #EXPIRE} ticks without being seen.
 */
public final class StreamParticleScanner {
    /**
     * Splash scanning and emission are skipped while either is null.
     */
    public static SpriteSet splashSprites;
    public static SpriteSet foamSprites;
    /** Feet closer than this to the player are not emitted from. */
    private static final int NEAR = 16;
    /** Inner radius of the scan grid. */
    private static final int SCAN_FROM = 4;
    /** How many of the precomputed grid offsets are visited each tick, cycled. */
    private static final int COLUMNS_PER_TICK = 160;
    /** How far below the per-column heightmap top we'll walk to find a falling fluid. */
    private static final int SCAN_DEPTH = 16;
    /** Maximum fall height counted above a foot. */
    private static final int MAX_FALL_SCAN = 16;
    /** Distance from which particle size starts scaling up. */
    private static final int REF_DIST = 16;
    private static final double SIZE_EXP = 0.65;
    private static final double NEAR_RATE = 1.5;
    private static final int MAX_SPAWN_PER_TICK = 1000;
    private static final int REVERIFY = 40;   // ~2s
    private static final int EXPIRE = 300;    // ~15s

    private static final RandomSource RAND = RandomSource.create();
    /**
     * Shared by every fluid and block lookup here, so a position set in it only holds until the
     * next lookup.
     */
    private static final BlockPos.MutableBlockPos COL = new BlockPos.MutableBlockPos();
    // Flattened (dx,dz,step) offset list.
    private static final java.util.List<int[]> gridOffsets = new java.util.ArrayList<>();
    private static int gridRadius = -1;
    private static int scanCursor = 0;
    // Known fall feet keyed by packed position: {height, last seen tick, kind}.
    private static HashMap<Long, long[]> feet = new HashMap<>();
    private static int sweepRound = 0;
    private static boolean foundThisSweep = false;
    private static Object lastLevel = null;

    /** Random samples per tick in the cube around the player. */
    private static final int SURFACE_SAMPLES = 667;

    private StreamParticleScanner() {}

    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null || mc.isPaused()) return;

        double ambience = StreamsConfigFabric.waterAmbience();
        boolean audio = ambience > 0.0;
        int mode = StreamsConfigFabric.streamBubbles();
        surfaceFlowEmit(level, player, mode, audio);
        // Audio gets the feet map as it stands before this tick's scan and expiry.
        StreamAudio.tick(level, player, feet, audio, ambience);

        if (mode == 0 || splashSprites == null || foamSprites == null) {
            if (!feet.isEmpty()) feet.clear();
            return;
        }

        int radius = StreamsConfigFabric.streamParticleScanRadius();
        // Keeping radius above REF_DIST also keeps refScale above 1, so the clamp range for lod
        // below is never inverted.
        if (radius <= REF_DIST) {
            if (!feet.isEmpty()) feet.clear();
            return;
        }
        // Feet are keyed by position only, so those from another level must go. Comparison is by
        // identity.
        if (level != lastLevel) {
            feet.clear();
            scanCursor = 0; sweepRound = 0;
            lastLevel = level;
        }

        // Grid only depends on radius; rebuild if it changed.
        if (radius != gridRadius) buildGrid(radius);

        int px = Mth.floor(player.getX());
        int pz = Mth.floor(player.getZ());
        long time = level.getGameTime();
        boolean anyWater = StreamsConfigFabric.particlesOnVanillaWater();
        // This has to be set before any scanColumn call this tick, and the re-checks below use it
        // too.
        customFlowing = StreamsConfigFabric.bakedStreamFluid() ? StreamFluids.FLOWING : null;

        // Settled: after two sweeps found nothing, scan at 1/8 rate.
        if (idleSweeps >= 2 && feet.isEmpty() && (++throttleTick & 7) != 0) return;

        if (!gridOffsets.isEmpty()) {
            int budget = Math.min(COLUMNS_PER_TICK, gridOffsets.size());
            for (int i = 0; i < budget; i++) {
                int[] off = gridOffsets.get(scanCursor);
                int step = off[2];
                int ax = Math.floorDiv(px + off[0], step);
                int az = Math.floorDiv(pz + off[1], step);
                // Cells are anchored to world coordinates by floorDiv, so a cell keeps its columns
                // as the player moves. The x jitter advances every sweep and the z jitter every
                // step sweeps, so step × step sweeps visit every column of a cell once; with step
                // 2, four sweeps cover its four columns.
                int x = ax * step + Math.floorMod(cellHash(ax, az, 0x9E3779B9) + sweepRound, step);
                int z = az * step + Math.floorMod(cellHash(ax, az, 0x85EBCA6B) + sweepRound / step, step);
                // Unless particles are wanted on all water, only cells on the flow grid are scanned.
                if (anyWater || ClientFlowGrids.angleAt(x, z) != -1) {
                    int[] col = scanColumn(level, x, z);
                    if (col != null) {
                        idleSweeps = 0; foundThisSweep = true;
                        feet.put(BlockPos.asLong(col[0], col[1], col[2]),
                            new long[]{ col[3], time, col[4] });
                    }
                }
                if (++scanCursor >= gridOffsets.size()) {
                    scanCursor = 0;
                    sweepRound++;
                    // The count is capped so it cannot overflow. It only grows when a whole sweep
                    // found nothing and no feet are held.
                    if (!foundThisSweep && feet.isEmpty()) idleSweeps = Math.min(idleSweeps + 1, 100);
                    foundThisSweep = false;
                }
            }
        }

        // Particles grow with distance (capped at the scan radius' scale) and get sparser to compensate.
        double refScale = Math.pow((double) radius / REF_DIST, SIZE_EXP);
        int maxPerTick = Math.min(MAX_SPAWN_PER_TICK,
            StreamsConfigFabric.maxStreamParticles());
        int spawned = 0;
        // A reverified column whose foot is now at another height must re-key, or the stale entry
        // would keep emitting.
        java.util.List<long[]> moved = null;
        var it = feet.entrySet().iterator();
        // The cap is checked between feet, so the last foot may push the count past it. Feet not
        // reached this tick are neither expired nor re-checked until a later tick.
        while (it.hasNext() && spawned < maxPerTick) {
            var e = it.next();
            long[] e_ = e.getValue();
            long age = time - e_[1];
            if (age > EXPIRE) { it.remove(); continue; }

            long pos = e.getKey();
            int fx = BlockPos.getX(pos), fy = BlockPos.getY(pos), fz = BlockPos.getZ(pos);

            // Skip feet too close to the player (vanilla water gets a smaller floor) or past the scan radius.
            double ddx = fx + 0.5 - player.getX(), ddz = fz + 0.5 - player.getZ();
            double distSq = ddx * ddx + ddz * ddz;
            double minDist = (int) e_[2] == 2 ? SCAN_FROM : NEAR;
            // Feet outside this band skip the re-check below, so an entry the player has moved
            // away from simply expires EXPIRE ticks after it was last seen.
            if (distSq < minDist * minDist || distSq > (double) (radius + SCAN_FROM) * (radius + SCAN_FROM)) continue;
            double distSurf = Math.sqrt(distSq);

            double userSize = StreamsConfigFabric.particleSize();
            double userRate = StreamsConfigFabric.particleRate();

            // Re-check the column now and then: drop it if gone, re-key it if its foot moved.
            if (time - e_[1] > REVERIFY) {
                int[] col = scanColumn(level, fx, fz);
                if (col == null) { it.remove(); continue; }
                if (col[1] != fy) {
                    it.remove();
                    if (moved == null) moved = new java.util.ArrayList<>();
                    moved.add(new long[]{ BlockPos.asLong(col[0], col[1], col[2]), col[3], time, col[4] });
                    continue;
                }
                e_[0] = col[3]; e_[1] = time; e_[2] = col[4];
            }

            // With radius 64, refScale = 4^0.65 ≈ 2.46. A foot 32 blocks away gets lod = 2^0.65 ≈
            // 1.57 and density 1.5 / 1.57² ≈ 0.61 of the user rate. Density stays at the full rate
            // out to about 22 blocks, where lod² reaches NEAR_RATE.
            double lod = Mth.clamp(Math.pow(distSurf / REF_DIST, SIZE_EXP), 1.0, refScale);
            double desiredSize = lod * userSize;
            double localDensity = Math.min(1.0, NEAR_RATE / (lod * lod)) * userRate;
            // Dividing by the squared user size keeps covered area roughly constant, so larger
            // particles come fewer.
            double countDensity = localDensity / (userSize * userSize);
            spawned += emit(mc, level, fx, fy, fz, (int) e_[0], (float) desiredSize, countDensity);
        }
        // Moved feet are put back only after the loop, because putting into the map while its
        // iterator is live would throw ConcurrentModificationException.
        if (moved != null) for (long[] m : moved) feet.put(m[0], new long[]{ m[1], m[2], m[3] });
    }

    // ---- Surface flow particles ----
    //
    // Sampled at random around the player each tick, nothing stored: bubbles and debris drift with
    // the flow, splashes fleck off where the stream's neighbours differ.

    private static long surfaceTick = -1;
    private static int surfaceSpawned = 0;

    private static void surfaceFlowEmit(ClientLevel level, LocalPlayer player, int mode,
                                        boolean audio) {
        long time = level.getGameTime();
        // The surface counter resets once per game tick, however often this runs.
        if (time != surfaceTick) { surfaceTick = time; surfaceSpawned = 0; }
        final int perTickCap = StreamsConfigFabric.maxStreamParticles();
        final boolean particles = mode != 0;
        if (!particles && !audio) return;
        final boolean debris = StreamsConfigFabric.streamDebris();
        // Drift along the flow only from mode 2 up.
        final double drift = mode >= 2 ? 0.13 : 0.0;

        final double cameraX = player.getX();
        final double cameraY = player.getY();
        final double cameraZ = player.getZ();
        final int baseX = Mth.floor(cameraX);
        final int baseY = Mth.floor(cameraY);
        final int baseZ = Mth.floor(cameraZ);
        for (int i = 0; i < SURFACE_SAMPLES; i++) {
            // Offsets run from -16 to 16 inclusive, so 667 samples cover about 2% of the 33³ cube.
            int x = baseX + RAND.nextInt(33) - 16;
            int y = baseY + RAND.nextInt(33) - 16;
            int z = baseZ + RAND.nextInt(33) - 16;
            byte a = ClientFlowGrids.angleAt(x, z);
            if (a == -1) continue;
            COL.set(x, y, z);
            if (!level.getFluidState(COL).is(FluidTags.WATER)) continue;
            COL.set(x, y + 1, z);
            if (!level.getBlockState(COL).isAir()) continue;

            // The cap is checked only before each sample, so one sample's burst can go over it.
            if (!particles || surfaceSpawned >= perTickCap) continue;
            emitSurfaceAt(level, x, y, z, a, drift, debris);
        }
    }

    private static void emitSurfaceAt(ClientLevel level, int x, int y, int z, byte a,
                                      double drift, boolean debris) {
        double fx = StreamFlowGrid.vx(a), fz = StreamFlowGrid.vz(a);
        double spd = ClientFlowGrids.speedAt(x, z);
        double excess = Math.max(0.0, spd - 1.0);
        drift *= spd;
        double wx = x + RAND.nextDouble();
        double wz = z + RAND.nextDouble();
        double rate = StreamsConfigFabric.particleRate();

        // Bubble clumps riding the current.
        if (RAND.nextDouble() < rate * spd / 24.0) {
            int n = 2 + RAND.nextInt(3);
            for (int k = 0; k < n; k++) {
                surfaceSpawn(level, StreamParticles.STREAM_BUBBLE,
                    wx + (RAND.nextDouble() - 0.5) * 0.4, y + 0.8,
                    wz + (RAND.nextDouble() - 0.5) * 0.4,
                    fx * drift, 0.0, fz * drift);
            }
        }
        // Debris is kept rare; sticks rarer than leaves.
        if (debris && RAND.nextDouble() < rate / 120.0) {
            surfaceSpawn(level, StreamParticles.STREAM_LEAF,
                wx, y + 0.9, wz, fx * drift, 0.0, fz * drift);
        }
        if (debris && RAND.nextDouble() < rate / 2000.0) {
            surfaceSpawn(level, StreamParticles.STREAM_STICK,
                wx, y + 0.9, wz, fx * drift, 0.0, fz * drift);
        }
        // Foam where the flow is faster than normal; the excess is squared so it stays faint on
        // slightly fast water.
        if (excess > 0.0 && RAND.nextDouble() < rate * excess * excess * 0.5) {
            int n = 1 + RAND.nextInt(2);
            for (int k = 0; k < n; k++) {
                surfaceSpawn(level, StreamParticles.STREAM_SPLASH,
                    wx + (RAND.nextDouble() - 0.5) * 0.7, y + 0.86,
                    wz + (RAND.nextDouble() - 0.5) * 0.7,
                    fx * drift * 0.6, 0.05 + RAND.nextDouble() * 0.07, fz * drift * 0.6);
            }
        }
        // Splash flecks toward each side whose neighbour isn't stream water flowing roughly the same way.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            int nx = x + side.getStepX(), nz = z + side.getStepZ();
            byte na = ClientFlowGrids.angleAt(nx, nz);
            COL.set(nx, y, nz);
            boolean kin = na != -1
                && level.getFluidState(COL).is(FluidTags.WATER) && angleClose(na, a);
            // The chance grows with the square of speed, so it doubles at about 1.4 times normal
            // speed.
            if (!kin && RAND.nextDouble() < rate * spd * spd / 8.0) {
                double bx = wx + side.getStepX() * 0.5, bz = wz + side.getStepZ() * 0.5;
                int n = 1 + RAND.nextInt(2);
                for (int k = 0; k < n; k++) {
                    double sa = RAND.nextDouble() * (Math.PI * 2);
                    double sp2 = 0.05 * (0.5 + RAND.nextDouble()) * spd;
                    surfaceSpawn(level, StreamParticles.STREAM_SPLASH,
                        bx + (RAND.nextDouble() - 0.5) * 0.25, y + 0.82,
                        bz + (RAND.nextDouble() - 0.5) * 0.25,
                        Math.cos(sa) * sp2, 0.06 + RAND.nextDouble() * 0.08, Math.sin(sa) * sp2);
                }
            }
        }
        // Splash where the block along the flow vector isn't stream water.
        int backX = (int) Math.round(fx), backZ = (int) Math.round(fz);
        if (backX != 0 || backZ != 0) {
            COL.set(x + backX, y, z + backZ);
            boolean upstreamIsStream = ClientFlowGrids.angleAt(x + backX, z + backZ) != -1
                && level.getFluidState(COL).is(FluidTags.WATER);
            if (!upstreamIsStream && RAND.nextDouble() < rate * spd / 7.0) {
                surfaceSpawn(level, StreamParticles.STREAM_SPLASH,
                    wx + backX * 0.4, y + 0.85, wz + backZ * 0.4,
                    fx * 0.12 * spd, 0.05 + RAND.nextDouble() * 0.07, fz * 0.12 * spd);
            }
        }
    }

    private static boolean angleClose(byte a, byte b) {
        // Angles are bytes on a 256-step circle, so the difference wraps. a = 250 and b = 10
        // differ by 16, which is within the 32 steps, or 45°.
        int signed = (a & 0xFF) - (b & 0xFF);
        int diff = Math.abs(signed);
        if (diff > 128) diff = 256 - diff;
        return diff <= 32;
    }

    private static void surfaceSpawn(ClientLevel level, net.minecraft.core.particles.ParticleOptions type,
                                     double x, double y, double z, double vx, double vy, double vz) {
        surfaceSpawned++;
        level.addParticle(type, x, y, z, vx, vy, vz);
    }

    // ---- Column scan ----

    private static void buildGrid(int radius) {
        gridOffsets.clear();
        // Rings 12 blocks wide from SCAN_FROM out; sample spacing coarsens with distance.
        int band = 12;
        for (int r0 = SCAN_FROM; r0 < radius; r0 += 12) {
            int r1 = Math.min(r0 + 12, radius);
            double mid = (r0 + r1) * 0.5;
            int step;
            // With radius 64, the rings from 4 to 52 use step 2 and the ring from 52 to 64 uses
            // step 3.
            if (mid < 48)        step = 2;
            else if (mid < 96)   step = 3;
            else if (mid < 160)  step = 5;
            else if (mid < 320)  step = 8;
            else                 step = 12;
            int r0sq = r0 * r0, r1sq = r1 * r1;
            for (int ox = -r1; ox <= r1; ox += step) {
                for (int oz = -r1; oz <= r1; oz += step) {
                    int dsq = ox * ox + oz * oz;
                    // Each ring includes its inner radius and excludes its outer radius, so
                    // adjacent rings never list the same offset.
                    if (dsq < r0sq || dsq >= r1sq) continue;
                    gridOffsets.add(new int[]{ ox, oz, step });
                }
            }
        }
        gridRadius = radius;
        // The cursor is reset because an index into the old list may be past the end of the new
        // one.
        scanCursor = 0;
    }

    /** Fast deterministic 32-bit hash for (cx, cz, salt). Drives per-cell jitter. */
    private static int cellHash(int cx, int cz, int salt) {
        int h = cx * 0x9E3779B1 ^ cz * 0x85EBCA77 ^ salt;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12;
        // The sign bit is masked off so the hash is never negative.
        return h & 0x7FFFFFFF;
    }

    /** True if any horizontal neighbour of the block is air. */
    private static boolean pritavan$openToAir(ClientLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        return level.getBlockState(p.set(x + 1, y, z)).isAir()
            || level.getBlockState(p.set(x - 1, y, z)).isAir()
            || level.getBlockState(p.set(x, y, z + 1)).isAir()
            || level.getBlockState(p.set(x, y, z - 1)).isAir();
    }

    /**
     * Walks down from the heightmap top of {@code (x, z)} at most {@link #SCAN_DEPTH} blocks and
     * returns {@code {x, y, z, height, kind}} for the first block with falling fluid above it and none
     * below, provided the falling run is at least 2 blocks tall and the block above has air beside it;
     * else null.
     */
    private static int[] scanColumn(ClientLevel level, int x, int z) {
        int heightTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        int bottom = heightTop - SCAN_DEPTH;

        // MOTION_BLOCKING counts fluids, so the walk starts at the surface of the column and
        // covers SCAN_DEPTH + 1 blocks. It never goes down to -64.
        for (int y = heightTop; y >= bottom && y > -64; y--) {
            int lip = fluidKind(level, x, y + 1, z);
            if (lip == 0) continue; // needs falling fluid just above
            if (fluidKind(level, x, y - 1, z) != 0) continue; // and none just below
            boolean mixedIntake = fluidKind(level, x, y, z) != 0;
            int h = 0;
            // When the foot block itself holds falling fluid, it counts toward the height.
            // Otherwise counting starts at the lip, so h is at most 17 or 16.
            for (int yy = mixedIntake ? 0 : 1; yy <= MAX_FALL_SCAN && fluidKind(level, x, y + yy, z) != 0; yy++) h++;
            if (h < 2) continue;
            if (!pritavan$openToAir(level, x, y + 1, z)) continue;
            // The kind returned is that of the lip, the lowest falling block above the foot.
            return new int[]{ x, y, z, h, lip };
        }
        return null;
    }

    /** 0 = no falling fluid; 1 = falling custom stream fluid; 2 = falling vanilla water. */
    private static int fluidKind(ClientLevel level, int x, int y, int z) {
        COL.set(x, y, z);
        FluidState f = level.getFluidState(COL);
        // Only falling states count. Level flowing water, source blocks and other fluids all give
        // 0.
        if (f.isEmpty() || !f.hasProperty(FlowingFluid.FALLING) || !f.getValue(FlowingFluid.FALLING)) return 0;
        // customFlowing is null when the baked stream fluid is off, and then only vanilla water is
        // found.
        if (customFlowing != null && f.getType() == customFlowing) return 1;
        if (f.getType() == Fluids.FLOWING_WATER) return 2;
        return 0;
    }

    private static Fluid customFlowing;
    private static int idleSweeps = 0, throttleTick = 0;

    private static int emit(Minecraft mc, ClientLevel level, int fx, int fy, int fz,
                            int height, float desiredSize, double countDensity) {
        double px = fx + 0.5, pz = fz + 0.5;

        int emitted = 0;

        // Main spray: a ring of splashes, more and faster for taller falls.
        int sprayCount = Mth.clamp(4 + height * 2, 4, 16);
        double want = sprayCount * countDensity;
        int n = (int) want;
        // Stochastic rounding keeps the expected count equal to want. For example, 5.3 spawns 5,
        // or 6 with 30% chance.
        if (RAND.nextDouble() < want - n) n++;

        // Speed grows with fall height: 0.26 at height 2, 0.82 at height 16.
        double step = 0.18 + height * 0.04;
        for (int i = 0; i < n; i++) {
            double seek = RAND.nextDouble() * Math.PI * 2;
            double spd = step * (0.4 + RAND.nextDouble() * 0.8);
            double ox = Math.cos(seek), oz = Math.sin(seek);
            StreamSplashParticle p = new StreamSplashParticle(
                level, px + ox * 0.25, fy + 0.6 + RAND.nextDouble() * 0.3, pz + oz * 0.25,
                ox * spd, 0.06 + RAND.nextDouble() * 0.08, oz * spd,
                desiredSize, splashSprites);
            mc.particleEngine.add(p);
            emitted++;
        }

        // Occasional slow upward plume, more likely for taller falls.
        if (RAND.nextDouble() < (Math.min(height, 3) / 5.0) * countDensity) {
            double ox = (RAND.nextDouble() - 0.5) * 0.6;
            double oz = (RAND.nextDouble() - 0.5) * 0.6;
            StreamSplashParticle p = new StreamSplashParticle(
                level, px + ox, fy + 0.9 + RAND.nextDouble() * 0.2, pz + oz,
                ox * 0.04, 0.03 + RAND.nextDouble() * 0.03, oz * 0.04,
                desiredSize, true, splashSprites);
            mc.particleEngine.add(p);
            emitted++;
        }

        // Mist for nearby, small-scale feet: the Cascade bridge gets the first chance, otherwise a cloud.
        if (height >= 2 && desiredSize < 1.3 && RAND.nextDouble() < (Math.min(height, 9) / 9.0) * countDensity) {
            if (CascadeBridge.fireAt(level, (int) Math.floor(px), fy, (int) Math.floor(pz), height)) {
                emitted++;
            } else {
                double ox = (RAND.nextDouble() - 0.5) * 0.6;
                double oz = (RAND.nextDouble() - 0.5) * 0.6;
                level.addParticle(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    px + ox, fy + 0.9 + RAND.nextDouble() * 0.2, pz + oz,
                    ox * 0.15, 0.04 + RAND.nextDouble() * 0.06, oz * 0.15);
                emitted++;
            }
        }
        return emitted;
    }
}
