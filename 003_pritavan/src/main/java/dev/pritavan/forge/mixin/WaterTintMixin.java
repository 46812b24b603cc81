/*
 * Replaces three static color resolvers of BiomeColors with StreamTint wrappers right after the
 * class finishes its static initialization. Each new wrapper receives the resolver it replaces.
 */
package dev.pritavan.forge.mixin;

import dev.pritavan.client.StreamTint;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.world.level.ColorResolver;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the water, grass and foliage color resolvers of {@code BiomeColors} with {@link StreamTint}.
 * Injected at {@code <clinit>} TAIL so the built resolvers are wrapped; {@code @Mutable} lets the
 * final fields be overwritten.
 */
@Mixin(BiomeColors.class)
public abstract class WaterTintMixin {

    /**
     * Each shadowed resolver is paired with its StreamTint kind in the wrap calls below.
     */
    @Shadow @Final @Mutable public static ColorResolver WATER_COLOR_RESOLVER;
    @Shadow @Final @Mutable public static ColorResolver GRASS_COLOR_RESOLVER;
    @Shadow @Final @Mutable public static ColorResolver FOLIAGE_COLOR_RESOLVER;

    /**
     * Static initialization runs once per class load, so each resolver is wrapped once. require =
     * 0 lets loading continue if this target is not found.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"), require = 0)
    private static void pritavan$wrapResolvers(CallbackInfo ci) {
        // The previous resolver is passed in and the field is reassigned, which @Mutable permits
        // on a final field.
        WATER_COLOR_RESOLVER = StreamTint.wrap(WATER_COLOR_RESOLVER, StreamTint.Kind.WATER);
        GRASS_COLOR_RESOLVER = StreamTint.wrap(GRASS_COLOR_RESOLVER, StreamTint.Kind.GRASS);
        FOLIAGE_COLOR_RESOLVER = StreamTint.wrap(FOLIAGE_COLOR_RESOLVER, StreamTint.Kind.FOLIAGE);
    }
}
