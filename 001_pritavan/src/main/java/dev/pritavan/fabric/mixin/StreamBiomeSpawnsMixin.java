package dev.pritavan.fabric.mixin;

import dev.pritavan.worldgen.StreamBiomeBridge;

import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves the bridged attribute map for the stream biome.
 */
@Mixin(Biome.class)
public abstract class StreamBiomeSpawnsMixin {

    /**
     * See {@link StreamBiomeBridge#bridgedAttributes}. Answers that map for {@link StreamBiomeBridge#ours} once it is
     * set; otherwise the vanilla attributes are returned.
     */
    @Inject(method = "getAttributes", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void pritavan$riverSpawnAttributes(CallbackInfoReturnable<EnvironmentAttributeMap> cir) {
        // The field is read once into a local, so the null check and the cast see the same value.
        Object m = StreamBiomeBridge.bridgedAttributes;
        // The cast to Object lets the mixin instance be compared by identity with the stored
        // biome.
        if (m != null && (Object) this == StreamBiomeBridge.ours) {
            cir.setReturnValue((EnvironmentAttributeMap) m);
        }
    }
}
