/*
 * After each tick, caps the horizontal speed of an item in water when a current carries it. An
 * item counts as carried if it sits in a stream liquid block, if vanilla flow is enabled and the
 * grid has a direction for its cell, or if it floats in a thin layer of flowing water over a water
 * source. Vertical motion is never changed.
 */
package dev.pritavan.forge.mixin;

import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.forge.StreamsConfigForge;
import dev.pritavan.forge.fluid.StreamLiquidBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Caps the horizontal speed of items drifting in stream water to the configured drift speed,
 * scaled by the grid's speed.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void pritavan$streamItemDrag(CallbackInfo ci) {
        ItemEntity self = (ItemEntity) (Object) this;
        if (!self.isInWater()) return;

        BlockPos bp = self.blockPosition();
        BlockState here = self.level().getBlockState(bp);
        int speedY = bp.getY();
        boolean carried = here.getBlock() instanceof StreamLiquidBlock
                || (StreamsConfigForge.vanillaWaterFlow()
                && StreamFlowGrid.angleForPhysics(
                    self.level(), bp.getX(), bp.getY(), bp.getZ()) != -1);

        // Otherwise only a thin layer of flowing water over still water counts; its speed is
        // read from the still water below.
        if (!carried) {
            FluidState film = here.getFluidState();
            BlockPos under = bp.below();
            FluidState pool = self.level().getFluidState(under);
            if (film.is(FluidTags.WATER) && !film.isSource()
                    && pool.is(FluidTags.WATER) && pool.isSource()) {
                // For the thin-layer case, the grid speed is read at the source block below, not
                // at the film.
                speedY = under.getY();
            } else return;
        }

        double sp = StreamFlowGrid.speedForPhysics(
            self.level(), bp.getX(), speedY, bp.getZ());

        // The configured drift speed times the grid speed is divided by 20 to give a per-tick cap;
        // for example, 2.0 and 1.5 give 0.15.
        double cap = StreamsConfigForge.itemDriftSpeed() * sp / 20.0;
        Vec3 v = self.getDeltaMovement();
        double h = Math.hypot(v.x, v.z);
        if (h > cap) {
            // Scaling x and z by the same factor keeps the drift direction; for example, h = 0.3
            // with a cap of 0.15 halves both components.
            double s = cap / h;
            self.setDeltaMovement(v.x * s, v.y, v.z * s);
        }
    }
}
