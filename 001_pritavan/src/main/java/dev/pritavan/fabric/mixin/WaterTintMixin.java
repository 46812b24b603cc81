/*
 * Replaces the three static BiomeColors resolver fields at the end of the class initializer, so
 * every later read of those fields gets the StreamTint wrapper with the vanilla resolver inside
 * it.
 */
package dev.pritavan.fabric.mixin;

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
 * Wraps the {@link BiomeColors} water, grass and foliage color resolvers in per-kind {@link StreamTint} wrappers
 * once the class has initialized.
 */
@Mixin(BiomeColors.class)
public abstract class WaterTintMixin {

    /**
     * Mutable strips the final modifier so the initializer hook can reassign these static fields.
     */
    @Shadow @Final @Mutable public static ColorResolver WATER_COLOR_RESOLVER;
    @Shadow @Final @Mutable public static ColorResolver GRASS_COLOR_RESOLVER;
    @Shadow @Final @Mutable public static ColorResolver FOLIAGE_COLOR_RESOLVER;

    @Inject(method = "<clinit>", at = @At("TAIL"), require = 0)
    private static void pritavan$wrapResolvers(CallbackInfo ci) {
        // Each wrapper receives the resolver vanilla's initializer assigned, because this hook
        // runs at TAIL, after those assignments.
        WATER_COLOR_RESOLVER = StreamTint.wrap(WATER_COLOR_RESOLVER, StreamTint.Kind.WATER);
        GRASS_COLOR_RESOLVER = StreamTint.wrap(GRASS_COLOR_RESOLVER, StreamTint.Kind.GRASS);
        FOLIAGE_COLOR_RESOLVER = StreamTint.wrap(FOLIAGE_COLOR_RESOLVER, StreamTint.Kind.FOLIAGE);
    }
}
