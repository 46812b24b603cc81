/*
 * Edits the block state to id map at the head of the shaderpack loader's setBlockStateIds, before
 * the method uses it. Every state of the stream block is mapped to the id held for water's default
 * state.
 */
package dev.pritavan.forge.mixin;

import dev.pritavan.forge.fluid.StreamFluids;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Maps every stream block state to the water block's id in the block state id map handed to
 * Iris's {@code setBlockStateIds}, so shaderpacks treat streams as water. Nothing is changed when
 * the map has no id for water.
 */
@Mixin(targets = "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings", remap = false)
public class WorldRenderingSettingsMixin {

    /**
     * remap = false because the target class is outside the game's mapped names. require = 0 keeps
     * a missing target from failing the load.
     */
    @Inject(method = "setBlockStateIds", at = @At("HEAD"), remap = false, require = 0)
    private void pritavan$mapStreamToWater(Object2IntMap<BlockState> ids, CallbackInfo ci) {
        if (ids == null) {
            return;
        }
        int waterId = ids.getInt(Blocks.WATER.defaultBlockState());
        // getInt returns the map's default return value for an absent key, so a match here is
        // treated as water having no id.
        if (waterId == ids.defaultReturnValue()) {
            return;
        }
        // Iterates every state of the stream block and overwrites any id those states already had.
        for (BlockState state : StreamFluids.STREAM_BLOCK.get().getStateDefinition().getPossibleStates()) {
            ids.put(state, waterId);
        }
    }
}
