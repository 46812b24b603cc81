/*
 * Wraps the onResize call inside both palette types' idFor with a per-thread depth counter. Each
 * wrapped call raises the counter, runs the real resize and lowers it afterwards. A call that
 * finds the counter at the limit skips the resize and returns id 0.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.chunk.HashMapPalette;
import net.minecraft.world.level.chunk.LinearPalette;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

import pritavan.proprietary.ProprietaryNiceJohn_001;

/**
 * Bounds nested palette resizes in {@code idFor}: once the per-thread resize
 * depth reaches {@code PRITAVAN$MAX_DEPTH}, the insert returns id 0
 * instead of resizing again, and a warning is logged once per session.
 */
@Mixin({LinearPalette.class, HashMapPalette.class})
public abstract class PaletteResizeLoopMixin {

    // Kept per thread, so nesting on one thread never counts against a resize running on another.
    @Unique
    private static final ThreadLocal<Integer> PRITAVAN$RESIZE_DEPTH = ThreadLocal.withInitial(() -> 0);

    @Unique
    private static final int PRITAVAN$MAX_DEPTH = 8;

    // Flips once from false to true; compareAndSet lets only the first thread to reach the limit
    // log, even when several do so at once.
    @Unique
    private static final AtomicBoolean PRITAVAN$WARNED = new AtomicBoolean();

    @WrapOperation(
            method = "idFor",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/PaletteResize;onResize(ILjava/lang/Object;)I"),
            require = 0)
    private int pritavan$breakResizeLoop(@Coerce Object resize, int bits, Object value,
                                                 Operation<Integer> original) {
        // Example: calls seen at depth 0 through 7 proceed, so eight nested resizes run and a
        // ninth, seeing depth 8, gets 0.
        int depth = PRITAVAN$RESIZE_DEPTH.get();
        if (depth >= PRITAVAN$MAX_DEPTH) {
            if (PRITAVAN$WARNED.compareAndSet(false, true)) {
                ProprietaryNiceJohn_001.niceJohn1.warn(
                        "Recovered a chunk palette from a resize loop instead of crashing. "
                                + "This happens when another mod lets two threads write one chunk section "
                                + "at once (typically parallel-worldgen mods under heavy pregeneration); "
                                + "the section was already corrupted before the recovery. Reported once per session.");
            }
            return 0; // the palette's first entry — lets the write finish
        }
        PRITAVAN$RESIZE_DEPTH.set(depth + 1);
        try {
            return original.call(resize, bits, value);
        } finally {
            // Runs even when the resize throws; otherwise the thread's counter would stay raised
            // and later inserts would reach the limit early.
            PRITAVAN$RESIZE_DEPTH.set(depth);
        }
    }
}
