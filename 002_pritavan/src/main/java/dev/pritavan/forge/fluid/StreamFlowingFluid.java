package dev.pritavan.forge.fluid;

import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.WaterFluid;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

/**
 * The stream fluid: vanilla {@link WaterFluid} behaviour, with the flow vector replaced by the baked
 * {@link StreamLiquidBlock#FLOW} direction where vanilla finds none, and calmed close to vanilla water.
 */
public final class StreamFlowingFluid {
    /** Upper bound of the calm reach around vanilla water. */
    private static final int CALM_MAX = 3;

    private StreamFlowingFluid() {}

    /**
     * Returns this block's own FLOW direction, or for an inheriting block the combined explicit
     * directions of its four horizontal stream neighbours. Returns null for a non-stream block, or
     * when no neighbour has an explicit code. Example: neighbour codes 0 and 2 sum to about (1, 0,
     * 1) before the final normalize call.
     */
    private static Vec3 bakedFlow(BlockGetter level, BlockPos pos) {
        BlockState bs = level.getBlockState(pos);
        if (!(bs.getBlock() instanceof StreamLiquidBlock)) return null;
        int f = bs.getValue(StreamLiquidBlock.FLOW);
        if (f != StreamLiquidBlock.FLOW_INHERIT) {
            return StreamLiquidBlock.DIRS[f];
        }
        double x = 0, z = 0;
        int n = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockState ns = level.getBlockState(pos.relative(d));
            if (ns.getBlock() instanceof StreamLiquidBlock) {
                int nf = ns.getValue(StreamLiquidBlock.FLOW);
                // Inheriting neighbours are skipped, so inheritance reaches only one block and
                // never chains.
                if (nf != StreamLiquidBlock.FLOW_INHERIT) {
                    Vec3 v = StreamLiquidBlock.DIRS[nf];
                    x += v.x; z += v.z; n++;
                }
            }
        }
        return n > 0 ? new Vec3(x, 0, z).normalize() : null;
    }

    /**
     * The calm check runs first, so near vanilla water even vanilla's own flow is replaced. The
     * scan distance of 3 matches CALM_MAX; if CALM_MAX grows, the scan has to grow with it or the
     * larger reaches never apply.
     */
    private static Vec3 resolve(Vec3 natural, BlockGetter level, BlockPos pos) {
        int d = axisDistToVanillaWater(level, pos, 3);
        // d is -1 when no water was found, so the d > 0 test is what keeps distant blocks out of
        // the calm zone.
        if (d > 0 && d <= calmReach(pos.getX(), pos.getZ())) return Vec3.ZERO;
        // Vanilla's own flow wins; the baked direction only applies where vanilla sees still water.
        if (natural.lengthSqr() > 1.0e-6) return natural;
        Vec3 baked = bakedFlow(level, pos);
        // No baked direction anywhere nearby: the block keeps vanilla's flow.
        if (baked == null) return natural;
        // The equality test only skips scaling at exactly 1.0; any other speed scales the baked
        // vector.
        double sp = StreamFlowGrid.speedForPhysics(level, pos.getX(), pos.getY(), pos.getZ());
        return sp == 1.0 ? baked : baked.scale(sp);
    }

    private static int calmReach(int x, int z) {
        // Hashed per 3x3 column group, giving a reach of 1..CALM_MAX.
        int h = Math.floorDiv(x, 3) * 374761393 + Math.floorDiv(z, 3) * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The unsigned shift gives a non-negative value, so the result always lies in 1..CALM_MAX.
        return 1 + Math.floorMod(h >>> 8, CALM_MAX);
    }

    /**
     * Looks only along the four axis directions at the same y, nearest ring first, and returns the
     * smallest such distance, or -1. Water at a diagonal such as (x+1, z+1) is not found.
     */
    private static int axisDistToVanillaWater(BlockGetter level, BlockPos pos, int max) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int r = 1; r <= max; r++) {
            if (isVanillaWater(level, m.set(x + r, y, z)) || isVanillaWater(level, m.set(x - r, y, z))
                    || isVanillaWater(level, m.set(x, y, z + r)) || isVanillaWater(level, m.set(x, y, z - r))) {
                return r;
            }
        }
        return -1;
    }

    private static boolean isVanillaWater(BlockGetter level, BlockPos pos) {
        BlockState ns = level.getBlockState(pos);
        // Stream blocks are excluded explicitly, so they never count as vanilla water, whatever
        // tags their fluid carries.
        return !(ns.getBlock() instanceof StreamLiquidBlock) && ns.getFluidState().is(FluidTags.WATER);
    }

    /** The {@code stream} block state for the given liquid level, with an inherited flow direction. */
    private static BlockState legacyBlock(int level) {
        // Blocks built here carry no direction of their own; bakedFlow then takes it from explicit
        // neighbours.
        return StreamFluids.STREAM_BLOCK.get().defaultBlockState()
                .setValue(LiquidBlock.LEVEL, level)
                .setValue(StreamLiquidBlock.FLOW, StreamLiquidBlock.FLOW_INHERIT);
    }

    /** The vanilla water fluid matching a stream fluid; other fluids pass through unchanged. */
    private static Fluid waterEquivalent(Fluid fluid) {
        // Used only for the container check in canSpreadTo.
        if (fluid == StreamFluids.SOURCE.get())   return Fluids.WATER;
        if (fluid == StreamFluids.FLOWING.get())  return Fluids.FLOWING_WATER;
        return fluid;
    }

    /**
     * Spreads into a {@link LiquidBlockContainer} target instead of replacing it.
     *
     * @return true if the target is a container and the spread was handled here
     */
    private static boolean spreadIntoContainer(LevelAccessor level, BlockPos pos, BlockState state,
                                               FluidState fluidState) {
        // Returns true for any container, even when both offers are refused, so the caller never
        // falls through to replacing a container block.
        if (state.getBlock() instanceof LiquidBlockContainer container) {
            if (!container.placeLiquid(level, pos, state, fluidState) && fluidState.isSource()) {
                // The container refused the stream fluid: offer plain water instead.
                container.placeLiquid(level, pos, state, Fluids.WATER.defaultFluidState());
            }
            return true;
        }
        return false;
    }

    /** Source form of the stream fluid. */
    public static final class Source extends WaterFluid.Source {
        /**
         * Reports Forge's water fluid type, so anything keyed on the fluid type sees water.
         */
        @Override public FluidType getFluidType() { return ForgeMod.WATER_TYPE.get(); }
        @Override public Fluid getFlowing() { return StreamFluids.FLOWING.get(); }
        @Override public Fluid getSource() { return StreamFluids.SOURCE.get(); }
        /**
         * All four fluids answer true, so this check never tells stream apart from vanilla water.
         */
        @Override public boolean isSame(Fluid fluid) {
            return fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get()
                    || fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER;
        }
        @Override public BlockState createLegacyBlock(FluidState state) { return StreamFlowingFluid.legacyBlock(getLegacyLevel(state)); }

        @Override
        public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            return StreamFlowingFluid.resolve(super.getFlow(level, pos, state), level, pos);
        }

        /** Vanilla's spreadability predicate, OR'd with the water equivalent's for container targets. */
        @Override
        protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState,
                                   Direction direction, BlockPos toPos, BlockState toState,
                                   FluidState toFluid, Fluid fluid) {
            // The second check runs only for container targets, so a container that accepts water
            // but not the stream fluid can still be filled. Non-container targets follow vanilla's
            // rule unchanged.
            return super.canSpreadTo(level, fromPos, fromState, direction, toPos, toState, toFluid, fluid)
                    || (toState.getBlock() instanceof LiquidBlockContainer
                    && super.canSpreadTo(level, fromPos, fromState, direction, toPos, toState, toFluid,
                    StreamFlowingFluid.waterEquivalent(fluid)));
        }

        /** Pour into a container instead of replacing it. */
        @Override
        protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state,
                               Direction direction, FluidState fluidState) {
            if (!StreamFlowingFluid.spreadIntoContainer(level, pos, state, fluidState))
                super.spreadTo(level, pos, state, direction, fluidState);
        }
    }

    /** Flowing form of the stream fluid — see {@link Source} for the shared behaviour. */
    public static final class Flowing extends WaterFluid.Flowing {
        /**
         * Each override mirrors Source; change both classes together.
         */
        @Override public FluidType getFluidType() { return ForgeMod.WATER_TYPE.get(); }
        @Override public Fluid getFlowing() { return StreamFluids.FLOWING.get(); }
        @Override public Fluid getSource() { return StreamFluids.SOURCE.get(); }
        @Override public boolean isSame(Fluid fluid) {
            return fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get()
                    || fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER;
        }
        @Override public BlockState createLegacyBlock(FluidState state) { return StreamFlowingFluid.legacyBlock(getLegacyLevel(state)); }

        @Override
        public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            return StreamFlowingFluid.resolve(super.getFlow(level, pos, state), level, pos);
        }

        /** Vanilla's spreadability predicate, OR'd with the water equivalent's for container targets. */
        @Override
        protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState,
                                   Direction direction, BlockPos toPos, BlockState toState,
                                   FluidState toFluid, Fluid fluid) {
            return super.canSpreadTo(level, fromPos, fromState, direction, toPos, toState, toFluid, fluid)
                    || (toState.getBlock() instanceof LiquidBlockContainer
                    && super.canSpreadTo(level, fromPos, fromState, direction, toPos, toState, toFluid,
                    StreamFlowingFluid.waterEquivalent(fluid)));
        }

        /** Pour into a container instead of replacing it. */
        @Override
        protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state,
                               Direction direction, FluidState fluidState) {
            if (!StreamFlowingFluid.spreadIntoContainer(level, pos, state, fluidState))
                super.spreadTo(level, pos, state, direction, fluidState);
        }
    }
}
