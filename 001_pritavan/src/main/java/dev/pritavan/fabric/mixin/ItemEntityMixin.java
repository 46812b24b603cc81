package dev.pritavan.fabric.mixin;

import dev.pritavan.config.StreamsSettings;
import dev.pritavan.fabric.fluid.StreamLiquidBlock;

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

/**
 * Caps the horizontal speed of items drifting in stream water, and pauses that cap for a while
 * after the item has been reeled in.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin implements dev.pritavan.flow.ReelingCatch {

    /** Ticks left during which the item is treated as being reeled in. */
    @Unique
    private int pritavan$reelTicks;

    @Override
    public void pritavan$beginReel() {
        // 40 ticks is two seconds at 20 ticks per second.
        pritavan$reelTicks = 40;
    }

    @Override
    public boolean pritavan$reeling() {
        return pritavan$reelTicks > 0;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void pritavan$streamItemDrag(CallbackInfo ci) {
        ItemEntity self = (ItemEntity) (Object) this;
        // While reeling, the cap is skipped entirely and the counter drops by one per tick.
        // Reeling ends 40 ticks after beginReel.
        if (pritavan$reelTicks > 0) {
            pritavan$reelTicks--;
            return;
        }
        if (!self.isInWater()) return;
        BlockPos bp = self.blockPosition();
        BlockState here = self.level().getBlockState(bp);
        int speedY = bp.getY();
        // Stream fluid blocks always count as carried. Plain water counts only when
        // vanillaWaterFlow is on and the grid has an angle at this cell.
        boolean carried = here.getBlock() instanceof StreamLiquidBlock
                || StreamsSettings.vanillaWaterFlow()
                && dev.pritavan.flow.StreamFlowGrid.angleForPhysics(
                self.level(), bp.getX(), bp.getY(), bp.getZ())
                != -1;
        if (!carried) {
            // Only flowing water lying on a water source counts; the speed is then read from the source below
            FluidState film = here.getFluidState();
            BlockPos under = bp.below();
            FluidState pool = self.level().getFluidState(under);
            if (!film.is(FluidTags.WATER) || film.isSource()
                    || !pool.is(FluidTags.WATER) || !pool.isSource()) return;
            speedY = under.getY();
        }
        double sp = dev.pritavan.flow.StreamFlowGrid.speedForPhysics(
                self.level(), bp.getX(), speedY, bp.getZ());
        // The setting is divided by 20 to get a per-tick cap, since delta movement is per tick.
        // For example, 4 with a speed of 1.5 gives 0.3 per tick.
        double cap = StreamsSettings.itemDriftSpeed() * sp / 20.0;
        Vec3 v = self.getDeltaMovement();
        double h = Math.hypot(v.x, v.z);
        // Only horizontal speed above the cap is scaled down. Direction and vertical motion are
        // kept.
        if (h > cap) {
            double s = cap / h;
            self.setDeltaMovement(v.x * s, v.y, v.z * s);
        }
    }
}
