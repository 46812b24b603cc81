package dev.pritavan.fabric.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1297.class)
public interface EntityFlagsAccess {
    /**
     * Static accessor for the entity shared-flags data key; the throw runs only if the accessor is
     * not applied.
     */
    @Accessor("DATA_SHARED_FLAGS_ID") static class_2940<?> pritavan$sharedFlags() { throw new AssertionError(); }
}
