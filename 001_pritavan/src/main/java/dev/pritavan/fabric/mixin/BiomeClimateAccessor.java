package dev.pritavan.fabric.mixin;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to {@link Biome}'s private climate settings.
 */
@Mixin(Biome.class)
public interface BiomeClimateAccessor {
    /**
     * The name must match Biome's private field. Mixin generates the getter body.
     */
    @Accessor("climateSettings")
    Biome.ClimateSettings pritavan$climate();
}
