package dev.pritavan.fabric.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the entity shared-flags synched data accessor off {@link Entity}.
 */
@Mixin(Entity.class)
public interface EntityFlagsAccess {

    /**
     * Mixin replaces this body with a read of the static field; the throw only runs if the
     * accessor was never applied.
     */
    @Accessor("DATA_SHARED_FLAGS_ID")
    static EntityDataAccessor<?> pritavan$sharedFlags() {
        throw new AssertionError();
    }
}
