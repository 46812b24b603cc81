/*
 * Spawns the stream's ambient particles on each animate tick of a liquid block whose state adds a
 * nine-valued FLOW code beside vanilla's LEVEL. animateTick takes the fluid state's flow vector
 * and sorts the block into one of three cases: the foot of a tall drop, the face of a falling
 * column, or the base of a short cascade. Each case spawns its own effects, and surface effects
 * follow only when no fluid sits above. Every spawn goes through spawn, which shares static
 * counters across all instances: the count resets when game time changes, and waterfall-foot
 * effects bypass the cap by setting capExempt.
 */
package dev.pritavan.forge.fluid;

import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.forge.StreamsConfigForge;
import dev.pritavan.forge.particle.StreamParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code stream} liquid block: a {@link LiquidBlock} carrying a baked flow direction ({@link #FLOW})
 * and spawning the stream's ambient particles in {@link #animateTick}.
 */
public class StreamLiquidBlock extends LiquidBlock {
    /** Flow direction code: {@code 0..7} index into {@link #DIRS}, {@code 8} = inherit from neighbours. */
    public static final IntegerProperty FLOW = IntegerProperty.create("flow", 0, 8);
    /**
     * FLOW_INHERIT is the top FLOW value and has no DIRS entry, so any code that indexes DIRS with
     * a FLOW value must exclude it first.
     */
    public static final int FLOW_INHERIT = 8;
    /** How far up a falling column is scanned to measure its height. */
    private static final int MAX_FALL_SCAN = 16;

    /** Per-tick global cap on particles spawned by this block. */
    private static long lastParticleTick = Long.MIN_VALUE;
    /**
     * Counts spawns since lastParticleTick last changed. It is shared by every stream block
     * animating in the same game tick.
     */
    private static int particlesThisTick = 0;
    /**
     * Refreshed from config at the start of every animateTick, so a config change takes effect on
     * the next call.
     */
    private static int particleBudget = 0;
    /** Set while spawning waterfall-foot effects, which ignore the per-tick cap. */
    private static boolean capExempt = false;
    /** Unit vectors for flow codes 0..7, 45 degrees apart starting at +X. */
    public static final Vec3[] DIRS = new Vec3[8];

    static {
        for (int i = 0; i < 8; i++) {
            // The angle is i times π/4: code 0 is (1, 0, 0), code 2 is about (0, 0, 1) and code 4
            // is about (-1, 0, 0).
            double a = i * 0.7853981633974483;
            DIRS[i] = new Vec3(Math.cos(a), 0.0, Math.sin(a));
        }
    }

    public StreamLiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
        // The default is a source block (LEVEL 0) with explicit code 0 (+X), not inherit.
        this.registerDefaultState(this.getStateDefinition().any().setValue(LEVEL, 0).setValue(FLOW, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder); // LEVEL
        // FLOW must be added here, or the constructor's setValue(FLOW, 0) would throw because the
        // state definition would lack the property.
        builder.add(FLOW);
    }

    /** Ambient particles: waterfall-foot foam and spray, surface bubbles, debris and edge splashes. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A zero bubbles setting turns off every effect below, waterfall ones included.
        if (StreamsConfigForge.streamBubbles() == 0) return;
        long gameTime = level.getGameTime();
        if (gameTime != lastParticleTick) { lastParticleTick = gameTime; particlesThisTick = 0; }
        particleBudget = StreamsConfigForge.maxStreamParticles();
        Vec3 flow = state.getFluidState().getFlow(level, pos);
        double fx = flow.x;
        double fz = flow.z;
        // Only the horizontal part is normalized. Still water keeps a zero vector, so every
        // flow-scaled velocity below becomes zero.
        double mag = Math.sqrt(fx * fx + fz * fz);
        if (mag > 0.0001) {
            fx /= mag;
            fz /= mag;
        }
        // A nonzero LEVEL means the block is not a source, and the code treats that as spilling.
        boolean spilling = state.getValue(LEVEL) != 0;
        // One random point in the block column serves as the origin for all effects in this call.
        double px = pos.getX() + random.nextDouble();
        double pz = pos.getZ() + random.nextDouble();
        capExempt = true;
        FluidState here = state.getFluidState();
        FluidState above = level.getFluidState(pos.above());
        FluidState below = level.getFluidState(pos.below());
        boolean thisFalling = here.hasProperty(FlowingFluid.FALLING) && here.getValue(FlowingFluid.FALLING);
        boolean aboveFalling = above.hasProperty(FlowingFluid.FALLING) && above.getValue(FlowingFluid.FALLING);
        boolean belowFalling = below.hasProperty(FlowingFluid.FALLING) && below.getValue(FlowingFluid.FALLING);
        // This block sits where a fall lands: falling fluid above, no falling fluid below.
        boolean cascadeBase = aboveFalling && !belowFalling;
        int fallHeight = 0;
        if (cascadeBase) {
            // A falling block counts itself, otherwise the scan starts one above. Example: a still
            // block with three falling blocks above and still fluid over them gives fallHeight 3.
            // The scan stops at 16.
            for (int dy = thisFalling ? 0 : 1; dy <= MAX_FALL_SCAN; dy++) {
                FluidState col = level.getFluidState(pos.above(dy));
                if (!col.hasProperty(FlowingFluid.FALLING) || !col.getValue(FlowingFluid.FALLING)) break;
                fallHeight++;
            }
        }
        // Drops of one block fall through to the plain cascadeBase branch below.
        boolean bigDropFoot = cascadeBase && fallHeight >= 2;
        // Only reached when bigDropFoot is false. It is true for a falling block within a falling
        // column.
        boolean columnFace = thisFalling && (aboveFalling || belowFalling);
        if (bigDropFoot) {
            double surfaceY = pos.getY() + 0.9;
            // Chance is fallHeight/9, certain from 9 upward. CascadeBridge is asked only once the
            // roll passes, and the particle spawns only when oursAfter allows it.
            if (random.nextInt(9) < fallHeight
                    && CascadeBridge.oursAfter(CascadeBridge.fireAt(level, pos.getX(), pos.getY(), pos.getZ(), fallHeight))) {
                double ox = (random.nextDouble() - 0.5) * 0.6;
                double oz = (random.nextDouble() - 0.5) * 0.6;
                spawn(level, ParticleTypes.CLOUD, px + ox, surfaceY + random.nextDouble() * 0.2, pz + oz,
                        fx * 0.04 + ox * 0.15, 0.04 + random.nextDouble() * 0.06, fz * 0.04 + oz * 0.15);
            }
            // There is a one-in-two chance of an extra splash at the foot each tick.
            if (random.nextInt(2) == 0) {
                double ox = (random.nextDouble() - 0.5) * 0.6;
                double oz = (random.nextDouble() - 0.5) * 0.6;
                spawn(level, ParticleTypes.SPLASH, px + ox, surfaceY + random.nextDouble() * 0.2, pz + oz,
                        fx * 0.08 + ox * 0.5, 0.16 + random.nextDouble() * 0.24, fz * 0.08 + oz * 0.5);
            }
        } else if (columnFace) {
            if (random.nextInt(6) == 0) {
                spawn(level, ParticleTypes.SPLASH, px, pos.getY() + 0.6, pz, fx * 0.06,
                        0.06 + random.nextDouble() * 0.1, fz * 0.06);
            }
        } else if (cascadeBase) {
            // A short cascade gets a splash one time in three and a radial stream splash one time
            // in ten.
            if (random.nextInt(3) == 0) {
                spawn(level, ParticleTypes.SPLASH, px, pos.getY() + 0.5, pz, fx * 0.06,
                        0.08 + random.nextDouble() * 0.08, fz * 0.06);
            }
            if (random.nextInt(10) == 0) {
                double ang = random.nextDouble() * 6.283185307179586;
                double spd = 0.08 * (0.4 + random.nextDouble() * 0.8);
                spawn(level, (ParticleOptions) StreamParticles.STREAM_SPLASH.get(), px, pos.getY() + 0.5, pz,
                        Math.cos(ang) * spd, 0.05 + random.nextDouble() * 0.06, Math.sin(ang) * spd);
            }
        }
        if (bigDropFoot) {
            // Radial spray ring, growing with the drop height.
            double surfaceY = pos.getY() + 1.0;
            // For example, fallHeight 3 gives (int) 5.25 = 5 drops at power 0.31. The cap of 28 is
            // first reached at fallHeight 16, the scan limit.
            int spray = Math.min((int) (fallHeight * 1.75), 28);
            double power = 0.22 + fallHeight * 0.03;
            for (int i = 0; i < spray; i++) {
                double ang = random.nextDouble() * 6.283185307179586;
                double spd = power * (0.5 + random.nextDouble() * 0.7);
                double ox = Math.cos(ang);
                double oz = Math.sin(ang);
                spawn(level, ParticleTypes.SPLASH, px + ox * 0.2, surfaceY + random.nextDouble() * 0.2, pz + oz * 0.2,
                        ox * spd, 0.3 + random.nextDouble() * 0.3, oz * spd);
            }
        }
        if (bigDropFoot) {
            // Splash burst at the foot.
            int burst = Math.min((int) ((8 + fallHeight * 2) * 1.75), 70);
            double power = 0.18 + fallHeight * 0.04;
            for (int i = 0; i < burst; i++) {
                double ang = random.nextDouble() * 6.283185307179586;
                double spd = power * (0.4 + random.nextDouble() * 0.8);
                double ox = Math.cos(ang);
                double oz = Math.sin(ang);
                spawn(level, (ParticleOptions) StreamParticles.STREAM_SPLASH.get(), px + ox * 0.25,
                        pos.getY() + 0.6 + random.nextDouble() * 0.3, pz + oz * 0.25, ox * spd,
                        0.06 + random.nextDouble() * 0.08, oz * spd);
            }
        }
        // From here on every spawn counts against the budget. Exempt spawns above were still
        // counted, so a big drop can use up the budget for later blocks in the same tick.
        capExempt = false;
        // Surface effects only where nothing liquid sits on top.
        if (!above.isEmpty()) return;
        // Spilling blocks drift faster and bubble three times as often: a chance of 1 in 14
        // against 1 in 42.
        double drift = spilling ? 0.16 : 0.1;
        if (random.nextInt(spilling ? 14 : 42) == 0) {
            // Each clump holds 2 to 4 bubbles.
            int clump = 2 + random.nextInt(3);
            for (int i = 0; i < clump; i++) {
                spawn(level, (ParticleOptions) StreamParticles.STREAM_BUBBLE.get(),
                        px + (random.nextDouble() - 0.5) * 0.4, pos.getY() + 0.8,
                        pz + (random.nextDouble() - 0.5) * 0.4, fx * drift, 0.0, fz * drift);
            }
        }
        // Debris needs the config flag: a leaf comes one time in 357 and a stick one time in 9600.
        if (StreamsConfigForge.streamDebris() && random.nextInt(357) == 0) {
            spawn(level, (ParticleOptions) StreamParticles.STREAM_LEAF.get(), px, pos.getY() + 0.9, pz, fx * drift,
                    0.0, fz * drift);
        }
        if (StreamsConfigForge.streamDebris() && random.nextInt(9600) == 0) {
            spawn(level, (ParticleOptions) StreamParticles.STREAM_STICK.get(), px, pos.getY() + 0.9, pz,
                    fx * drift, 0.0, fz * drift);
        }
        if (spilling && mag > 0.0001) {
            // Rounding the unit flow picks the neighbour ahead. For example, (0.707, 0.707) gives
            // the diagonal (1, 1), and (0.38, 0.92) gives (0, 1).
            int aox = (int) Math.round(fx);
            int aoz = (int) Math.round(fz);
            if (aox != 0 || aoz != 0) {
                FluidState ahead = level.getFluidState(pos.offset(aox, 0, aoz));
                boolean streamAhead = ahead.getType() == StreamFluids.FLOWING.get()
                        || ahead.getType() == StreamFluids.SOURCE.get();
                // The splash is shown only where the flow runs into a block holding no stream
                // fluid, such as a bank or vanilla water.
                if (!streamAhead && random.nextInt(7) == 0) {
                    spawn(level, (ParticleOptions) StreamParticles.STREAM_SPLASH.get(), px + aox * 0.4,
                            pos.getY() + 0.85, pz + aoz * 0.4, fx * 0.12, 0.05 + random.nextDouble() * 0.07,
                            fz * 0.12);
                }
            }
        }
        // Flecks along edges where the neighbour's flow direction differs.
        int fi = state.getValue(FLOW);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos np = pos.relative(d);
            BlockState ns = level.getBlockState(np);
            // Non-stream neighbours never match, so flecks also appear along shores. Inherit on
            // either side counts as a match.
            boolean matches = ns.getBlock() instanceof StreamLiquidBlock
                    && (ns.getValue(FLOW) == fi || ns.getValue(FLOW) == FLOW_INHERIT || fi == FLOW_INHERIT);
            if (!matches && random.nextInt(8) == 0) {
                double bx = px + d.getStepX() * 0.5;
                double bz = pz + d.getStepZ() * 0.5;
                // Each edge that fires gets 1 or 2 flecks.
                int flecks = 1 + random.nextInt(2);
                for (int i = 0; i < flecks; i++) {
                    double ang = random.nextDouble() * 6.283185307179586;
                    double spd = 0.05 * (0.5 + random.nextDouble());
                    spawn(level, (ParticleOptions) StreamParticles.STREAM_SPLASH.get(),
                            bx + (random.nextDouble() - 0.5) * 0.25, pos.getY() + 0.82,
                            bz + (random.nextDouble() - 0.5) * 0.25, Math.cos(ang) * spd,
                            0.06 + random.nextDouble() * 0.08, Math.sin(ang) * spd);
                }
            }
        }
        // Spilling blocks add a splash one time in five and a stream splash one time in eight.
        if (spilling && random.nextInt(5) == 0) {
            spawn(level, ParticleTypes.SPLASH, px, pos.getY() + 0.9, pz, fx * 0.14,
                    0.1 + random.nextDouble() * 0.12, fz * 0.14);
        }
        if (spilling && random.nextInt(8) == 0) {
            spawn(level, (ParticleOptions) StreamParticles.STREAM_SPLASH.get(), px, pos.getY() + 0.7, pz,
                    fx * 0.06, 0.03 + random.nextDouble() * 0.04, fz * 0.06);
        }
    }

    private static void spawn(Level level, ParticleOptions type, double x, double y, double z, double vx, double vy,
            double vz) {
        // The check comes before the increment, so at most particleBudget capped spawns happen per
        // game tick. Exempt spawns skip the check but still increment the count.
        if (!capExempt && particlesThisTick >= particleBudget) return;
        particlesThisTick++;
        level.addParticle(type, x, y, z, vx, vy, vz);
    }
}
