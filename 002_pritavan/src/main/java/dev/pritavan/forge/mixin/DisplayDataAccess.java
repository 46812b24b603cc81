/*
 * Mixin accessor interface exposing eight private static EntityDataAccessor keys of Display as
 * static methods. They cover translation, scale, left rotation, the brightness and glow-colour
 * overrides, view range, and the interpolation duration and start. Mixin replaces each throwing
 * body with a read of the named field. The AssertionError is therefore reached only when the
 * interface is used without being mixed in. The keys are wildcard-typed, so the caller must supply
 * their value type.
 */
package dev.pritavan.forge.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes Display entity data accessors. */
@Mixin(Display.class)
public interface DisplayDataAccess {
    @Accessor("DATA_TRANSLATION_ID") static EntityDataAccessor<?> pritavan$translation() { throw new AssertionError(); }
    @Accessor("DATA_SCALE_ID") static EntityDataAccessor<?> pritavan$scale() { throw new AssertionError(); }
    @Accessor("DATA_LEFT_ROTATION_ID") static EntityDataAccessor<?> pritavan$leftRotation() { throw new AssertionError(); }
    @Accessor("DATA_BRIGHTNESS_OVERRIDE_ID") static EntityDataAccessor<?> pritavan$brightness() { throw new AssertionError(); }
    @Accessor("DATA_GLOW_COLOR_OVERRIDE_ID") static EntityDataAccessor<?> pritavan$glowColor() { throw new AssertionError(); }
    @Accessor("DATA_VIEW_RANGE_ID") static EntityDataAccessor<?> pritavan$viewRange() { throw new AssertionError(); }
    @Accessor("DATA_TRANSFORMATION_INTERPOLATION_DURATION_ID") static EntityDataAccessor<?> pritavan$interpolationDuration() { throw new AssertionError(); }
    @Accessor("DATA_TRANSFORMATION_INTERPOLATION_START_DELTA_TICKS_ID") static EntityDataAccessor<?> pritavan$interpolationStart() { throw new AssertionError(); }
}
