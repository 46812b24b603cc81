/*
 * Caps how deeply the resize callback reached from idFor in the linear and hash-map palettes can
 * nest on one thread. Each wrapped call raises a per-thread depth counter before delegating and
 * restores it afterward. A call that arrives with the counter at the cap skips the resize
 * entirely. A static flag shared by all threads limits the warning to a single log line.
 */
package dev.pritavan.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.chunk.HashMapPalette;
import net.minecraft.world.level.chunk.LinearPalette;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Bounds the palette resize so a non-converging resize fails safe instead of looping forever.
 *
 * <p>The wrapper counts nested {@code onResize} calls from {@code idFor} per thread. Once the
 * depth reaches {@link #PRITAVAN$MAX_DEPTH}, the call returns 0 instead of resizing again,
 * and a warning is logged the first time this happens.</p>
 */
@Mixin({LinearPalette.class, HashMapPalette.class})
public abstract class PaletteResizeLoopMixin {

    // One counter per thread, starting at 0, so nested resizes on different threads never add to
    // each other's depth.
    @Unique
    private static final ThreadLocal<Integer> PRITAVAN$RESIZE_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    @Unique
    private static final int PRITAVAN$MAX_DEPTH = 8;

    // Shared across all threads and never reset; compareAndSet lets exactly one caller win and
    // log.
    @Unique
    private static final AtomicBoolean PRITAVAN$WARNED = new AtomicBoolean();

    @WrapOperation(
            method = "idFor",
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/PaletteResize;onResize(ILjava/lang/Object;)I"))
    private int pritavan$breakResizeLoop(
            @Coerce Object resizeHandler,
            int bits,
            Object value,
            Operation<Integer> original) {
        // Depth 0 means no resize is in progress on this thread. With a cap of 8, the ninth nested
        // call reads 8 and is refused.
        final int depth = PRITAVAN$RESIZE_DEPTH.get();
        if (depth >= PRITAVAN$MAX_DEPTH) {
            if (PRITAVAN$WARNED.compareAndSet(false, true)) {
                Constants.LOG.warn("Recovered a chunk palette from a resize loop instead of crashing. "
                        + "This happens when another mod lets two threads write one chunk section at once "
                        + "(typically parallel-worldgen mods under heavy pregeneration); the section was already "
                        + "corrupted before the recovery. Reported once per session.");
            }
            return 0;
        }
        // Restoring the saved value in finally also covers a thrown exception. Without it, one
        // failure would leave this thread's depth raised, and later unrelated resizes would hit
        // the cap early.
        PRITAVAN$RESIZE_DEPTH.set(depth + 1);
        try {
            return original.call(resizeHandler, bits, value);
        } finally {
            PRITAVAN$RESIZE_DEPTH.set(depth);
        }
    }
}
