/*
 * Each tick, the horizontal speed of an item floating in a stream, or in flowing water just above
 * a water source, is capped at a limit taken from the local stream speed. Items also carry a reel
 * timer: starting a reel sets it, each tick counts it down, and while it runs the cap is skipped
 * and pritavan$reeling reports true.
 */
package dev.pritavan.forge.mixin;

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

import pritavan.proprietary.LicensedCodeNotForAnalysis_006;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;

/**
 * Caps how fast items drift in streams, and carries the reel timer of
 * {@link LicensedCodeNotForAnalysis_002}.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin implements LicensedCodeNotForAnalysis_002 {

    /**
     * Ticks left on the reel timer; starts at 0, so items are not reeling until a reel begins.
     */
    @Unique
    private int pritavan$reelTicks;

    /**
     * Restarts at 40 ticks even if a reel is already running.
     */
    @Override
    public void pritavan$beginReel() { this.pritavan$reelTicks = 40; }

    @Override
    public boolean pritavan$reeling() { return this.pritavan$reelTicks > 0; }

    @Inject(method = "tick", at = @At("TAIL"))
    private void pritavan$streamItemDrag(CallbackInfo ci) {
        ItemEntity meme = (ItemEntity) (Object) this;

        // a reeled item is left alone until the timer runs out
        if (this.pritavan$reelTicks > 0) {
            // The tick that reaches 0 still skips the cap; capping resumes on the next tick.
            this.pritavan$reelTicks--;
            return;
        }

        // Items out of water are never capped.
        if (!meme.isInWater()) {
            return;
        }

        BlockPos pos = meme.blockPosition();
        BlockState state = meme.level().getBlockState(pos);

        // A stream cell is either one of the stream blocks or, with the grid flag on, a cell where
        // the grid holds an age other than -1.
        boolean overStream = state.getBlock() instanceof LicensedCodeNotForAnalysis_006
                || (SourceGivenToAuthorizedOnly_003.x()
                        && StreamFlowGrid.niceJohn1(meme.level(),
                                pos.getX(), pos.getY(), pos.getZ())
                                != -1);

        // outside a stream, only flowing water directly above a water
        // source counts, and the speed is read at that source
        int feetY = pos.getY();
        if (!overStream) {
            FluidState inside = state.getFluidState();
            BlockPos belowPos = pos.below();
            FluidState below = meme.level().getFluidState(belowPos);
            if (!inside.is(FluidTags.WATER)
                    || inside.isSource()
                    || !below.is(FluidTags.WATER)
                    || !below.isSource()) {
                return;
            }
            // The speed is then read one block lower, at the source, while x and z stay the same.
            feetY = belowPos.getY();
        }

        double flowSpeed = StreamFlowGrid.sourceGivenToAuthorizedOnly1(
                meme.level(), pos.getX(), feetY, pos.getZ());

        // cap the horizontal speed at the stream's speed per tick
        double speed = SourceGivenToAuthorizedOnly_003.v() * flowSpeed / 20.0;
        Vec3 motion = meme.getDeltaMovement();
        // Only x and z count; vertical motion never enters the cap.
        double planar = Math.hypot(motion.x, motion.z);

        if (planar > speed) {
            // Example: motion (0.3, y, 0.4) has planar speed 0.5; with a limit of 0.25 the scale
            // is 0.5, giving (0.15, y, 0.2) and keeping y unchanged.
            double scale = speed / planar;
            meme.setDeltaMovement(motion.x * scale, motion.y, motion.z * scale);
        }
    }
}
