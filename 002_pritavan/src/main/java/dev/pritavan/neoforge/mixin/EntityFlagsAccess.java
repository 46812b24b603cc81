/*
 * Mixin accessor that exposes Entity's shared-flags data key through a static getter whose body
 * Mixin replaces at load.
 */
package dev.pritavan.neoforge.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface EntityFlagsAccess {
	@Accessor("DATA_SHARED_FLAGS_ID")
	static EntityDataAccessor<?> pritavan$sharedFlags() {
		throw new AssertionError();
	}
}
