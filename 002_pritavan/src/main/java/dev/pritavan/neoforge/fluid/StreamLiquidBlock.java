/*
 * Defines the stream fluid's liquid block, which adds a FLOW block-state value next to the
 * inherited LEVEL and draws the stream's particles in animateTick. Each call reads the fluid's
 * flow vector and checks whether the block sits at the foot of a falling column and how tall that
 * column is, then spawns cascade splashes scaled by that height. Only if no fluid lies above does
 * it go on to surface bubbles, debris, spray ahead of a spilling stream, edge flecks and spilling
 * splashes. Every particle goes through spawn, which counts particles in static fields shared by
 * all stream blocks and drops them once the per-tick budget from StreamsConfigNeo is used up,
 * except while capExempt is set for the cascade section.
 */
package dev.pritavan.neoforge.fluid;

import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.neoforge.particle.StreamParticles;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Liquid block of the stream fluid. Carries a FLOW value (0..8, where 8 matches any neighbour)
 * and spawns the stream's client-side particle effects.
 */
public class StreamLiquidBlock extends LiquidBlock {
    /**
     * NeoForgePlatformHelper sets this from flowDir8 clamped to 0..8; the value 8 is FLOW_INHERIT,
     * which the edge-fleck test in animateTick treats as matching any FLOW.
     */
    public static final IntegerProperty FLOW = IntegerProperty.create("flow", 0, 8);
    public static final int FLOW_INHERIT = 8;

    public StreamLiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
        // The default is LEVEL 0, the source level of a LiquidBlock, with FLOW 0; setValue(FLOW,
        // ...) only works here because createBlockStateDefinition has already added FLOW to the
        // state definition.
        this.registerDefaultState(this.getStateDefinition().any().setValue(LEVEL, 0).setValue(FLOW, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super adds LEVEL; without the FLOW line every setValue or getValue on FLOW would throw
        // for lack of the property.
        super.createBlockStateDefinition(builder);
        builder.add(FLOW);
    }

    /**
     * Cascade splashes, surface bubbles, debris and edge flecks, all limited by a per-tick particle cap.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Both settings are checked on every call, so turning either off stops all stream
        // particles at once.
        if (StreamsConfigNeo.streamBubbles() == 0 || StreamsConfigNeo.particleRate() <= 0.0) return;

        // Reset the particle count on each new game tick.
        long tick = level.getGameTime();
        // Stream blocks animate one after another within a tick, so the count runs across all of
        // them and is cleared only when the game time moves on.
        if (tick != lastParticleTick) {
            lastParticleTick = tick;
            particlesThisTick = 0;
        }
        // The budget is reread on each call; if maxStreamParticles is 0 or less, capExempt below
        // stays false and spawn drops every particle, cascades included.
        particleBudget = StreamsConfigNeo.maxStreamParticles();

        Vec3 flow = state.getFluidState().getFlow(level, pos);
        double fx = flow.x;
        double fz = flow.z;
        double mag = Math.sqrt(fx * fx + fz * fz);
        // Makes fx, fz a unit direction, e.g. (0.3, 0.4) becomes (0.6, 0.8); a still fluid keeps
        // its near-zero vector, so every drift velocity built from it is near zero too.
        if (mag > 0.0001) { fx /= mag; fz /= mag; }
        // LEVEL 0 is the source state, so any flowing stream block counts as spilling.
        boolean spilling = state.getValue(LEVEL) != 0;

        // This random point in the block's column is the base position for most effects below.
        double px = pos.getX() + random.nextDouble();
        double pz = pos.getZ() + random.nextDouble();

        // Cascade effects bypass the cap while the budget is positive. The fall height is the length
        // of the falling column above this block, scanned up to MAX_FALL_SCAN blocks.
        capExempt = particleBudget > 0;
        FluidState here = state.getFluidState();
        FluidState above = level.getFluidState(pos.above());
        FluidState below = level.getFluidState(pos.below());
        boolean thisFalling = here.hasProperty(FlowingFluid.FALLING) && here.getValue(FlowingFluid.FALLING);
        boolean aboveFalling = above.hasProperty(FlowingFluid.FALLING) && above.getValue(FlowingFluid.FALLING);
        boolean belowFalling = below.hasProperty(FlowingFluid.FALLING) && below.getValue(FlowingFluid.FALLING);
        // The foot of a column: falling fluid comes in from above and does not go on falling
        // below.
        boolean cascadeBase = aboveFalling && !belowFalling;
        int fallHeight = 0;
        if (cascadeBase) {
            // The scan starts at this block when it is falling itself, giving at most 17 then and
            // 16 otherwise; e.g. a still block under two falling blocks topped by a non-falling
            // one gets fallHeight 2.
            for (int dy = thisFalling ? 0 : 1; dy <= MAX_FALL_SCAN; dy++) {
                FluidState col = level.getFluidState(pos.above(dy));
                if (!col.hasProperty(FlowingFluid.FALLING) || !col.getValue(FlowingFluid.FALLING)) break;
                fallHeight++;
            }
        }
        // bigDropFoot needs a column of at least 2; columnFace is a falling block inside a column,
        // and the else-if chain gives bigDropFoot priority over both other cases.
        boolean bigDropFoot = cascadeBase && fallHeight >= 2;
        boolean columnFace = thisFalling && (aboveFalling || belowFalling);

        // Splashes at the foot of a big drop, along a falling column, or at a short cascade base.
        if (bigDropFoot) {
            double surfaceY = pos.getY() + 0.9;
            // The chance is fallHeight in 9, certain from 9 upward; && short-circuits, so
            // CascadeBridge.fireAt runs only when the roll passes, and the cloud appears only if
            // oursAfter accepts its result.
            if (random.nextInt(9) < fallHeight
                    && CascadeBridge.oursAfter(CascadeBridge.fireAt(level, pos.getX(), pos.getY(), pos.getZ(), fallHeight))) {
                double ox = (random.nextDouble() - 0.5) * 0.6;
                double oz = (random.nextDouble() - 0.5) * 0.6;
                spawn(level, ParticleTypes.CLOUD, px + ox, surfaceY + random.nextDouble() * 0.2, pz + oz,
                        fx * 0.04 + ox * 0.15, 0.04 + random.nextDouble() * 0.06, fz * 0.04 + oz * 0.15);
            }
            if (random.nextInt(2) == 0) {
                double ox = (random.nextDouble() - 0.5) * 0.6;
                double oz = (random.nextDouble() - 0.5) * 0.6;
                spawn(level, ParticleTypes.SPLASH, px + ox, surfaceY + random.nextDouble() * 0.2, pz + oz,
                        fx * 0.08 + ox * 0.5, 0.16 + random.nextDouble() * 0.24, fz * 0.08 + oz * 0.5);
            }
        } else if (columnFace) {
            if (random.nextInt(6) == 0) {
                spawn(level, ParticleTypes.SPLASH, px, pos.getY() + 0.6, pz,
                        fx * 0.06, 0.06 + random.nextDouble() * 0.1, fz * 0.06);
            }
        } else if (cascadeBase) {
            if (random.nextInt(3) == 0) {
                spawn(level, ParticleTypes.SPLASH, px, pos.getY() + 0.5, pz,
                        fx * 0.06, 0.08 + random.nextDouble() * 0.08, fz * 0.06);
            }
            if (random.nextInt(10) == 0) {
                double ang = random.nextDouble() * Math.PI * 2.0;
                double spd = 0.08 * (0.4 + random.nextDouble() * 0.8);
                spawn(level, StreamParticles.STREAM_SPLASH.get(), px, pos.getY() + 0.5, pz,
                        Math.cos(ang) * spd, 0.05 + random.nextDouble() * 0.06, Math.sin(ang) * spd);
            }
        }

        // Vanilla splash spray at a big drop, sized by the fall height.
        if (bigDropFoot) {
            double surfaceY = pos.getY() + 1.0;
            // E.g. fallHeight 2 gives (int) 3.5 = 3 splashes at power 0.28; heights of 16 and
            // above hit the cap of 28.
            int spray = Math.min((int) (fallHeight * 1.75), 28);
            double power = 0.22 + fallHeight * 0.03;
            for (int i = 0; i < spray; i++) {
                double ang = random.nextDouble() * Math.PI * 2.0;
                double spd = power * (0.5 + random.nextDouble() * 0.7);
                double ox = Math.cos(ang), oz = Math.sin(ang);
                spawn(level, ParticleTypes.SPLASH, px + ox * 0.2, surfaceY + random.nextDouble() * 0.2, pz + oz * 0.2,
                        ox * spd, 0.3 + random.nextDouble() * 0.3, oz * spd);
            }
        }

        // Ring burst of stream splashes at a big drop, also sized by the fall height.
        if (bigDropFoot) {
            // E.g. fallHeight 2 gives (int) (12 * 1.75) = 21 particles; fallHeight 16 reaches the
            // cap of 70 exactly.
            int burst = Math.min((int) ((8 + fallHeight * 2) * 1.75), 70);
            double power = 0.18 + fallHeight * 0.04;
            for (int i = 0; i < burst; i++) {
                double ang = random.nextDouble() * Math.PI * 2.0;
                double spd = power * (0.4 + random.nextDouble() * 0.8);
                double ox = Math.cos(ang), oz = Math.sin(ang);
                spawn(level, StreamParticles.STREAM_SPLASH.get(), px + ox * 0.25, pos.getY() + 0.6 + random.nextDouble() * 0.3, pz + oz * 0.25,
                        ox * spd, 0.06 + random.nextDouble() * 0.08, oz * spd);
            }
        }
        // Cleared before the surface effects so they obey the cap; the cascade particles were
        // still counted, so a big drop can use up the budget for later blocks this tick.
        capExempt = false;

        // Surface effects only where no fluid sits above.
        if (!above.isEmpty()) return;

        // Surface drift speed, faster when spilling.
        double drift = spilling ? 0.16 : 0.1;

        // Bubble clumps drifting with the flow.
        if (random.nextInt(spilling ? 14 : 42) == 0) {
            // Clumps come 1 in 14 ticks when spilling and 1 in 42 otherwise, each 2 to 4 bubbles
            // within 0.2 blocks of the base point.
            int clump = 2 + random.nextInt(3);
            for (int i = 0; i < clump; i++) {
                spawn(level, StreamParticles.STREAM_BUBBLE.get(),
                        px + (random.nextDouble() - 0.5) * 0.4, pos.getY() + 0.8,
                        pz + (random.nextDouble() - 0.5) * 0.4,
                        fx * drift, 0.0, fz * drift);
            }
        }

        // Occasional floating leaves and, rarely, sticks, when debris is enabled.
        if (StreamsConfigNeo.streamDebris() && random.nextInt(357) == 0) {
            // Leaves come 1 in 357 ticks and sticks 1 in 9600, both drifting at the same speed as
            // the bubbles.
            spawn(level, StreamParticles.STREAM_LEAF.get(), px, pos.getY() + 0.9, pz,
                    fx * drift, 0.0, fz * drift);
        }
        if (StreamsConfigNeo.streamDebris() && random.nextInt(9600) == 0) {
            spawn(level, StreamParticles.STREAM_STICK.get(), px, pos.getY() + 0.9, pz,
                    fx * drift, 0.0, fz * drift);
        }

        // Spray where a spilling stream runs into something that is not stream fluid.
        if (spilling && mag > 0.0001) {
            // Rounds the unit flow to a neighbour offset, e.g. (0.6, 0.8) gives (1, 1), a diagonal
            // neighbour, while (0.92, 0.38) gives (1, 0).
            int aox = (int) Math.round(fx);
            int aoz = (int) Math.round(fz);
            if (aox != 0 || aoz != 0) {
                FluidState ahead = level.getFluidState(pos.offset(aox, 0, aoz));
                // Either stream fluid type counts as stream, so spray appears only where the
                // stream meets another fluid or none.
                boolean streamAhead = ahead.getType() == StreamFluids.FLOWING.get() || ahead.getType() == StreamFluids.SOURCE.get();
                if (!streamAhead && random.nextInt(7) == 0) {
                    spawn(level, StreamParticles.STREAM_SPLASH.get(),
                            px + aox * 0.4, pos.getY() + 0.85, pz + aoz * 0.4,
                            fx * 0.12, 0.05 + random.nextDouble() * 0.07, fz * 0.12);
                }
            }
        }

        // Flecks along edges whose neighbour is not a stream block with a matching FLOW.
        int fi = state.getValue(FLOW);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos np = pos.relative(d);
            BlockState ns = level.getBlockState(np);
            // The instanceof test comes first, so getValue(FLOW) is read only from blocks that
            // have the property; FLOW_INHERIT on either side counts as a match.
            boolean matches = ns.getBlock() instanceof StreamLiquidBlock
                    && (ns.getValue(FLOW) == fi || ns.getValue(FLOW) == FLOW_INHERIT || fi == FLOW_INHERIT);
            // Each non-matching side gets flecks with a chance of 1 in 8 per tick.
            if (matches || random.nextInt(8) != 0) continue;
            // Moves the base point half a block toward that side.
            double bx = px + d.getStepX() * 0.5;
            double bz = pz + d.getStepZ() * 0.5;
            int flecks = 1 + random.nextInt(2);
            for (int i = 0; i < flecks; i++) {
                double ang = random.nextDouble() * Math.PI * 2.0;
                double spd = 0.05 * (0.5 + random.nextDouble());
                spawn(level, StreamParticles.STREAM_SPLASH.get(),
                        bx + (random.nextDouble() - 0.5) * 0.25, pos.getY() + 0.82,
                        bz + (random.nextDouble() - 0.5) * 0.25,
                        Math.cos(ang) * spd, 0.06 + random.nextDouble() * 0.08, Math.sin(ang) * spd);
            }
        }

        // Vanilla splashes while spilling.
        if (spilling && random.nextInt(5) == 0) {
            spawn(level, ParticleTypes.SPLASH,
                    px, pos.getY() + 0.9, pz,
                    fx * 0.14, 0.1 + random.nextDouble() * 0.12, fz * 0.14);
        }

        // Low stream splashes while spilling.
        if (spilling && random.nextInt(8) == 0) {
            spawn(level, StreamParticles.STREAM_SPLASH.get(),
                    px, pos.getY() + 0.7, pz,
                    fx * 0.06, 0.03 + random.nextDouble() * 0.04, fz * 0.06);
        }
    }

    /**
     * Per-tick particle cap state; while capExempt is set, particles ignore the cap.
     */
    private static final int MAX_FALL_SCAN = 16;
    /**
     * Long.MIN_VALUE never equals a game time, so the first call always resets the counter.
     */
    private static long lastParticleTick = Long.MIN_VALUE;
    private static int particlesThisTick = 0;
    private static int particleBudget = 0;
    private static boolean capExempt = false;

    private static void spawn(Level level, ParticleOptions type,
                              double x, double y, double z, double vx, double vy, double vz) {
        // Exempt particles still raise the count, which is how cascades eat into the budget for
        // later effects.
        if (!capExempt && particlesThisTick >= particleBudget) return;
        particlesThisTick++;
        level.addParticle(type, x, y, z, vx, vy, vz);
    }

    /**
     * Eight horizontal unit vectors in 45 degree steps.
     */
    public static final Vec3[] DIRS = new Vec3[8];

    static {
        for (int i = 0; i < 8; i++) {
            // E.g. i = 1 gives (0.707, 0, 0.707); i = 2 gives x = cos(pi/2), a tiny non-zero
            // double rather than exactly 0.
            double a = i * (Math.PI / 4.0);
            DIRS[i] = new Vec3(Math.cos(a), 0, Math.sin(a));
        }
    }
}
