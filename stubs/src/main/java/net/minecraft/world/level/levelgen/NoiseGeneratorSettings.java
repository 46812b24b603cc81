// Stand-in for Minecraft: NoiseGeneratorSettings, a generator's noise settings, default blocks, router, sea level
// and aquifer configuration.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     NoiseRouter noiseRouter, int seaLevel, Optional<Aquifer.Config> aquifers) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD =
            ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace("overworld"));
    /** As data: sea level and vertical extent; decoded settings use the stand-in's height-function router. */
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel),
            Codec.INT.fieldOf("min_y").forGetter(s -> s.noiseSettings().minY()),
            Codec.INT.fieldOf("height").forGetter(s -> s.noiseSettings().height())).apply(i, (sea, minY, height) -> {
                // Only three fields are read here; Minecraft's codec reads the blocks, router and
                // aquifer flag from the data, with min_y and height nested under noise.
                NoiseRouter router = NoiseRouter.overworld();
                return new NoiseGeneratorSettings(new NoiseSettings(minY, height, 1, 2), Blocks.STONE.defaultBlockState(),
                        Blocks.WATER.defaultBlockState(), router, sea, Optional.of(new Aquifer.Config(router.preliminarySurfaceLevel())));
            }));

    public boolean isAquifersEnabled() { return aquifers.isPresent(); }
}
