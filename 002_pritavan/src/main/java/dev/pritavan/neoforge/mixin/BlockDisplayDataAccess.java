/*
 * Mixin accessor that exposes the block-state data key of block display entities, so the key can
 * be used outside that class.
 */
package dev.pritavan.neoforge.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayDataAccess {
	@Accessor("DATA_BLOCK_STATE_ID")
	static EntityDataAccessor<?> pritavan$blockState() {
		throw new AssertionError();
	}
}
