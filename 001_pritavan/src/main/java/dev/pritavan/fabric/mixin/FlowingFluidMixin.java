package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.config.StreamsSettings;
import dev.pritavan.fabric.fluid.StreamFluids;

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

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    /** Set once the first FlowingFluid has been constructed, so the load message is logged only once. */
    private static boolean pritavan$announced = false;

    private static final double STREAMS_INFLOW_COS = -0.5;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pritavan$confirmApplied(CallbackInfo ci) {
        if (!pritavan$announced) {
            pritavan$announced = true;
            org.slf4j.LoggerFactory.getLogger("PritaVan").debug(
                    "FlowingFluidMixin loaded — spill-over-water gated by config 'spillOverWater'");
        }
    }

    /** Water does not treat a cell above a water source of its own kind as a hole to flow into. */
    @Inject(method = "isWaterHole", at = @At("HEAD"), cancellable = true)
    private void pritavan$spillOverWater(BlockGetter level, BlockPos pos, BlockState state,
                                                  BlockPos spreadPos, BlockState spreadState,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // Only water-type fluids are affected, and only while spillOverWater is on. Otherwise the
        // vanilla answer stands.
        if (!((Object) this instanceof WaterFluid) || !StreamsSettings.spillOverWater()) return;
        // With forceBakedFluid on, plain water keeps the vanilla answer and only the two stream
        // fluids get this rule.
        if (StreamsSettings.forceBakedFluid() && (Object) this != StreamFluids.SOURCE
                && (Object) this != StreamFluids.FLOWING) return;
        // -1 means no stream flow at this cell
        if (StreamsSettings.spillOnStreamsOnly()
                && dev.pritavan.flow.StreamFlowGrid.angleForPhysics(level,
                pos.getX(), pos.getY(), pos.getZ()) == -1) return;
        // spreadState is the cell the water would spread down into.
        FluidState below = spreadState.getFluidState();
        // The rule applies only to a source of the same kind. Flowing water, or a different fluid,
        // keeps the vanilla answer.
        if (!below.isSource() || !below.getType().isSame((FlowingFluid) (Object) this)) return;
        // Returning false means the spread does not treat this direction as a way down.
        cir.setReturnValue(false);
    }

    /** Replaces the water flow vector with the stream's flow where the stream grid has an angle. */
    @ModifyReturnValue(method = "getFlow", at = @At("RETURN"))
    private Vec3 pritavan$imposeVanillaWaterFlow(Vec3 original, BlockGetter level, BlockPos pos, FluidState state) {
        // Only water-type fluids are affected, and only while vanillaWaterFlow is on.
        if (!((Object) this instanceof WaterFluid) || !StreamsSettings.vanillaWaterFlow())
            return original;
        // Not a Level: render-time lookup, which a physics mod may ask us to leave alone
        if (!(level instanceof Level) && dev.pritavan.compat.PhysicsModCompat.noImposedRenderFlow())
            return original;
        // A Level lookup uses the entity-push angle. Any other getter, such as a render-time
        // lookup, uses the physics angle.
        byte angle = level instanceof Level
                ? dev.pritavan.flow.StreamFlowGrid.angleForEntityPush(level, pos.getX(), pos.getY(), pos.getZ())
                : dev.pritavan.flow.StreamFlowGrid.angleForPhysics(level, pos.getX(), pos.getY(), pos.getZ());
        // -1 means no stream flow at this cell, so the vanilla vector stands.
        if (angle == -1)
            return original;
        double sp = dev.pritavan.flow.StreamFlowGrid.speedForPhysics(level, pos.getX(), pos.getY(), pos.getZ());
        return dev.pritavan.flow.StreamFlowGrid.imposedFlow(level, pos, state, angle, sp, original);
    }

    /** Stream fluids and other fluids never count as the same when deciding what fills a cell. */
    @WrapOperation(method = "getNewLiquid",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/Fluid;isSame(Lnet/minecraft/world/level/material/Fluid;)Z"),
            require = 0, expect = 0)
    private boolean pritavan$notTheSameWhenDecidingWhatFillsACell(
            Fluid neighbour, Fluid self, Operation<Boolean> original) {
        // If exactly one side is a stream fluid, they never match. When both or neither are stream
        // fluids, the original comparison decides.
        if (pritavan$isStreamFluid(neighbour) != pritavan$isStreamFluid(self))
            return false;
        return original.call(neighbour, self);
    }

    /**
     * A new source of water or stream fluid next to air becomes flowing instead: falling if the same
     * fluid is above, otherwise level 7.
     */
    @Inject(method = "getNewLiquid", at = @At("RETURN"), cancellable = true, require = 0)
    private void pritavan$sourceOnlyWhenEnclosed(ServerLevel level, BlockPos pos,
                                                          BlockState blockState,
                                                          CallbackInfoReturnable<FluidState> cir) {
        FluidState made = cir.getReturnValue();
        // A null or flowing result is left alone.
        if (made == null || !made.isSource()) return;
        if (!((Object) this instanceof WaterFluid) && !pritavan$isStreamFluid(
                (Fluid) (Object) this)) return;
        // Only horizontal neighbours are checked. Air above or below does not turn the source into
        // flowing water.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(d)).isAir()) {
                FlowingFluid fluid = (FlowingFluid) (Object) this;
                FluidState above = level.getFluidState(pos.above());
                // Amount 8 with falling set continues a column under the same fluid. Otherwise
                // amount 7, one step below a source, is used.
                cir.setReturnValue(above.isEmpty() || !above.getType().isSame(fluid)
                        ? fluid.getFlowing(7, false)
                        : fluid.getFlowing(8, true));
                // The first air neighbour settles the result, so the remaining directions are not
                // checked.
                return;
            }
        }
    }

    /**
     * Both the source variant and the flowing variant count as stream fluids.
     */
    private static boolean pritavan$isStreamFluid(Fluid fluid) {
        return fluid instanceof dev.pritavan.fabric.fluid.StreamFlowingFluid.Source
                || fluid instanceof dev.pritavan.fabric.fluid.StreamFlowingFluid.Flowing;
    }
}
