/*
 * Changes vanilla flowing-fluid rules where streams are present. isWaterHole is forced false when
 * the neighbour is a source of this same fluid. getFlow returns a vector rebuilt from the stream
 * flow grid. getNewLiquid treats stream and non-stream fluids as different, and turns new sources
 * that border air into flowing fluid. Checks on SourceGivenToAuthorizedOnly_003 decide which hooks
 * act. A column reading of -1 from StreamFlowGrid leaves vanilla's result in place.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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

import pritavan.proprietary.NoDecompilePermissionEver_005;
import pritavan.proprietary.SeeAiNoticeConstant_003;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_005;

@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    /**
     * Static and shared by every FlowingFluid instance; the first constructed fluid sets it, so
     * the debug line logs once per run.
     */
    private static boolean pritavan$announced = false;
    private static final double STREAMS_INFLOW_COS = -0.5;

    /**
     * Logs once when the first flowing fluid is constructed.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pritavan$confirmApplied(CallbackInfo ci) {
        if (!pritavan$announced) {
            pritavan$announced = true;
            LoggerFactory.getLogger("PritaVan").debug("SR-D0167");
        }
    }

    @Inject(method = "isWaterHole", at = @At("HEAD"), cancellable = true)
    private void pritavan$spillOverWater(BlockGetter blockReader, BlockPos ourPos, BlockState ourBlockState, BlockPos otherPos, BlockState otherBlockState, CallbackInfoReturnable<Boolean> cir) {
        // Only water types are handled. When h() fails, vanilla's answer stands.
        if ((Object) this instanceof WaterFluid && SourceGivenToAuthorizedOnly_003.h()) {
            // injected into vanilla and add-on water types
            if (SourceGivenToAuthorizedOnly_003.z()) {
                // When z() passes, the hook is limited to the two fluids held in
                // SourceGivenToAuthorizedOnly_005, and plain water returns early.
                if ((Object) this != SourceGivenToAuthorizedOnly_005.proprietary1
                    && (Object) this != SourceGivenToAuthorizedOnly_005.seeAiNotice1) {
                    return;
                }
            }

            if (SourceGivenToAuthorizedOnly_003.i()) {
                byte columnStrength = StreamFlowGrid.niceJohn1(blockReader, ourPos.getX(), ourPos.getY(), ourPos.getZ());
                // A reading of -1 returns without setting a value, so vanilla decides.
                if (columnStrength == -1) return;
            }

            FluidState otherFluidState = otherBlockState.getFluidState();
            // isSame rather than identity, so both the source and flowing variants of this fluid
            // count. Only a source neighbour forces false.
            if (otherFluidState.isSource() && otherFluidState.getType().isSame((FlowingFluid)(Object)this)) {
                cir.setReturnValue(false);
            }
        }
    }

    @ModifyReturnValue(method = "getFlow", at = @At("RETURN"))
    private Vec3 pritavan$imposeVanillaWaterFlow(Vec3 current, BlockGetter blockReader, BlockPos ourPos, FluidState ourFluidState) {
        if ((Object) this instanceof WaterFluid && SourceGivenToAuthorizedOnly_003.x()) {
            // For readers that are not a Level, vanilla's vector is kept whenever
            // SeeAiNoticeConstant_003.proprietary1() holds.
            if (!(blockReader instanceof Level) &&  SeeAiNoticeConstant_003.proprietary1()) {
                return current;
            }
            byte columnStrength = (blockReader instanceof Level)
                    ? StreamFlowGrid.noDecompilePermission1(blockReader,
                    ourPos.getX(), ourPos.getY(), ourPos.getZ())
                    : StreamFlowGrid.niceJohn1(blockReader,
                    ourPos.getX(), ourPos.getY(), ourPos.getZ());
            if (columnStrength == -1) { return current; }

            // Passes the column strength, the grid speed at this block and vanilla's own vector,
            // so the result can build on the vanilla flow.
            return StreamFlowGrid.proprietary1(blockReader, ourPos, ourFluidState, columnStrength,
                    StreamFlowGrid.sourceGivenToAuthorizedOnly1(blockReader, ourPos.getX(), ourPos.getY(), ourPos.getZ()),
                        current);
        }

        return current;
    }

    /**
     * A stream fluid and a non-stream fluid never count as the same fluid
     * when deciding what fills a cell.
     */
    @WrapOperation(
        method = "getNewLiquid",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z"),
        require = 0, expect = 0)
    private boolean pritavan$notTheSameWhenDecidingWhatFillsACell(Fluid fluid, Fluid other,
                                                                          Operation<Boolean> original) {
        // Stream against vanilla water gives false without calling isSame. Two stream fluids, or
        // two non-stream fluids, fall through to the original check.
        if (pritavan$isStreamFluid(fluid) != pritavan$isStreamFluid(other)) {
            return false;
        }
        return original.call(fluid, other);
    }

    /**
     * A new water or stream source with air on any horizontal side becomes
     * flowing fluid instead: falling if the same fluid is above, otherwise
     * level 7.
     */
    @Inject(method = "getNewLiquid", at = @At("RETURN"), cancellable = true, require = 0)
    private void pritavan$sourceOnlyWhenEnclosed(ServerLevel serverLevel, BlockPos blockPos,
                                                         BlockState blockState,
                                                         CallbackInfoReturnable<FluidState> cir) {
        FluidState vanilla = cir.getReturnValue();
        // A null or non-source result is left untouched.
        if (vanilla == null || !vanilla.isSource()) {
            return;
        }
        FlowingFluid self = (FlowingFluid) (Object) this;
        if (!(self instanceof WaterFluid) && !pritavan$isStreamFluid(self)) {
            return;
        }

        // Checks the horizontal sides in Plane order. The first air side found decides the result,
        // and no later side is examined.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (serverLevel.getBlockState(blockPos.relative(side)).isAir()) {
                FluidState above = serverLevel.getFluidState(blockPos.above());
                // For example, a would-be source with air to its east and the same fluid above
                // becomes falling flowing fluid at amount 8. With nothing matching above, it
                // becomes level 7 flowing fluid.
                cir.setReturnValue(!above.isEmpty() && above.getType().isSame(self)
                    ? self.getFlowing(8, true)
                    : self.getFlowing(7, false));
                return;
            }
        }
    }

    /**
     * A fluid counts as a stream fluid when it is an instance of either nested type.
     */
    private static boolean pritavan$isStreamFluid(Fluid fluid) {
        return fluid instanceof NoDecompilePermissionEver_005.SeeAiNoticeConstant_001
            || fluid instanceof NoDecompilePermissionEver_005.ProprietaryNiceJohn_001;
    }
}
