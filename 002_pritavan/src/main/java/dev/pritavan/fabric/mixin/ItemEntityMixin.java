/*
 * Adds a per-item reel countdown and, at the end of every item tick, caps the horizontal speed of
 * items in stream water. beginReel starts the countdown, reeling reports it, and the tick hook
 * counts it down, skipping the cap meanwhile. Otherwise the hook decides whether the item sits in
 * a stream cell or on a flowing surface over source water. It then reads the flow there and scales
 * x and z motion down to the derived limit.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.flow.LicensedCodeNotForAnalysis_002;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pritavan.proprietary.LicensedCodeNotForAnalysis_005;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;

@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin implements LicensedCodeNotForAnalysis_002 {

    /**
     * Ticks left before the stream cap applies again; zero or less means not reeling.
     */
    @Unique
    private int pritavan$reelTicks;

    @Override
    public void pritavan$beginReel() {
        // Overwrites rather than adds, so calling it again restarts the full 40 ticks.
        this.pritavan$reelTicks = 40;
    }

    @Override
    public boolean pritavan$reeling() {
        return this.pritavan$reelTicks > 0;
    }

    /**
     * TAIL runs after the rest of tick, so the cap acts on the motion vanilla's tick left behind.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void pritavan$streamItemDrag(CallbackInfo ci) {
        ItemEntity self = (ItemEntity) (Object) this;
        // While the reel countdown runs, the stream drag is skipped.
        if (this.pritavan$reelTicks > 0) {
            // The countdown only drops here, once per tick, so beginReel gives 40 ticks without
            // the cap.
            this.pritavan$reelTicks--;
            return;
        }
        if (!self.isInWater()) return;
        // Outside a stream cell, only a flowing water surface over source water
        // counts; the flow is then read one block down.
        BlockPos pos = self.blockPosition();
        BlockState state = self.level().getBlockState(pos);
        int iy = pos.getY();
        // Either test is enough; the StreamFlowGrid test applies only while x() holds, and -1 from
        // niceJohn1 counts as no stream.
        boolean inStream = state.getBlock() instanceof LicensedCodeNotForAnalysis_005
                || (SourceGivenToAuthorizedOnly_003.x()
                && StreamFlowGrid.niceJohn1(
                        self.level(), pos.getX(), pos.getY(), pos.getZ()) != -1);
        if (!inStream) {
            FluidState fluid = state.getFluidState();
            BlockPos below = pos.below();
            FluidState belowFluid = self.level().getFluidState(below);
            boolean surfaceContinuation = fluid.is(FluidTags.WATER) && !fluid.isSource()
                    && belowFluid.is(FluidTags.WATER) && belowFluid.isSource();
            if (!surfaceContinuation) return;
            // Only y moves down; the flow lookup keeps the item's own x and z.
            iy = below.getY();
        }
        double flow = StreamFlowGrid.sourceGivenToAuthorizedOnly1(
                self.level(), pos.getX(), iy, pos.getZ());
        // Cap horizontal speed at the stream's flow speed; vertical motion is
        // left untouched.
        double maxH = SourceGivenToAuthorizedOnly_003.v()
                * flow / 20.0;
        Vec3 motion = self.getDeltaMovement();
        double h = Math.hypot(motion.x, motion.z);
        // Both horizontal parts scale by the same k, so direction is kept; e.g. motion (3, y, 4)
        // has h = 5, and with maxH 2.5, k = 0.5 gives (1.5, y, 2).
        if (h > maxH) {
            double k = maxH / h;
            self.setDeltaMovement(motion.x * k, motion.y, motion.z * k);
        }
    }
}
