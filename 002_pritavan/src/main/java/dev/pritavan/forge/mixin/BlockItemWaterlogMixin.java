/*
 * Wraps the placeBlock call inside BlockItem.place so that a block placed into a stream source
 * fluid comes out filled with vanilla water.
 */
package dev.pritavan.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import dev.pritavan.forge.fluid.StreamFlowingFluid;

@Mixin(BlockItem.class)
public abstract class BlockItemWaterlogMixin {
    /**
     * With require and expect at 0, a missing target call does not fail mixin loading, and
     * placement stays vanilla.
     */
    @WrapOperation(
            method = "place",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/BlockItem;placeBlock(Lnet/minecraft/world/item/context/BlockPlaceContext;Lnet/minecraft/world/level/block/state/BlockState;)Z"),
            require = 0, expect = 0)
    private boolean pritavan$waterlogWhenPlacedInStream(BlockItem item, BlockPlaceContext context,
                                                                BlockState state, Operation<Boolean> original) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // The fluid is read before the original call because placing the block replaces the fluid
        // state at pos. Read afterwards, it would describe the new block.
        boolean streamFluid = level.getFluidState(pos).getType() instanceof StreamFlowingFluid.Source;
        boolean success = original.call(item, context, state);
        if (success && streamFluid) {
            BlockState placed = level.getBlockState(pos);
            // Only LiquidBlockContainer blocks that came out with no fluid get water. A block
            // already holding a fluid is left unchanged.
            if (placed.getBlock() instanceof LiquidBlockContainer container && placed.getFluidState().isEmpty()) {
                container.placeLiquid(level, pos, placed, Fluids.WATER.defaultFluidState());
            }
        }
        // The original result is returned as is, so filling with water never changes whether the
        // item use counts as a success.
        return success;
    }
}
