package dev.pritavan.fabric.mixin;

import dev.pritavan.fabric.fluid.StreamFluids;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every state of the stream block the id Iris assigned to water, so shaders treat stream water as water.
 * Nothing is changed when water itself has no id in the map.
 */
@Mixin(targets = "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings", remap = false)
public class WorldRenderingSettingsMixin {

    /**
     * Running at HEAD puts the stream entries into the map before setBlockStateIds handles it.
     */
    @Inject(method = "setBlockStateIds", at = @At("HEAD"), remap = false, require = 0)
    private void pritavan$mapStreamToWater(Object2IntMap<BlockState> blockStateIds, CallbackInfo ci) {
        if (blockStateIds == null) return;
        int waterId = blockStateIds.getInt(Blocks.WATER.defaultBlockState());
        // getInt answers the map's default when water is missing, so that value means there is no
        // water id to copy.
        if (waterId == blockStateIds.defaultReturnValue()) return;
        // Every possible state gets the id, so stream blocks of any level or property map to
        // water.
        for (BlockState state : StreamFluids.STREAM_BLOCK.getStateDefinition().getPossibleStates()) {
            blockStateIds.put(state, waterId);
        }
    }
}
