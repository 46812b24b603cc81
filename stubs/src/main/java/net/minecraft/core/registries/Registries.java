// Stand-in for Minecraft: Registries, the keys of the registries the code names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.material.Fluid;

public final class Registries {
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<Fluid>> FLUID = key("fluid");
    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = key("particle_type");
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = key("sound_event");
    public static final ResourceKey<Registry<Feature<?>>> FEATURE = key("worldgen/feature");
    public static final ResourceKey<Registry<Biome>> BIOME = key("worldgen/biome");
    public static final ResourceKey<Registry<ConfiguredFeature<?, ?>>> CONFIGURED_FEATURE = key("worldgen/configured_feature");
    public static final ResourceKey<Registry<PlacedFeature>> PLACED_FEATURE = key("worldgen/placed_feature");
    public static final ResourceKey<Registry<DensityFunction>> DENSITY_FUNCTION = key("worldgen/density_function");
    public static final ResourceKey<Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>>> DENSITY_FUNCTION_TYPE = key("worldgen/density_function_type");
    public static final ResourceKey<Registry<NormalNoise.NoiseParameters>> NOISE = key("worldgen/noise");
    public static final ResourceKey<Registry<NoiseGeneratorSettings>> NOISE_SETTINGS = key("worldgen/noise_settings");
    public static final ResourceKey<Registry<Structure>> STRUCTURE = key("worldgen/structure");
    /**
     * Typed as a registry of Object, where Minecraft uses its multi-noise parameter-list type.
     */
    public static final ResourceKey<Registry<Object>> MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST = key("worldgen/multi_noise_biome_source_parameter_list");
    public static final ResourceKey<Registry<LevelStem>> LEVEL_STEM = key("dimension");
    public static final ResourceKey<Registry<Level>> DIMENSION = key("dimension");

    private Registries() {}

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name));
    }

    /** The data-pack folder of a registry's elements, e.g. "worldgen/biome" or "othermod/things". */
    public static String elementsDirPath(ResourceKey<? extends Registry<?>> key) {
        Identifier id = key.identifier();
        return id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? id.getPath() : id.getNamespace() + "/" + id.getPath();
    }

    public static String tagsDirPath(ResourceKey<? extends Registry<?>> key) { return "tags/" + elementsDirPath(key); }
}
