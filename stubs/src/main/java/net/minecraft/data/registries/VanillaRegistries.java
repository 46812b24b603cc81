// Stand-in for Minecraft: VanillaRegistries, the data-pack registries of a new world: the stand-in's biomes
// (climate, tags, a tree feature), noise settings and the overworld stem, next to the built-in registries.
package net.minecraft.data.registries;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouter;
import java.util.Optional;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class VanillaRegistries {
    public static final int SEA_LEVEL = 63;
    public static final int HEIGHT = 384;

    private VanillaRegistries() {}

    /**
     * Stand-in hook: data-pack registries that loaders add (Fabric's DynamicRegistries); every new world
     * gets an empty one of each, for the loader to fill from data files.
     */
    public static final List<ResourceKey<? extends Registry<?>>> ADDED_REGISTRIES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Built-in registries plus fresh data-pack registries for one world. */
    public static RegistryAccess.Frozen createLookup() {
        // Assembles a RegistryAccess.Frozen by hand with nine biomes, two configured and three
        // placed features, and one noise setting. Minecraft's createLookup instead returns a
        // HolderLookup.Provider built from its full vanilla bootstrap of the data-pack registries.
        List<Registry<?>> all = new ArrayList<>(BuiltInRegistries.all());
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        MappedRegistry<ConfiguredFeature<?, ?>> configured = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
        MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.PLACED_FEATURE);
        MappedRegistry<NoiseGeneratorSettings> noiseSettings = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);

        // The oak tree gets NoneFeatureConfiguration, where Minecraft's tree feature needs a
        // TreeConfiguration of trunk, foliage and block providers.
        Holder<ConfiguredFeature<?, ?>> tree = configured.register(key(Registries.CONFIGURED_FEATURE, "oak"),
                new ConfiguredFeature<>(Feature.TREE, NoneFeatureConfiguration.INSTANCE));
        Holder<PlacedFeature> forestTrees = placed.register(key(Registries.PLACED_FEATURE, "trees_forest"), new PlacedFeature(tree,
                List.of(CountPlacement.of(6), InSquarePlacement.spread(), HeightmapPlacement.onHeightmap(Heightmap.Types.OCEAN_FLOOR), BiomeFilter.biome())));
        Holder<PlacedFeature> plainsTrees = placed.register(key(Registries.PLACED_FEATURE, "trees_plains"), new PlacedFeature(tree,
                List.of(InSquarePlacement.spread(), HeightmapPlacement.onHeightmap(Heightmap.Types.OCEAN_FLOOR), BiomeFilter.biome())));
        Holder<PlacedFeature> freezeTopLayer = placed.register(key(Registries.PLACED_FEATURE, "freeze_top_layer"), new PlacedFeature(
                configured.register(key(Registries.CONFIGURED_FEATURE, "freeze_top_layer"),
                        new ConfiguredFeature<>(Feature.FREEZE_TOP_LAYER, NoneFeatureConfiguration.INSTANCE)), List.of()));

        List<Pair<Climate.ParameterPoint, Holder<Biome>>> points = new ArrayList<>();
        Climate.Parameter any = Climate.Parameter.span(-2.0F, 2.0F);
        float edge = (float) RandomState.OCEAN_EDGE, river = 0.05F;
        biome(biomes, points, Biomes.DEEP_OCEAN, 0.5F, 0.5F, 0x3F76E4, null, any, any, Climate.Parameter.span(-2.0F, -0.455F), any);
        biome(biomes, points, Biomes.OCEAN, 0.5F, 0.5F, 0x3F76E4, null, any, any, Climate.Parameter.span(-0.455F, edge), any);
        biome(biomes, points, Biomes.BEACH, 0.8F, 0.4F, 0x3F76E4, null, Climate.Parameter.span(-0.45F, 2.0F), any,
                Climate.Parameter.span(edge, edge + 0.04F), any);
        biome(biomes, points, Biomes.RIVER, 0.5F, 0.5F, 0x3F76E4, null, Climate.Parameter.span(-0.45F, 2.0F), any,
                Climate.Parameter.span(edge, 2.0F), Climate.Parameter.span(-river, river));
        biome(biomes, points, Biomes.FROZEN_RIVER, 0.0F, 0.5F, 0x3938C9, null, Climate.Parameter.span(-2.0F, -0.45F), any,
                Climate.Parameter.span(edge, 2.0F), Climate.Parameter.span(-river, river));
        biome(biomes, points, Biomes.SNOWY_PLAINS, 0.0F, 0.5F, 0x3F76E4, null, Climate.Parameter.span(-2.0F, -0.45F), any,
                Climate.Parameter.span(edge, 2.0F), any);
        biome(biomes, points, Biomes.DESERT, 2.0F, 0.0F, 0x3F76E4, null, Climate.Parameter.span(0.55F, 2.0F), any,
                Climate.Parameter.span(edge, 2.0F), any);
        biome(biomes, points, Biomes.FOREST, 0.7F, 0.8F, 0x3F76E4, forestTrees, Climate.Parameter.span(-0.45F, 0.55F),
                Climate.Parameter.span(0.1F, 2.0F), Climate.Parameter.span(edge, 2.0F), any);
        biome(biomes, points, Biomes.PLAINS, 0.8F, 0.4F, 0x3F76E4, plainsTrees, Climate.Parameter.span(-0.45F, 0.55F),
                Climate.Parameter.span(-2.0F, 0.1F), Climate.Parameter.span(edge, 2.0F), any);
        for (Pair<Climate.ParameterPoint, Holder<Biome>> point : points) {
            point.getSecond().value().getGenerationSettings().addFeature(GenerationStep.Decoration.TOP_LAYER_MODIFICATION, freezeTopLayer);
        }

        tag(biomes, BiomeTags.IS_DEEP_OCEAN, Biomes.DEEP_OCEAN);
        tag(biomes, BiomeTags.IS_OCEAN, Biomes.OCEAN, Biomes.DEEP_OCEAN);
        tag(biomes, BiomeTags.IS_BEACH, Biomes.BEACH);
        tag(biomes, BiomeTags.IS_RIVER, Biomes.RIVER, Biomes.FROZEN_RIVER);
        tag(biomes, BiomeTags.IS_FOREST, Biomes.FOREST);
        tag(biomes, BiomeTags.IS_OVERWORLD, Biomes.PLAINS, Biomes.FOREST, Biomes.DESERT, Biomes.SNOWY_PLAINS, Biomes.BEACH,
                Biomes.RIVER, Biomes.FROZEN_RIVER, Biomes.OCEAN, Biomes.DEEP_OCEAN);

        NoiseRouter router = NoiseRouter.overworld();
        NoiseGeneratorSettings overworldSettings = new NoiseGeneratorSettings(NoiseSettings.OVERWORLD_NOISE_SETTINGS,
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, SEA_LEVEL,
                Optional.of(new Aquifer.Config(router.preliminarySurfaceLevel())));
        Holder<NoiseGeneratorSettings> settings = noiseSettings.register(NoiseGeneratorSettings.OVERWORLD, overworldSettings);
        ChunkGenerator generator = new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.createFromList(new Climate.ParameterList<>(points)),
                settings);
        stems.register(LevelStem.OVERWORLD, new LevelStem(generator));

        all.add(biomes);
        all.add(configured);
        all.add(placed);
        all.add(noiseSettings);
        all.add(stems);
        // The noise, density function, structure and parameter-list registries stay empty here,
        // while Minecraft's hold vanilla entries.
        all.add(new MappedRegistry<>(Registries.NOISE));
        all.add(new MappedRegistry<>(Registries.DENSITY_FUNCTION));
        all.add(new MappedRegistry<Structure>(Registries.STRUCTURE));
        all.add(new MappedRegistry<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST));
        for (ResourceKey<? extends Registry<?>> added : ADDED_REGISTRIES) all.add(emptyRegistry(added));
        return new RegistryAccess.ImmutableRegistryAccess(all);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> emptyRegistry(ResourceKey<? extends Registry<?>> key) {
        return new MappedRegistry(key);
    }

    private static <T> ResourceKey<T> key(ResourceKey<? extends Registry<T>> registry, String name) {
        return ResourceKey.create(registry, Identifier.withDefaultNamespace(name));
    }

    private static void biome(MappedRegistry<Biome> registry, List<Pair<Climate.ParameterPoint, Holder<Biome>>> points,
                              ResourceKey<Biome> key, float temperature, float downfall, int waterColor, Holder<PlacedFeature> trees,
                              Climate.Parameter temp, Climate.Parameter humidity, Climate.Parameter continents, Climate.Parameter weirdness) {
        BiomeGenerationSettings generation = new BiomeGenerationSettings();
        if (trees != null) generation.addFeature(GenerationStep.Decoration.VEGETAL_DECORATION, trees);
        boolean frozen = temperature < 0.15F;
        Biome biome = new Biome(new Biome.ClimateSettings(downfall > 0.0F, temperature,
                frozen ? Biome.TemperatureModifier.NONE : Biome.TemperatureModifier.NONE, downfall), generation, waterColor,
                frozen ? 0x80B497 : 0x91BD59, frozen ? 0x60A17B : 0x77AB2F);
        Holder<Biome> holder = registry.register(key, biome);
        Climate.Parameter any = Climate.Parameter.span(-2.0F, 2.0F);
        // Erosion and depth are left open and the offset is zero, so each biome is one climate
        // box. Minecraft's overworld builder also splits biomes by erosion and depth.
        points.add(Pair.of(Climate.parameters(temp, humidity, continents, any, any, weirdness, 0.0F), holder));
    }

    @SafeVarargs
    private static void tag(MappedRegistry<Biome> registry, TagKey<Biome> tag, ResourceKey<Biome>... keys) {
        List<Holder<Biome>> holders = new ArrayList<>();
        for (ResourceKey<Biome> k : keys) holders.add(registry.getOrThrow(k));
        registry.bindTag(tag, holders);
    }
}
