package dev.pritavan.fabric.mixin;

import net.minecraft.class_2940;
import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * These are static accessors for display tracked-data keys, looked up by field name. The mixin
 * replaces the bodies, so the throws run only if it is not applied.
 */
@Mixin(class_8113.class)
public interface DisplayDataAccess {
    @Accessor("DATA_TRANSLATION_ID") static class_2940<?> pritavan$translation() { throw new AssertionError(); }
    @Accessor("DATA_SCALE_ID") static class_2940<?> pritavan$scale() { throw new AssertionError(); }
    @Accessor("DATA_LEFT_ROTATION_ID") static class_2940<?> pritavan$leftRotation() { throw new AssertionError(); }
    @Accessor("DATA_BRIGHTNESS_OVERRIDE_ID") static class_2940<?> pritavan$brightness() { throw new AssertionError(); }
    @Accessor("DATA_GLOW_COLOR_OVERRIDE_ID") static class_2940<?> pritavan$glowColor() { throw new AssertionError(); }
    @Accessor("DATA_VIEW_RANGE_ID") static class_2940<?> pritavan$viewRange() { throw new AssertionError(); }
    @Accessor("DATA_TRANSFORMATION_INTERPOLATION_DURATION_ID") static class_2940<?> pritavan$interpolationDuration() { throw new AssertionError(); }
    @Accessor("DATA_TRANSFORMATION_INTERPOLATION_START_DELTA_TICKS_ID") static class_2940<?> pritavan$interpolationStart() { throw new AssertionError(); }
}
