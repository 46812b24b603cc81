package dev.pritavan.neoforge.mixin;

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

import dev.pritavan.neoforge.fluid.StreamFlowingFluid;

/**
 * When a block is placed into stream water, fill the placed block with water if it can hold a
 * liquid and is still dry.
 */
@Mixin(BlockItem.class)
public abstract class BlockItemWaterlogMixin {

	/**
	 * Wraps the {@code placeBlock} call inside {@code place} so the waterlog happens after the
	 * block's placement state is committed. {@code require = 0} keeps the mod loading if the
	 * target is not found; the block then simply isn't waterlogged.
	 */
	@WrapOperation(
			method = "place",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/item/BlockItem;placeBlock(Lnet/minecraft/world/item/context/BlockPlaceContext;Lnet/minecraft/world/level/block/state/BlockState;)Z"
			),
			require = 0,
			expect = 0
	)
	private boolean pritavan$waterlogWhenPlacedInStream(BlockItem item, BlockPlaceContext context,
			BlockState state, Operation<Boolean> original) {
		// The fluid is read before placement, because placing replaces the block and its fluid
		// state at pos.
		Level level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		boolean inStream = level.getFluidState(pos).getType()
				instanceof StreamFlowingFluid.Source;

		// The original placement always runs; this wrapper only adds to it.
		boolean placed = original.call(item, context, state);

		// Nothing happens if placement failed or the spot held no stream fluid.
		if (placed && inStream) {
			BlockState placedState = level.getBlockState(pos);
			// Only liquid-holding blocks that are still dry are filled, so a block already holding
			// liquid is left as is.
			if (placedState.getBlock() instanceof LiquidBlockContainer container
					&& placedState.getFluidState().isEmpty()) {
				// Fills with plain vanilla water, not the stream fluid.
				container.placeLiquid(level, pos, placedState, Fluids.WATER.defaultFluidState());
			}
		}
		return placed;
	}
}
