/*
 * Mixin accessor returning Entity's private shared-flags data key through a static method; Mixin
 * replaces the AssertionError body when applied.
 */
package dev.pritavan.forge.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the shared Entity flag EntityDataAccessor. */
@Mixin(Entity.class)
public interface EntityFlagsAccess {
    @Accessor("DATA_SHARED_FLAGS_ID")
    static EntityDataAccessor<?> pritavan$sharedFlags() {
        throw new AssertionError();
    }
}
