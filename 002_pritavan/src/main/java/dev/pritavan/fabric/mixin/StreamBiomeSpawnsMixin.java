/*
 * Replaces Biome.getAttributes for one biome with a stored attribute map, once both that biome and
 * the map are set.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.worldgen.NoDecompilePermissionEver_004;

import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns the stream attribute map from the getter of the one biome instance
 * it belongs to, matched by identity.
 */
@Mixin(Biome.class)
public abstract class StreamBiomeSpawnsMixin {

    @Inject(method = "getAttributes", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void pritavan$riverSpawnAttributes(CallbackInfoReturnable<EnvironmentAttributeMap> cir) {
        Object sw = NoDecompilePermissionEver_004.sourceGivenToAuthorizedOnly1;
        // Until the map is set, every biome keeps its own attributes; the biome test uses identity
        // (!=), not equals.
        if (sw == null || (Object) this != NoDecompilePermissionEver_004.proprietary1) return;
        // Setting the return value cancels the original getter, so the biome's own map is never
        // read.
        cir.setReturnValue((EnvironmentAttributeMap) sw);
    }
}
