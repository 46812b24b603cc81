/*
 * Stream rules layered onto vanilla flowing fluids at three points: hole detection, the flow
 * vector and the choice of liquid for a cell. In isWaterHole, water over a source of its own fluid
 * is told there is no hole, so it spreads sideways instead of pouring down. In getFlow, the
 * returned vector is swapped for one built by StreamFlowGrid wherever the grid holds an age for
 * the cell. In getNewLiquid, stream and non-stream fluids never match, and a water or stream
 * source beside air is turned into flowing fluid. Most steps are gated by flags read from
 * SourceGivenToAuthorizedOnly_003.
 */
package dev.pritavan.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.WaterFluid;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pritavan.proprietary.NoDecompilePermissionEver_006;
import pritavan.proprietary.SeeAiNoticeConstant_003;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_006;

/**
 * Stream rules for flowing fluids: spreading, flow direction and
 * source forming.
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    private static final double STREAMS_INFLOW_COS = -0.5;

    /**
     * Runs after each FlowingFluid is constructed, but the static flag below lets only the first
     * construction log.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pritavan$confirmApplied(CallbackInfo ci) {
        if (!pritavan$announced) {
            // Set before logging so that every later construction skips the block.
            pritavan$announced = true;
            LoggerFactory.getLogger("PritaVan").debug("SR-D0175");
        }
    }

    /** Announce once. */
    private static boolean pritavan$announced = false;

    /**
     * A same-fluid source below is not treated as a hole, so water
     * spreads over it instead of pouring into it.
     */
    @Inject(method = "isWaterHole", at = @At("HEAD"), cancellable = true)
    private void pritavan$spillOverWater(
            BlockGetter source, Fluid fluid, BlockPos pos, BlockState neighborState,
            BlockPos neighborPos, BlockState neighborBlock,
            CallbackInfoReturnable<Boolean> cir) {
        // isWaterHole is shared by every FlowingFluid subclass, so lava and other fluids leave
        // here with the vanilla answer.
        if (!((Object) this instanceof WaterFluid)) return;
        if (!SourceGivenToAuthorizedOnly_003.h()) return;
        // With this flag on, only the two instances supplied by SourceGivenToAuthorizedOnly_006
        // pass; they are compared by identity, not by fluid type.
        if (SourceGivenToAuthorizedOnly_003.z()) {
            if ((Object) this != SourceGivenToAuthorizedOnly_006.niceJohn1.get()
                    && (Object) this != SourceGivenToAuthorizedOnly_006.noDecompilePermission1.get()) return;
        }
        // With this flag on, cells where the grid reports -1 (no stream age) keep vanilla hole
        // detection.
        if (SourceGivenToAuthorizedOnly_003.i()
                && StreamFlowGrid.niceJohn1(source, pos.getX(), pos.getY(),
                        pos.getZ()) == -1) return;
        // neighborBlock is the last state argument; only a source of this same fluid there cancels
        // the hole, and every other case falls through to vanilla, e.g. flowing water above still
        // water gets false and spreads sideways.
        FluidState neighbor = neighborBlock.getFluidState();
        if (neighbor.isSource() && neighbor.getType().isSame((FlowingFluid) (Object) this))
            cir.setReturnValue(false);
    }

    /**
     * Replaces water's flow vector with the stream's wherever the cell
     * has a stream age.
     */
    @Inject(method = "getFlow", at = @At("RETURN"), cancellable = true)
    private void pritavan$imposeVanillaWaterFlow(BlockGetter source, BlockPos pos, FluidState fluidState, CallbackInfoReturnable<Vec3> cir) {
        if (!((Object) this instanceof WaterFluid)) return;
        if (!SourceGivenToAuthorizedOnly_003.x()) return;
        // When the getter is not a Level and this flag holds, the vanilla vector is kept.
        if (!(source instanceof Level)
                && SeeAiNoticeConstant_003.proprietary1()) return;

        byte age = source instanceof Level
                ? StreamFlowGrid.noDecompilePermission1(source, pos.getX(), pos.getY(), pos.getZ())
                : StreamFlowGrid.niceJohn1(source, pos.getX(), pos.getY(), pos.getZ());
        if (age == -1) return;

        // The vanilla vector is passed in as the last argument, along with the age and the local
        // speed, so the stream vector is computed from it.
        cir.setReturnValue(StreamFlowGrid.proprietary1(
                source, pos, fluidState, age,
                StreamFlowGrid.sourceGivenToAuthorizedOnly1(source, pos.getX(), pos.getY(), pos.getZ()),
                cir.getReturnValue()));
    }

    /**
     * Stream fluids and other fluids never count as the same when
     * deciding what fills a cell.
     */
    @WrapOperation(
            method = "getNewLiquid",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z"),
            require = 0, expect = 0)
    private boolean pritavan$notTheSameWhenDecidingWhatFillsACell(
            Fluid fluid, Fluid other, Operation<Boolean> original) {
        // When exactly one side is a stream fluid the answer is false whatever vanilla says; when
        // both or neither are, vanilla's isSame decides.
        if (pritavan$isStreamFluid(fluid) != pritavan$isStreamFluid(other)) return false;
        return original.call(fluid, other);
    }

    /**
     * A new water or stream source stays a source only when no
     * horizontal neighbour is air; otherwise it turns into flowing
     * fluid, falling when the same fluid lies above.
     */
    @Inject(method = "getNewLiquid", at = @At("RETURN"), cancellable = true, require = 0)
    private void pritavan$sourceOnlyWhenEnclosed(
            Level level, BlockPos pos, BlockState state,
            CallbackInfoReturnable<FluidState> cir) {
        FluidState out = cir.getReturnValue();
        // Only a source result can be demoted; null or flowing results stay as they are.
        if (out == null || !out.isSource()) return;
        FlowingFluid self = (FlowingFluid) (Object) this;
        // Lava and other fluids keep their new sources untouched.
        boolean wet = (Object) self instanceof WaterFluid || pritavan$isStreamFluid(self);
        if (!wet) return;
        // The first horizontal side found to be air decides; the check stops there.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(direction)).isAir()) {
                FluidState above = level.getFluidState(pos.above());
                // Same fluid above gives falling level 8, so the column keeps pouring; otherwise
                // the cell becomes level 7, the highest non-source level, which then thins out as
                // it spreads.
                cir.setReturnValue(!above.isEmpty() && above.getType().isSame(self)
                        ? self.getFlowing(8, true) : self.getFlowing(7, false));
                return;
            }
        }
    }

    /**
     * Whether the fluid is one of the two stream fluid classes.
     */
    private static boolean pritavan$isStreamFluid(Fluid fluid) {
        // Matched by class, so any instance of either nested class counts.
        return fluid instanceof NoDecompilePermissionEver_006.SeeAiNoticeConstant_001
                || fluid instanceof NoDecompilePermissionEver_006.ProprietaryNiceJohn_001;
    }

}
