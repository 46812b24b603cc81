/*
 * Before Iris stores its block-state-to-id map, copies water's id onto every state of the stream
 * block, so shaders treat the stream like water.
 */
package dev.pritavan.fabric.mixin;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pritavan.proprietary.SourceGivenToAuthorizedOnly_005;

/**
 * Gives every state of the stream block Iris's block id for water, when the
 * shader pack assigns water one.
 */
@Mixin(targets = "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings", remap = false)
public class WorldRenderingSettingsMixin {

    /**
     * HEAD means the map is changed before the original method body uses it.
     */
    @Inject(method = "setBlockStateIds", at = @At("HEAD"), remap = false, require = 0)
    private void pritavan$mapStreamToWater(Object2IntMap<BlockState> blockStateIds, CallbackInfo ci) {
        if (blockStateIds == null) return;
        int id = blockStateIds.getInt(Blocks.WATER.defaultBlockState());
        // getInt returns the default value for a missing key, so no water entry means no change; a
        // water id that equals the default also leaves the map alone.
        if (id == blockStateIds.defaultReturnValue()) return;
        for (BlockState state : SourceGivenToAuthorizedOnly_005.niceJohn1.getStateDefinition().getPossibleStates()) {
            // put overwrites any id the shader pack already gave a stream state.
            blockStateIds.put(state, id);
        }
    }
}
