/*
 * Exposes the private static block-state data key of block display entities through a static
 * accessor that Mixin generates.
 */
package dev.pritavan.fabric.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayDataAccess {
    @Accessor("DATA_BLOCK_STATE_ID")
    static EntityDataAccessor<?> pritavan$blockState() {
        // Mixin replaces this body when applied, so the throw is reached only if the mixin was not
        // applied.
        throw new AssertionError();
    }
}
