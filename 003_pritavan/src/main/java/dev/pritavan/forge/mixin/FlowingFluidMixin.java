package dev.pritavan.forge.mixin;

import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.forge.StreamsConfigForge;
import dev.pritavan.forge.fluid.StreamFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.WaterFluid;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets water spill over still water of the same kind, and imposes the stream grid's
 * direction on water's flow vector.
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    /**
     * Static, so the message is logged once, for the first fluid constructed, not once per fluid.
     */
    private static boolean pritavan$announced = false;

    private static final double STREAMS_INFLOW_COS = -0.5;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pritavan$confirmApplied(CallbackInfo ci) {
        if (!pritavan$announced) {
            pritavan$announced = true;
            LoggerFactory.getLogger("PritaVan")
                    .debug("FlowingFluidMixin loaded \u2014 spill-over-water gated by config 'spillOverWater'");
        }
    }

    /**
     * When enabled, a spot above a still source of the same water is no longer treated as a
     * hole, so water spreads sideways over it.
     */
    @Inject(method = "isWaterHole", at = @At("HEAD"), cancellable = true)
    private void pritavan$spillOverWater(BlockGetter level,
            BlockPos pos, BlockState state, BlockPos spreadPos, BlockState spreadState,
            CallbackInfoReturnable<Boolean> cir) {
        // The mixin applies to every FlowingFluid; only water is changed here, so lava keeps
        // vanilla holes.
        if (!((Object) this instanceof WaterFluid)) return;
        if (!StreamsConfigForge.spillOverWater()) return;
        // With the baked fluid forced, only the stream fluids spill over, and other water keeps
        // vanilla holes.
        if (StreamsConfigForge.forceBakedFluid() && (Object) this != StreamFluids.SOURCE.get()
                && (Object) this != StreamFluids.FLOWING.get()) return;
        // Optionally limited to cells that the stream grid has a direction for.
        if (StreamsConfigForge.spillOnStreamsOnly()
            && StreamFlowGrid.angleForPhysics(level, pos.getX(), pos.getY(),
                pos.getZ()) == -1) return;

        // spreadState is the block below the spread target. Only a still source of the same fluid
        // stops it from being a hole; flowing water or another fluid still is one.
        FluidState below = spreadState.getFluidState();
        if (below.isSource() && below.getType().isSame((FlowingFluid) (Object) this)) {
            // Answering false at HEAD skips vanilla's hole test for this spot.
            cir.setReturnValue(false);
        }
    }

    /**
     * Replaces water's flow vector with the grid's direction and speed wherever the grid
     * has one for the cell.
     */
    @Inject(method = "getFlow", at = @At("RETURN"), cancellable = true)
    private void pritavan$imposeVanillaWaterFlow(BlockGetter level, BlockPos pos,
            FluidState state, CallbackInfoReturnable<Vec3> cir) {
        if (!((Object) this instanceof WaterFluid)) return;
        if (!StreamsConfigForge.vanillaWaterFlow()) return;
        // Real levels read the entity-push angle; any other BlockGetter reads the physics angle.
        byte angle = level instanceof Level
            ? StreamFlowGrid.angleForEntityPush(level, pos.getX(), pos.getY(), pos.getZ())
            : StreamFlowGrid.angleForPhysics(level, pos.getX(), pos.getY(), pos.getZ());
        // -1 means the grid has no direction for this cell, so vanilla's vector is kept.
        if (angle == -1) return;
        double sp = StreamFlowGrid.speedForPhysics(level, pos.getX(), pos.getY(), pos.getZ());
        // The vanilla vector is passed in as the last argument.
        cir.setReturnValue(StreamFlowGrid.imposedFlow(level, pos, state, angle, sp,
            cir.getReturnValue()));
    }
}
