/*
 * Wraps each PaletteResize.onResize call made from idFor in LinearPalette and HashMapPalette with
 * a per-thread nesting counter. The counter is raised before delegating and restored in a finally
 * block, so it only counts calls still open on the current thread.
 */
package dev.pritavan.fabric.mixin;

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
 * Turns a crash into plain wrong blocks.
 * <p>
 * Bounds the {@code onResize} recursion inside a palette's {@code idFor} per thread. Past the depth bound the call
 * answers id 0 instead of recursing further, and a warning is logged once per session.
 */
@Mixin({LinearPalette.class, HashMapPalette.class})
public abstract class PaletteResizeLoopMixin {

    // Starts at 0 on each thread, and holds 0 again once the outermost wrapped call returns.
    @Unique
    private static final ThreadLocal<Integer> PRITAVAN$RESIZE_DEPTH = ThreadLocal.withInitial(() -> 0);

    // Depths 0 to 7 delegate, so at most 8 nested calls reach onResize before the ninth answers 0.
    @Unique
    private static final int PRITAVAN$MAX_DEPTH = 8;

    @Unique
    private static final AtomicBoolean PRITAVAN$WARNED = new AtomicBoolean();

    @WrapOperation(
            method = "idFor",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/PaletteResize;onResize(ILjava/lang/Object;)I")
    )
    private int pritavan$breakResizeLoop(@Coerce Object resizeHandler, int bits, Object value, Operation<Integer> original) {
        int depth = PRITAVAN$RESIZE_DEPTH.get();
        if (depth >= PRITAVAN$MAX_DEPTH) {
            // compareAndSet lets exactly one thread, the first to reach the bound, log the
            // warning, even when several reach it at once.
            if (PRITAVAN$WARNED.compareAndSet(false, true)) {
                Constants.LOG.warn("Recovered a chunk palette from a resize loop instead of crashing. "
                        + "This happens when another mod lets two threads write one chunk section at once (typically "
                        + "parallel-worldgen mods under heavy pregeneration); the section was already corrupted before "
                        + "the recovery. Reported once per session.");
            }
            return 0;
        }
        PRITAVAN$RESIZE_DEPTH.set(depth + 1);
        try {
            return original.call(resizeHandler, bits, value);
        } finally {
            // Restores the value read at entry rather than decrementing, which also holds when the
            // delegated call throws.
            PRITAVAN$RESIZE_DEPTH.set(depth);
        }
    }
}
