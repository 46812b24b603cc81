/*
 * Wraps the onResize call inside idFor for both palette classes and counts how deeply those calls
 * nest on each thread. Up to the limit, the call runs as usual; past it, the value gets id 0 and a
 * single warning is logged for the session.
 */
package dev.pritavan.forge.mixin;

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
 * Breaks a runaway {@code PaletteResize.onResize} recursion in
 * {@code idFor} instead of letting it crash.
 */
@Mixin({LinearPalette.class, HashMapPalette.class})
public abstract class PaletteResizeLoopMixin {

    /**
     * Nesting depth of resize calls on the current thread.
     */
    @Unique
    private static final ThreadLocal<Integer> PRITAVAN$RESIZE_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    // Nesting levels 0 to 7 run the resize, so the ninth nested call is the first one stopped.
    @Unique
    private static final int PRITAVAN$MAX_DEPTH = 8;

    // Shared by all threads, so the warning is printed only once however many threads hit the
    // limit.
    @Unique
    private static final AtomicBoolean PRITAVAN$WARNED = new AtomicBoolean();

    /**
     * Past the depth limit the value gets id 0 instead of resizing
     * again.
     */
    @WrapOperation(
            method = "idFor",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/PaletteResize;onResize(ILjava/lang/Object;)I"))
    private int pritavan$breakResizeLoop(
            @Coerce Object self, int bits, Object added,
            Operation<Integer> original) {
        // Read per thread, so palettes resized on other threads do not add to this count.
        int depth = PRITAVAN$RESIZE_DEPTH.get();
        if (depth >= PRITAVAN$MAX_DEPTH) {
            // warn once per session
            if (PRITAVAN$WARNED.compareAndSet(false, true)) {
                ProprietaryNiceJohn_001.niceJohn1.warn("Recovered a chunk palette from a resize loop instead of crashing. This happens when another mod lets two threads write one chunk section at once (typically parallel-worldgen mods under heavy pregeneration); the section was already corrupted before the recovery. Reported once per session.");
            }
            // Nothing is written to the depth here, so the count stays as it was.
            return 0;
        }
        // The call itself runs one level deeper; a nested idFor sees depth + 1.
        PRITAVAN$RESIZE_DEPTH.set(depth + 1);
        try {
            return original.call(self, bits, added);
        } finally {
            // Restored in finally so that a thrown exception does not leave the count raised for
            // later calls on this thread.
            PRITAVAN$RESIZE_DEPTH.set(depth);
        }
    }
}
