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
        // Items out of water are never capped.
        if (!self.m_20069_()) return;

        BlockPos bp = self.m_20183_();
        BlockState here = self.m_9236_().m_8055_(bp);
        // May move down one block below, so the speed comes from the still water under a thin
        // film.
        int speedY = bp.m_123342_();
        boolean carried = here.m_60734_() instanceof StreamLiquidBlock
                || (StreamsConfigForge.vanillaWaterFlow()
                && StreamFlowGrid.angleForPhysics(
                    self.m_9236_(), bp.m_123341_(), bp.m_123342_(), bp.m_123343_()) != -1);

        // Otherwise only a thin layer of flowing water over still water counts; its speed is
        // read from the still water below.
        if (!carried) {
            FluidState film = here.m_60819_();
            BlockPos under = bp.m_7495_();
            FluidState pool = self.m_9236_().m_6425_(under);
            if (film.m_205070_(FluidTags.f_13131_) && !film.m_76170_()
                    && pool.m_205070_(FluidTags.f_13131_) && pool.m_76170_()) {
                // Flowing water over still water: speed is read one block lower. Any other case
                // leaves the item unchanged.
                speedY = under.m_123342_();
            } else return;
        }

        double sp = StreamFlowGrid.speedForPhysics(
            self.m_9236_(), bp.m_123341_(), speedY, bp.m_123343_());

        // Dividing by 20 gives a per-tick cap; e.g. a drift speed of 2.0 at grid speed 1.5 gives
        // 0.15.
        double cap = StreamsConfigForge.itemDriftSpeed() * sp / 20.0;
        Vec3 v = self.m_20184_();
        double h = Math.hypot(v.f_82479_, v.f_82481_);
        if (h > cap) {
            // x and z are scaled together, so the heading is kept and vertical speed is untouched.
            double s = cap / h;
            self.m_20334_(v.f_82479_ * s, v.f_82480_, v.f_82481_ * s);
        }
    }
}
