package dev.pritavan.neoforge.fluid;

import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.WaterFluid;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The stream fluid's behavior: vanilla water physics with stream content.
 *
 * <p>Extends {@link WaterFluid}. What the overrides change:
 * <ul>
 *   <li>{@link Source#isSame} / {@link Flowing#isSame} — the stream fluid
 *   treats vanilla water as itself.</li>
 *   <li>{@code spreadTo} — a spread aimed at a fluid container fills it, with
 *   water if the stream fluid itself is not accepted from a source.</li>
 *   <li>{@code getFlow} — the advertised flow is resolved against nearby
 *   vanilla water, the block's stored direction and the flow grid.</li>
 * </ul>
 */
public final class StreamFlowingFluid {
    /** Farthest axis distance to vanilla water that can calm a stream cell. */
    private static final int CALM_MAX = 3;

    private StreamFlowingFluid() {
    }

    /**
     * The flow direction stored in a stream block's {@code FLOW} property. For
     * an unset block (8) it is the normalized sum of the set directions of its
     * horizontal stream neighbours. Returns {@code null} when the block is not
     * a stream or no direction can be derived.
     */
    private static Vec3 bakedFlow(BlockGetter level, BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof StreamLiquidBlock)) return null;
        // A FLOW value of 8 means no stored direction. Every other value indexes DIRS.
        final int flowIndex = state.getValue(StreamLiquidBlock.FLOW);
        if (flowIndex != 8) {
            return StreamLiquidBlock.DIRS[flowIndex];
        }
        double x = 0.0, z = 0.0; int n = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            final BlockState nb = level.getBlockState(pos.relative(d));
            if (!(nb.getBlock() instanceof StreamLiquidBlock)) continue;
            final int nf = nb.getValue(StreamLiquidBlock.FLOW);
            if (nf == 8) continue;
            final Vec3 dv = StreamLiquidBlock.DIRS[nf];
            x += dv.x; z += dv.z; n++;
        }
        // Only horizontal stream neighbours with a set FLOW contribute. For example, two
        // neighbours along +x and +z give about (0.71, 0, 0.71). With none, the result is null.
        return n > 0 ? new Vec3(x, 0, z).normalize() : null;
    }

    /**
     * Resolve the flow a stream block advertises. Outside a real level, a
     * flow with no horizontal component is replaced by the grid's render
     * fallback when the physics-mod compat asks to keep ocean flow off streams.
     */
    private static Vec3 resolve(Vec3 natural, BlockGetter level, BlockPos pos) {
        // Only a flow with exactly zero x and z is replaced. The replacement applies only for
        // getters that are not a Level.
        final Vec3 flow = resolveFlow(natural, level, pos);
        if (flow.x == 0.0 && flow.z == 0.0 && !(level instanceof Level)
                && PhysicsModCompat.keepOceanOffStreams()) {
            return StreamFlowGrid.renderFallbackFlow(level, pos.getX(), pos.getY(), pos.getZ());
        }
        return flow;
    }

    private static Vec3 resolveFlow(Vec3 natural, BlockGetter level, BlockPos pos) {
        // Outside a real level, leave vanilla's flow alone when the physics compat imposes none.
        if (!(level instanceof Level) && PhysicsModCompat.noImposedRenderFlow()) return natural;
        // -1 means no vanilla water within CALM_MAX on the four axes. The dist > 0 test below
        // excludes that case.
        final int dist = StreamFlowingFluid.axisDistToVanillaWater(level, pos, CALM_MAX);
        // For example, if calmReach is 2, water 2 blocks east zeroes the flow, but water 3 blocks
        // away does not.
        if (dist > 0 && dist <= calmReach(pos.getX(), pos.getZ())) {
            // Close enough to vanilla water: no flow.
            return Vec3.ZERO;
        }
        // Vanilla's own flow wins whenever its squared length is above 1e-6, which is a magnitude
        // of about 0.001. The stored direction is used only for still-looking cells.
        if (natural.lengthSqr() > 1e-6) return natural;
        final Vec3 baked = bakedFlow(level, pos);
        // If there is no stored or neighbour-derived direction, the near-zero vanilla flow is
        // returned as is.
        if (baked == null) return natural;
        // Scale the stored direction by the grid's physics speed.
        final double speed = StreamFlowGrid.speedForPhysics(level, pos.getX(), pos.getY(), pos.getZ());
        // When the speed is exactly 1, the baked vector is returned as is instead of allocating a
        // scaled copy.
        return speed == 1.0 ? baked : baked.scale(speed);
    }

    /**
     * How far from vanilla water a stream cell stays calm, in
     * {@code 1..CALM_MAX}. Hashed from the position in 3x3 column cells, so it
     * varies along a run.
     */
    private static int calmReach(int x, int z) {
        // Math.floorDiv keeps negative coordinates grouped in threes.
        int h = Math.floorDiv(x, 3) * 374761393 + Math.floorDiv(z, 3) * 668265263;
        // Int multiplication wraps on overflow. The hash depends only on x/3 and z/3, so every
        // cell in a 3x3 column block gets the same reach.
        h = (h ^ (h >>> 13)) * 1274126177;
        // h >>> 8 is never negative, so the result is always 1, 2 or 3.
        return 1 + Math.floorMod(h >>> 8, CALM_MAX);
    }

    /**
     * Smallest {@code r} in {@code 1..max} at which a vanilla water block lies
     * {@code r} blocks away along the x or z axis at the same height, or -1.
     */
    private static int axisDistToVanillaWater(BlockGetter level, BlockPos pos, int max) {
        final int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        final var q = new BlockPos.MutableBlockPos();
        // Rings are checked nearest first, so the smallest distance is returned. Diagonals and
        // other heights are never checked. At most 4 * max states are read.
        for (int i = 1; i <= max; i++) {
            if (isVanillaWater(level, q.set(x + i, y, z))
                    || isVanillaWater(level, q.set(x - i, y, z))
                    || isVanillaWater(level, q.set(x, y, z + i))
                    || isVanillaWater(level, q.set(x, y, z - i))) return i;
        }
        return -1;
    }

    private static boolean isVanillaWater(BlockGetter level, BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        // Stream blocks are excluded. Any other block whose fluid is tagged water counts,
        // including waterlogged blocks.
        return !(state.getBlock() instanceof StreamLiquidBlock)
                && state.getFluidState().is(FluidTags.WATER);
    }

    /**
     * Blocks placed by spreading get FLOW 8 (unset), so bakedFlow derives their direction from
     * neighbours.
     */
    private static BlockState legacyBlock(int level) {
        return StreamFluids.STREAM_BLOCK.get().defaultBlockState()
                .setValue(LiquidBlock.LEVEL, level)
                .setValue(StreamLiquidBlock.FLOW, 8);
    }

    /** Maps the stream fluids to their vanilla water counterparts; other fluids pass through. */
    private static Fluid waterEquivalent(Fluid fluid) {
        if (fluid == StreamFluids.SOURCE.get()) return Fluids.WATER;
        if (fluid == StreamFluids.FLOWING.get()) return Fluids.FLOWING_WATER;
        return fluid;
    }

    private static boolean spreadIntoContainer(LevelAccessor level, BlockPos pos,
                                               BlockState state, FluidState fluidState) {
        if (state.getBlock() instanceof LiquidBlockContainer container) {
            // The stream fluid is tried first. Only a refused source falls back to vanilla water,
            // and a refused flowing fluid is not retried. Any container returns true either way,
            // so vanilla spreadTo never runs for it.
            if (!container.placeLiquid(level, pos, state, fluidState) && fluidState.isSource()) container.placeLiquid(level, pos,
                            state, Fluids.WATER.defaultFluidState());
            return true;
        }
        return false;
    }

    /** The stream source fluid. */
    public static final class Source extends WaterFluid.Source {
        /** Reports NeoForge's water fluid type, so anything keyed on the fluid type sees water. */
        @Override public FluidType getFluidType() { return NeoForgeMod.WATER_TYPE.value(); }
        @Override public Fluid getFlowing() { return StreamFluids.FLOWING.get(); }
        @Override public Fluid getSource() { return StreamFluids.SOURCE.get(); }
        @Override public boolean isSame(Fluid other) {
            // Vanilla water counts as the same fluid, so streams and water merge rather than
            // treating each other as foreign fluid.
            return other == StreamFluids.SOURCE.get() || other == StreamFluids.FLOWING.get()
                    || other == Fluids.WATER || other == Fluids.FLOWING_WATER;
        }
        @Override public BlockState createLegacyBlock(FluidState state) {
            return legacyBlock(getLegacyLevel(state));
        }

        /** Vanilla water's flow, resolved for the stream. */
        @Override
        public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            // Vanilla's flow is computed first. resolve may keep it, zero it or replace it.
            return resolve(super.getFlow(level, pos, state), level, pos);
        }

        @Override
        protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state,
                                Direction dir, FluidState fluidState) {
            if (!spreadIntoContainer(level, pos, state, fluidState))
                super.spreadTo(level, pos, state, dir, fluidState);
        }
    }

    /** The stream flowing fluid; vanilla water's flowing physics with the same overrides as the source. */
    public static final class Flowing extends WaterFluid.Flowing {
        /** Reports NeoForge's water fluid type, so anything keyed on the fluid type sees water. */
        @Override public FluidType getFluidType() { return NeoForgeMod.WATER_TYPE.value(); }
        @Override public Fluid getFlowing() { return StreamFluids.FLOWING.get(); }
        @Override public Fluid getSource() { return StreamFluids.SOURCE.get(); }
        /**
         * This must stay identical to Source.isSame, or source and flowing stream would disagree
         * about water.
         */
        @Override public boolean isSame(Fluid other) {
            return other == StreamFluids.SOURCE.get() || other == StreamFluids.FLOWING.get()
                    || other == Fluids.WATER || other == Fluids.FLOWING_WATER;
        }
        @Override public BlockState createLegacyBlock(FluidState state) {
            return legacyBlock(getLegacyLevel(state));
        }

        @Override
        public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            return resolve(super.getFlow(level, pos, state), level, pos);
        }

        @Override
        protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state,
                                Direction dir, FluidState fluidState) {
            if (!spreadIntoContainer(level, pos, state, fluidState))
                super.spreadTo(level, pos, state, dir, fluidState);
        }
    }
}
