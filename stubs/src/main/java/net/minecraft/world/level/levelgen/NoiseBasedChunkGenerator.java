// Stand-in for Minecraft: NoiseBasedChunkGenerator, the overworld generator, driven by its noise settings (the
// stand-in's terrain is ChunkGenerator's height-function terrain, which the settings' router describes).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource, settings.value().seaLevel(), settings.value().noiseSettings().minY(), settings.value().noiseSettings().height());
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    public boolean stable(net.minecraft.resources.ResourceKey<NoiseGeneratorSettings> key) { return settings.is(key); }
}
