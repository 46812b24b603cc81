/*
 * Exposes the private static shared-flags data key of Entity through a Mixin-generated static
 * accessor with a wildcard return type.
 */
package dev.pritavan.fabric.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.syncher.EntityDataAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface EntityFlagsAccess {
    @Accessor("DATA_SHARED_FLAGS_ID") static EntityDataAccessor<?> pritavan$sharedFlags() { throw new AssertionError(); }
}
