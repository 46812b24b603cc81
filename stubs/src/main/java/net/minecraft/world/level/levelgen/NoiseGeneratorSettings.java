// Stand-in for Minecraft: NoiseGeneratorSettings, a generator's noise settings, default blocks, router, sea level
// and aquifer configuration.
package net.minecraft.world.level.levelgen;

import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     NoiseRouter noiseRouter, int seaLevel, Optional<Aquifer.Config> aquifers) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD =
            ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace("overworld"));

    public boolean isAquifersEnabled() { return aquifers.isPresent(); }
}
