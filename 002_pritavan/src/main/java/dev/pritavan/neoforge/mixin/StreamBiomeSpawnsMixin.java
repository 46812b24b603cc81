package dev.pritavan.neoforge.mixin;

import dev.pritavan.worldgen.StreamBiomeBridge;

import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Once a replacement attribute map has been set, {@code Biome.getAttributes()} of the designated
 * biome answers with it; until then, and for every other biome, the vanilla map is returned.
 */
@Mixin(Biome.class)
public abstract class StreamBiomeSpawnsMixin {

    @Inject(method = "getAttributes", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void pritavan$riverSpawnAttributes(final CallbackInfoReturnable<EnvironmentAttributeMap> cir) {
        // Read once into a local, so the null check and the returned value are the same reference.
        final Object transplant = StreamBiomeBridge.bridgedAttributes;
        // Identity test against the designated biome; every other biome falls through to vanilla.
        if (transplant == null || (Object) this != StreamBiomeBridge.ours) return;
        // The field is typed Object, so it is cast here to the map type the method returns.
        cir.setReturnValue((EnvironmentAttributeMap) transplant);
    }
}
