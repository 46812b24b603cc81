/*
 * Hooks findGround in the Dynamic Trees OverworldGroundFinder, under either of its two class
 * names. Whenever DynamicTreesCompat.refuse holds for the origin, it returns an empty list.
 */
package dev.pritavan.forge.mixin;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.compat.DynamicTreesCompat;

/** Optional Dynamic Trees hook: reports no ground at positions inside stream lakes. */
@Mixin(targets = {"com.dtteam.dynamictrees.worldgen.OverworldGroundFinder", "com.ferreusveritas.dynamictrees.worldgen.OverworldGroundFinder"},
        remap = false)
public abstract class DynamicTreesGroundMixin {
    // remap = false because the target lies outside Minecraft's mapped names. With require and
    // expect at 0, the mixin loads whether either class, or neither, is present.
    @Inject(method = "findGround", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void pritavan$noGroundInsideOurLakes(LevelAccessor level, BlockPos origin, Heightmap.Types type,
                                                 CallbackInfoReturnable<List<BlockPos>> cir) {
        // A RuntimeException from refuse falls through to the unmodified findGround result instead
        // of breaking tree generation.
        try {
            if (DynamicTreesCompat.refuse(level, origin)) cir.setReturnValue(Collections.emptyList());
        } catch (RuntimeException ignored) {
        }
    }
}
