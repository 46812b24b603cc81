package dev.pritavan.fabric.mixin;

import net.minecraft.class_2940;
import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8113.class_8115.class)
public interface BlockDisplayDataAccess {
    /**
     * Mixin replaces this body, so the throw runs only if the accessor is not applied.
     */
    @Accessor("DATA_BLOCK_STATE_ID")
    static class_2940<?> pritavan$blockState() {
        throw new AssertionError();
    }
}
