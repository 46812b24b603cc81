package dev.pritavan.neoforge.mixin;

import dev.pritavan.flow.ReelingCatch;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import dev.pritavan.neoforge.fluid.StreamLiquidBlock;
import dev.pritavan.neoforge.StreamsConfigNeo;

/**
 * Two concerns on item entities:
 *
 * <p>Reel — {@link #pritavan$beginReel} arms a 40-tick (2-second) window in which the
 * stream drag below is not applied.
 *
 * <p>Drag — while an item is in a stream block or a tracked flow cell (or in flowing water resting
 * on a water source), its horizontal speed is capped by the configured speed scaled by the local
 * flow strength.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin implements ReelingCatch {
    /**
     * Ticks left in the reel window; the drag hook counts it down once per tick, and any value
     * above zero means reeling.
     */
    @Unique
    private int pritavan$reelTicks;

    /**
     * 40 ticks is 2 seconds at 20 ticks per second; calling again restarts the window at 40 rather
     * than adding to it.
     */
    @Override
    public void pritavan$beginReel() { this.pritavan$reelTicks = 40; }

    @Override
    public boolean pritavan$reeling() { return this.pritavan$reelTicks > 0; }

    @Inject(method = "tick", at = @At("TAIL"))
    private void pritavan$streamItemDrag(final CallbackInfo info) {
        final ItemEntity self = (ItemEntity) (Object) this;
        // While reeling, each tick only spends one tick of the window and applies no drag at all.
        if (this.pritavan$reelTicks > 0) {
            this.pritavan$reelTicks--;
            return;
        }
        if (!self.isInWater()) return;
        final BlockPos pos = self.blockPosition();
        final BlockState blockState = self.level().getBlockState(pos);
        int surfaceY = pos.getY();
        // surfaceY stays at the item's own Y unless the fallback below moves it down one block.
        final boolean withinSurface = (Object) blockState.getBlock() instanceof StreamLiquidBlock
            || (StreamsConfigNeo.vanillaWaterFlow()
               && StreamFlowGrid.angleForPhysics(self.level(), pos.getX(), pos.getY(), pos.getZ()) != -1);
        if (!withinSurface) {
            final var selfState = blockState.getFluidState();
            final BlockPos below = pos.below();
            final var belowState = self.level().getFluidState(below);
            // Flowing water over a source: the flow strength is sampled at the source one block
            // down.
            if (selfState.is(FluidTags.WATER) && !selfState.isSource()
                && belowState.is(FluidTags.WATER) && belowState.isSource()) {
                surfaceY = below.getY();
            } else {
                return;
            }
        }
        final double strength = StreamFlowGrid.speedForPhysics(self.level(),
            pos.getX(), surfaceY, pos.getZ());
        // Configured blocks-per-second scaled by the local flow strength, converted to a
        // per-tick horizontal speed cap.
        final double displayedMax = StreamsConfigNeo.itemDriftSpeed() * strength / 20.0;
        // Example: a configured 4 blocks per second at strength 0.5 gives 4 * 0.5 / 20 = 0.1
        // blocks per tick.
        final Vec3 drift = self.getDeltaMovement();
        final double horizontal = Math.hypot(drift.x, drift.z);
        if (horizontal > displayedMax) {
            // When displayedMax is zero or more, horizontal is above zero here, so this divides
            // safely; scaling x and z alike keeps the direction, and y is never touched.
            final double scale = displayedMax / horizontal;
            self.setDeltaMovement(drift.x * scale, drift.y, drift.z * scale);
        }
    }
}
