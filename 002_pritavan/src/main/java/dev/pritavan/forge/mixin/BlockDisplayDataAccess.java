/*
 * Mixin accessor exposing the private DATA_BLOCK_STATE_ID data key of Display.BlockDisplay as a
 * static method; Mixin replaces the throwing body when applied.
 */
package dev.pritavan.forge.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the Block Display block-state data accessor. */
@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayDataAccess {
    @Accessor("DATA_BLOCK_STATE_ID") static EntityDataAccessor<?> pritavan$blockState() { throw new AssertionError(); }
}
