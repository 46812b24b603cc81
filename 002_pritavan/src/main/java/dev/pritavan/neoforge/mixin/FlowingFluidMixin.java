/*
 * Changes how water and the stream fluids flow and fill cells. Water's getFlow vector is replaced
 * with a direction and speed read from StreamFlowGrid wherever the grid holds a value. isWaterHole
 * stops a neighbouring source of the same fluid from counting as a hole, under StreamsConfigNeo
 * switches. getNewLiquid is wrapped twice: stream and non-stream fluids never count as the same,
 * and a new source that touches horizontal air becomes flowing fluid instead.
 */
package dev.pritavan.neoforge.mixin;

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

import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.neoforge.fluid.StreamFlowingFluid;

@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {
    /**
     * Static, so it is shared by every FlowingFluid instance: only the first constructed fluid
     * logs, and the flag is never reset.
     */
    private static boolean pritavan$announced = false;
    private static final double STREAMS_INFLOW_COS = -0.5;

    /** Logs once that the mixin was applied. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pritavan$confirmApplied(CallbackInfo ci) {
        if (!pritavan$announced) {
            pritavan$announced = true;
            LoggerFactory.getLogger("PritaVan").debug(
                    "SR-D0172");
        }
    }

    /** A neighbouring source of the same fluid is not treated as a hole to flow into. */
    @Inject(
            method = "isWaterHole",
            at = @At("HEAD"), cancellable = true)
    private void pritavan$waterHole(BlockGetter getter, BlockPos pos, BlockState state, BlockPos neighborPos, BlockState neighborState, CallbackInfoReturnable<Boolean> cir) {
        // Returning without setting cir leaves vanilla isWaterHole in charge, so the rule only
        // touches water and stream fluids while spillOverWater is on.
        if (!pritavan$isStreamsWater(this) || !StreamsConfigNeo.spillOverWater()) {
            return;
        }
        // When z() is true, the rule is narrowed to the two fluids from
        // StreamFluids, compared by identity.
        if (StreamsConfigNeo.forceBakedFluid() && (Object) this != StreamFluids.SOURCE.get() && (Object) this != StreamFluids.FLOWING.get()) {
            return;
        }
        // A grid angle of -1 means no stream at this cell, so with spillOnStreamsOnly the rule
        // holds only on stream cells.
        if (StreamsConfigNeo.spillOnStreamsOnly() && StreamFlowGrid.angleForPhysics(getter, pos.getX(), pos.getY(), pos.getZ()) == -1) {
            return;
        }
        final var fluidState = neighborState.getFluidState();
        // Only a same-fluid source forces false; any other neighbour falls through to the vanilla
        // check.
        if (fluidState.isSource() && fluidState.getType().isSame((FlowingFluid) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    /** Replaces the flow vector of water with the stream grid's flow where the grid has a value (-1 = none). */
    @ModifyReturnValue(method = "getFlow", at = @At("RETURN"))
    private Vec3 pritavan$imposeVanillaWaterFlow(Vec3 flow, BlockGetter getter, BlockPos pos, FluidState state) {
        // getFlow belongs to FlowingFluid, so lava and other flowing fluids reach this handler and
        // must pass through untouched.
        if (!((Object) this instanceof WaterFluid)) {
            return flow;
        }
        if (!StreamsConfigNeo.vanillaWaterFlow()) {
            return flow;
        }

        // When PhysicsModCompat.noImposedRenderFlow() is true, getters that are not a Level keep
        // the vanilla flow. Otherwise they are read through angleForPhysics.
        if (!(getter instanceof Level) && PhysicsModCompat.noImposedRenderFlow()) {
            return flow;
        }

        // Real levels are read with angleForEntityPush, while other getters, such as render views,
        // use angleForPhysics.
        final byte nibble = getter instanceof Level
                ? StreamFlowGrid.angleForEntityPush(getter, pos.getX(), pos.getY(), pos.getZ())
                : StreamFlowGrid.angleForPhysics(getter, pos.getX(), pos.getY(), pos.getZ());
        if (nibble == -1) {
            return flow;
        }

        // The speed is always read through speedForPhysics whatever the getter, and the vanilla
        // vector is passed in alongside it.
        return StreamFlowGrid.imposedFlow(getter, pos, state, nibble, StreamFlowGrid.speedForPhysics(getter, pos.getX(), pos.getY(), pos.getZ()), flow);
    }

    /** Stream fluids and other fluids never count as the same when deciding what fills a cell. */
    @WrapOperation(method = "getNewLiquid",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z"),
            require = 0, expect = 0)
    private boolean pritavan$notTheSameWhenDecidingWhatFillsACell(Fluid fluid, Fluid other,
                                                                          Operation<Boolean> operation) {
        // Example: a stream source against vanilla water gives true versus false, so the answer is
        // false; two stream fluids, or two non-stream fluids, go on to the original isSame.
        final boolean streamFluid = pritavan$isStreamFluid(fluid);
        if (streamFluid != pritavan$isStreamFluid(other)) {
            return false;
        }
        return operation.call(fluid, other);
    }

    /**
     * A new water or stream source next to air horizontally becomes flowing instead: falling (level 8)
     * when the same fluid is above, otherwise level 7.
     */
    @Inject(method = "getNewLiquid", at = @At("RETURN"), cancellable = true,
            require = 0)
    private void pritavan$sourceOnlyWhenEnclosed(ServerLevel level, BlockPos pos, BlockState state, CallbackInfoReturnable<FluidState> cir) {
        final FluidState written = cir.getReturnValue();
        // A null or non-source result is kept, so only a newly formed source can be downgraded.
        if (written == null || !written.isSource()) {
            return;
        }
        final FlowingFluid self = (FlowingFluid) (Object) this;
        if (!((Object) this instanceof WaterFluid) && !pritavan$isStreamFluid(self)) {
            return;
        }

        // One air side is enough. Example: air to the east with the same fluid above gives falling
        // level 8; with nothing above, level 7. A source enclosed on all four horizontal sides
        // stays a source.
        for (final Direction face : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(face)).isAir()) {
                final FluidState above = level.getFluidState(pos.above());
                cir.setReturnValue(!above.isEmpty() && above.getType().isSame(self)
                        ? self.getFlowing(8, true)
                        : self.getFlowing(7, false));
                return;
            }
        }
    }

    /**
     * Unlike pritavan$isStreamsWater, this leaves out WaterFluid, so vanilla water and stream
     * fluids fall on opposite sides of the check.
     */
    private static boolean pritavan$isStreamFluid(Fluid fluid) {
        return fluid instanceof StreamFlowingFluid.Source
                || fluid instanceof StreamFlowingFluid.Flowing;
    }

    /**
     * Takes Object so the mixin's own this can be passed without a cast to FlowingFluid.
     */
    private static boolean pritavan$isStreamsWater(Object fluid) {
        return fluid instanceof WaterFluid
                || fluid instanceof StreamFlowingFluid.Source
                || fluid instanceof StreamFlowingFluid.Flowing;
    }
}
