package dev.pritavan.neoforge.mixin;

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

/**
 * DynamicTrees' {@code OverworldGroundFinder.findGround} returns candidate ground positions for
 * tree seeds. We short-circuit it with an empty list whenever the target column is inside one of
 * our streams, so no tree is seeded there.
 *
 * <p>Both package names of the ground finder are targeted. The injection is optional
 * ({@code require = 0}), so it does nothing when the target is absent.
 */
@Mixin(targets = {
        "com.dtteam.dynamictrees.worldgen.OverworldGroundFinder",
        "com.ferreusveritas.dynamictrees.worldgen.OverworldGroundFinder"
}, remap = false)
public abstract class DynamicTreesGroundMixin {

    // The targets use the other mod's own names, so no Minecraft name remapping applies. The
    // targets may be absent without error.
    @Inject(method = "findGround", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void pritavan$noGroundInsideOurLakes(LevelAccessor level,
                                                     BlockPos pos,
                                                     Heightmap.Types heightMap,
                                                     CallbackInfoReturnable<List<BlockPos>> cir) {
        // Defensive: a failure in our check must not break tree growth.
        try {
            // An empty list means no ground candidates, so no tree is seeded.
            if (DynamicTreesCompat.refuse(level, pos)) {
                // Cancels the original findGround, which then does not run.
                cir.setReturnValue(Collections.emptyList());
            }
        } catch (RuntimeException ignored) {
            // Leave the original method's result alone.
        }
    }
}
