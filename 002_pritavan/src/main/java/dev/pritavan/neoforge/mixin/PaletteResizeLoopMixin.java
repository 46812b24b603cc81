package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.chunk.HashMapPalette;
import net.minecraft.world.level.chunk.LinearPalette;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

import dev.pritavan.Constants;

/**
 * When two threads write the same chunk section at once, a palette resize can re-enter
 * {@code idFor} and keep growing until the server crashes.
 *
 * <p>The {@code onResize(...)} call inside {@code idFor} of {@code LinearPalette} and
 * {@code HashMapPalette} is wrapped with a per-thread nesting counter. Once the nesting reaches
 * the cap, the call answers slot 0 instead of resizing again, and a warning is logged once per
 * session.
 *
 * <p>This stops the loop from crashing the server; it does not repair the section that was
 * already corrupted.
 *
 * <p>The depth counter is a {@link ThreadLocal} so concurrent writers on different threads don't
 * falsely trip each other.
 */
@Mixin({LinearPalette.class, HashMapPalette.class})
public abstract class PaletteResizeLoopMixin {

    // Nesting depth of onResize on the current thread; every thread starts at 0.
    @Unique
    private static final ThreadLocal<Integer> PRITAVAN$RESIZE_DEPTH =
        ThreadLocal.withInitial(() -> 0);

    // Depths 0 to 7 still call through, so 8 nested resizes pass and the ninth answers slot 0.
    @Unique
    private static final int PRITAVAN$MAX_DEPTH = 8;

    // Static and shared by every thread and both palette types, so only the first thread to reach
    // the cap logs.
    @Unique
    private static final AtomicBoolean PRITAVAN$WARNED = new AtomicBoolean();

    @WrapOperation(
        method = "idFor",
        require = 0,
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/level/chunk/PaletteResize;onResize(ILjava/lang/Object;)I")
    )
    private int pritavan$breakResizeLoop(
        @Coerce final Object resize, final int newBits, final Object fallbackValue,
        final Operation<Integer> original) {
        final int depth = PRITAVAN$RESIZE_DEPTH.get();
        if (depth >= PRITAVAN$MAX_DEPTH) {
            // Too many nested resizes on this thread: answer with slot 0 instead of
            // resizing again.
            if (PRITAVAN$WARNED.compareAndSet(false, true)) {
                Constants.LOG.warn(
                    "Recovered a chunk palette from a resize loop instead of crashing. This happens "
                        + "when another mod lets two threads write one chunk section at once "
                        + "(typically parallel-worldgen mods under heavy pregeneration); the section "
                        + "was already corrupted before the recovery. Reported once per session.");
            }
            // The wrapped onResize answers 0, so idFor uses slot 0 without growing the palette
            // again.
            return 0;
        }
        // Raised before the call so that an idFor re-entered on this thread sees the deeper level.
        PRITAVAN$RESIZE_DEPTH.set(depth + 1);
        try {
            return original.call(resize, newBits, fallbackValue);
        } finally {
            // Restores the saved depth instead of decrementing, so the counter is correct even
            // when the call throws.
            PRITAVAN$RESIZE_DEPTH.set(depth);
        }
    }
}
