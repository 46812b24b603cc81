/*
 * Answers a Dynamic Trees ground search with an empty list whenever DynamicTreesCompat.refuse
 * rejects the surface position. It does this before the finder runs, in whichever of the two
 * ground-finder classes is present.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.compat.DynamicTreesCompat;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps Dynamic Trees from finding ground where {@link DynamicTreesCompat} refuses it. Dynamic Trees
 * is optional, so nothing is required to match.
 */
@Mixin(targets = {
        "com.dtteam.dynamictrees.worldgen.OverworldGroundFinder",
        "com.ferreusveritas.dynamictrees.worldgen.OverworldGroundFinder"
}, remap = false)
public abstract class DynamicTreesGroundMixin {

    // With require and expect at zero, a missing class or method skips the injection instead of
    // failing at load.
    @Inject(method = "findGround", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void pritavan$noGroundInsideOurLakes(LevelAccessor level, BlockPos surface,
                                                         Heightmap.Types type, CallbackInfoReturnable<List<BlockPos>> cir) {
        // If the check throws a RuntimeException, the return value is left unset, so findGround
        // runs normally.
        try {
            if (DynamicTreesCompat.refuse(level, surface))
                cir.setReturnValue(Collections.emptyList());
        } catch (RuntimeException ignored) {
        }
    }
}
