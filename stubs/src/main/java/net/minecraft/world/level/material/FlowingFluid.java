// Stand-in for Minecraft: FlowingFluid, a fluid that flows: flow vector, spreading, drop-off and sources.
package net.minecraft.world.level.material;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(FALLING); }

    public abstract Fluid getFlowing();
    public abstract Fluid getSource();
    protected abstract boolean canConvertToSource(ServerLevel level);
    protected abstract int getSlopeFindDistance(LevelReader level);
    protected abstract int getDropOff(LevelReader level);

    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    public FluidState getSource(boolean falling) { return getSource().defaultFluidState().setValue(FALLING, falling); }

    protected static int getLegacyLevel(FluidState state) {
        return state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.getValue(FALLING) ? 8 : 0);
    }

    @Override
    public float getOwnHeight(FluidState state) { return state.getAmount() / 9.0F; }

    @Override
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return state.getType().isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : state.getOwnHeight();
    }

    private boolean affectsFlow(FluidState state) { return state.isEmpty() || state.getType().isSame(this); }

    @Override
    protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
        double fx = 0.0, fz = 0.0;
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            n.setWithOffset(pos, dir);
            FluidState ns = level.getFluidState(n);
            if (!affectsFlow(ns)) continue;
            float h = ns.getOwnHeight();
            float d = 0.0F;
            if (h == 0.0F) {
                if (!level.getBlockState(n).blocksMotion()) {
                    FluidState below = level.getFluidState(n.below());
                    if (affectsFlow(below) && below.getOwnHeight() > 0.0F) d = state.getOwnHeight() - (below.getOwnHeight() - 0.8888889F);
                }
            } else {
                d = state.getOwnHeight() - h;
            }
            fx += dir.getStepX() * d;
            fz += dir.getStepZ() * d;
        }
        Vec3 flow = new Vec3(fx, 0.0, fz);
        // Vanilla turns the flow downward when a side has a sturdy face there or above it; this
        // stub tests blocksMotion instead.
        if (state.getValue(FALLING)) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                n.setWithOffset(pos, dir);
                if (level.getBlockState(n).blocksMotion() || level.getBlockState(n.above()).blocksMotion()) {
                    flow = flow.normalize().add(0.0, -6.0, 0.0);
                    break;
                }
            }
        }
        return flow.normalize();
    }

    @Override
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState state) {
        if (!state.isSource()) {
            FluidState next = getNewLiquid(level, pos, blockState);
            if (next.isEmpty()) {
                state = next;
                blockState = Blocks.AIR.defaultBlockState();
                level.setBlock(pos, blockState, Block.UPDATE_ALL);
            } else if (next != state) {
                state = next;
                blockState = next.createLegacyBlock();
                level.setBlock(pos, blockState, Block.UPDATE_ALL);
                // Vanilla schedules with getSpreadDelay, which lava overrides; here the delay is
                // always getTickDelay.
                level.scheduleTick(pos, next.getType(), getTickDelay(level));
            }
        }
        spread(level, pos, blockState, state);
    }

    protected void spread(ServerLevel level, BlockPos pos, BlockState blockState, FluidState state) {
        if (state.isEmpty()) return;
        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        FluidState belowFluid = below.getFluidState();
        FluidState down = getNewLiquid(level, belowPos, below);
        if (canSpreadTo(level, pos, blockState, Direction.DOWN, belowPos, below, belowFluid, down.getType())) {
            spreadTo(level, belowPos, below, Direction.DOWN, down);
            if (sourceNeighborCount(level, pos) >= 3) spreadToSides(level, pos, state, blockState);
        } else if (state.isSource() || !isWaterHole(level, pos, blockState, belowPos, below)) {
            spreadToSides(level, pos, state, blockState);
        }
    }

    /** Whether the fluid at {@code pos} can fall into {@code belowPos}: the same fluid is there, or it could hold this fluid. */
    protected boolean isWaterHole(BlockGetter level, BlockPos pos, BlockState state, BlockPos belowPos, BlockState belowState) {
        if (belowState.getFluidState().getType().isSame(this)) return true;
        return canSpreadTo(level, pos, state, Direction.DOWN, belowPos, belowState, belowState.getFluidState(), getFlowing());
    }

    private int sourceNeighborCount(LevelReader level, BlockPos pos) {
        int n = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            FluidState f = level.getFluidState(pos.relative(dir));
            if (f.getType().isSame(this) && f.isSource()) n++;
        }
        return n;
    }

    private void spreadToSides(ServerLevel level, BlockPos pos, FluidState state, BlockState blockState) {
        int amount = state.getAmount() - getDropOff(level);
        if (state.getValue(FALLING)) amount = 7;
        if (amount <= 0) return;
        Map<Direction, Integer> distances = new EnumMap<>(Direction.class);
        int best = Integer.MAX_VALUE;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos to = pos.relative(dir);
            BlockState toState = level.getBlockState(to);
            FluidState toFluid = toState.getFluidState();
            if (toFluid.getType().isSame(this) && toFluid.isSource()) continue;
            if (!canSpreadTo(level, pos, blockState, dir, to, toState, toFluid, getFlowing())) continue;
            int d = holeDistance(level, to, 1, dir.getOpposite());
            distances.put(dir, d);
            best = Math.min(best, d);
        }
        for (Map.Entry<Direction, Integer> e : distances.entrySet()) {
            if (e.getValue() > best) continue;
            BlockPos to = pos.relative(e.getKey());
            FluidState next = getFlowing(amount, false);
            BlockState toState = level.getBlockState(to);
            if (toState.getFluidState().getAmount() < amount || toState.getFluidState().isEmpty()) {
                spreadTo(level, to, toState, e.getKey(), next);
            }
        }
    }

    /** Steps to the nearest spot the fluid could fall from, up to the slope distance; 1000 when none. */
    private int holeDistance(LevelReader level, BlockPos pos, int depth, Direction from) {
        BlockState belowState = level.getBlockState(pos.below());
        if (isWaterHole(level, pos, level.getBlockState(pos), pos.below(), belowState)) return depth;
        if (depth >= getSlopeFindDistance(level)) return 1000;
        int best = 1000;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (dir == from) continue;
            BlockPos next = pos.relative(dir);
            BlockState s = level.getBlockState(next);
            if (s.blocksMotion() || s.getFluidState().isSource() && s.getFluidState().getType().isSame(this)) continue;
            best = Math.min(best, holeDistance(level, next, depth + 1, dir.getOpposite()));
        }
        return best;
    }

    protected FluidState getNewLiquid(ServerLevel level, BlockPos pos, BlockState blockState) {
        int max = 0;
        int sources = 0;
        // Neighbours and the block above count here without vanilla's check that the faces between
        // the two blocks let fluid through.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            FluidState f = level.getBlockState(pos.relative(dir)).getFluidState();
            if (f.getType().isSame(this)) {
                if (f.isSource()) sources++;
                max = Math.max(max, f.getAmount());
            }
        }
        if (sources >= 2 && canConvertToSource(level)) {
            BlockState below = level.getBlockState(pos.below());
            FluidState belowFluid = below.getFluidState();
            if (below.isSolid() || belowFluid.getType().isSame(this) && belowFluid.isSource()) return getSource(false);
        }
        FluidState above = level.getBlockState(pos.above()).getFluidState();
        if (!above.isEmpty() && above.getType().isSame(this)) return getFlowing(8, true);
        int amount = max - getDropOff(level);
        return amount <= 0 ? Fluids.EMPTY.defaultFluidState() : getFlowing(amount, false);
    }

    /**
     * Unlike vanilla, no collision shapes are compared across the shared face, and doors, signs,
     * ladders, sugar cane, bubble columns, nether and end portals and end gateways are not refused
     * unless they block motion.
     */
    protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction,
                                  BlockPos toPos, BlockState toState, FluidState toFluidState, Fluid fluid) {
        // Vanilla asks the container's canPlaceLiquid; this stub accepts any container whose fluid
        // is empty.
        if (toState.getBlock() instanceof LiquidBlockContainer) return toFluidState.isEmpty();
        if (toState.blocksMotion() || toState.is(Blocks.STRUCTURE_VOID)) return false;
        if (!toFluidState.isEmpty() && !toFluidState.getType().isSame(this)) return false;
        return !toFluidState.isSource() && (toState.isAir() || toState.canBeReplaced() || toState.liquid());
    }

    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluidState) {
        if (state.getBlock() instanceof LiquidBlockContainer container) {
            container.placeLiquid(level, pos, state, fluidState);
        } else {
            // Vanilla first calls beforeDestroyingBlock on a non-air target, which for water drops
            // the replaced block's items; here the block is replaced without drops.
            level.setBlock(pos, fluidState.createLegacyBlock(), Block.UPDATE_ALL);
        }
    }
}
