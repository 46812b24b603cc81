// Stand-in for Minecraft: ChunkGenerator. The stand-in's generator: terrain from RandomState's height function
// (stone, deepslate, bedrock, dirt, grass, sand, water below sea level), biomes from the biome source, then the
// placed features of the chunk's biomes, step by step.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class ChunkGenerator {
    /** {"type": "minecraft:noise", "settings": noise settings id}; decoding needs RegistryOps (the biome source is the overworld stem's). */
    public static final Codec<ChunkGenerator> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ChunkGenerator generator) {
            // Only noise generators whose settings have a registry key encode, with no
            // biome_source field; the game's codec dispatches over every generator type.
            if (!(generator instanceof NoiseBasedChunkGenerator noise) || noise.generatorSettings().unwrapKey().isEmpty()) {
                return DataResult.error(() -> "Only registered noise generators are encoded: " + generator);
            }
            Map<String, T> map = new LinkedHashMap<>();
            map.put("type", ops.createString("minecraft:noise"));
            map.put("settings", ops.createString(noise.generatorSettings().unwrapKey().get().identifier().toString()));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ChunkGenerator> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> registries)) return DataResult.error(() -> "Generators decode with RegistryOps only");
            // The biome source always comes from the registered overworld stem, whatever the input
            // holds, and settings must be an id; the game reads biome_source from the input and
            // also accepts inline settings.
            return ops.getMap(input).flatMap(map -> ops.getStringValue(map.get("settings"))).flatMap(Identifier::read).flatMap(id -> {
                Optional<Holder.Reference<NoiseGeneratorSettings>> settings =
                        registries.<NoiseGeneratorSettings>lookup(Registries.NOISE_SETTINGS).flatMap(r -> r.get(id));
                Optional<LevelStem> stem = registries.<LevelStem>lookup(Registries.LEVEL_STEM).flatMap(r -> r.getOptional(LevelStem.OVERWORLD));
                if (settings.isEmpty() || stem.isEmpty()) return DataResult.error(() -> "Unknown noise settings or no overworld: " + id);
                return DataResult.success(new NoiseBasedChunkGenerator(stem.get().generator().getBiomeSource(), settings.get()));
            });
        }
    };

    protected final BiomeSource biomeSource;
    private final int seaLevel;
    private final int minY;
    private final int genDepth;

    public ChunkGenerator(BiomeSource biomeSource, int seaLevel, int minY, int genDepth) {
        this.biomeSource = biomeSource;
        this.seaLevel = seaLevel;
        this.minY = minY;
        this.genDepth = genDepth;
    }

    public BiomeSource getBiomeSource() { return biomeSource; }
    public int getSeaLevel() { return seaLevel; }
    public int getMinY() { return minY; }
    public int getGenDepth() { return genDepth; }

    /** First free y above the column's surface of the given heightmap type, before any feature ran. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int top = random.surfaceHeight(x, z);
        boolean countsWater = type == Heightmap.Types.WORLD_SURFACE_WG || type == Heightmap.Types.WORLD_SURFACE
                || type == Heightmap.Types.MOTION_BLOCKING || type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        return (countsWater ? Math.max(top, seaLevel - 1) : top) + 1;
    }

    public void createBiomes(RandomState random, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        LevelChunkSection[] sections = chunk.getSections();
        net.minecraft.world.level.biome.Climate.Sampler climate =
                random.createClimateSampler(net.minecraft.world.level.levelgen.densityfunction.SamplerContext.EMPTY_UNCACHED);
        for (int i = 0; i < sections.length; i++) {
            int baseQuartY = QuartPos.fromBlock(chunk.getSectionYFromSectionIndex(i) << 4);
            for (int qx = 0; qx < 4; qx++) {
                for (int qz = 0; qz < 4; qz++) {
                    for (int qy = 0; qy < 4; qy++) {
                        sections[i].setNoiseBiome(qx, qy, qz, biomeSource.getNoiseBiome(
                                QuartPos.fromBlock(pos.getMinBlockX()) + qx, baseQuartY + qy, QuartPos.fromBlock(pos.getMinBlockZ()) + qz,
                                climate));
                    }
                }
            }
        }
    }

    /** Fills the chunk's terrain and surface layers. */
    public void fillFromNoise(RandomState random, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState stone = Blocks.STONE.defaultBlockState(), deepslate = Blocks.DEEPSLATE.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        int bottom = chunk.getMinY();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = pos.getMinBlockX() + lx, z = pos.getMinBlockZ() + lz;
                int top = Math.min(random.surfaceHeight(x, z), chunk.getMaxY());
                Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(top), QuartPos.fromBlock(z));
                BlockState[] surface = surfaceLayers(biome, top);
                for (int y = Math.max(top, seaLevel - 1); y >= bottom; y--) {
                    BlockState s;
                    // Bedrock fills exactly the two lowest layers and deepslate starts sharply
                    // below y 0; the game blends both through random gradients, bedrock over the
                    // bottom five layers and deepslate between y 0 and 8.
                    if (y <= bottom + 1) s = Blocks.BEDROCK.defaultBlockState();
                    else if (y > top) s = water;
                    else if (top - y < surface.length) s = surface[top - y];
                    else s = y < 0 ? deepslate : stone;
                    chunk.getSection(chunk.getSectionIndex(y)).setBlockState(lx, y & 15, lz, s);
                }
                // Ice on cold water comes later, from the freeze_top_layer feature (Biome.shouldFreeze).
                boolean frozen = biome.value().coldEnoughToSnow(p.set(x, seaLevel, z), seaLevel);
                if (frozen && top >= seaLevel - 1) {
                    // Snow is laid during terrain fill here and tested at sea level; in the game,
                    // snow, like ice, comes from the freeze_top_layer feature.
                    chunk.setBlockState(p.set(x, top + 1, z), Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 1), 0);
                }
            }
        }
        Heightmap.primeHeightmaps(chunk, java.util.EnumSet.allOf(Heightmap.Types.class));
    }

    private BlockState[] surfaceLayers(Holder<Biome> biome, int top) {
        boolean underwater = top < seaLevel - 1;
        if (biome.is(Biomes.DESERT) || biome.is(Biomes.BEACH)) {
            BlockState sand = Blocks.SAND.defaultBlockState();
            return new BlockState[] {sand, sand, sand, Blocks.SANDSTONE.defaultBlockState()};
        }
        if (biome.is(BiomeTags.IS_DEEP_OCEAN)) {
            BlockState gravel = Blocks.GRAVEL.defaultBlockState();
            return new BlockState[] {gravel, gravel, gravel};
        }
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        if (underwater) {
            BlockState bed = biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER) ? Blocks.SAND.defaultBlockState() : dirt;
            return new BlockState[] {bed, dirt, dirt};
        }
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        return new BlockState[] {grass, dirt, dirt, dirt};
    }

    /** Places, step by step, the placed features the chunk's biomes hold (origin: the chunk's min corner at min y). */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (LevelChunkSection section : chunk.getSections()) {
            for (int qx = 0; qx < 4; qx++) {
                for (int qy = 0; qy < 4; qy++) {
                    for (int qz = 0; qz < 4; qz++) biomes.add(section.getNoiseBiome(qx, qy, qz));
                }
            }
        }
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ());
        WorldgenRandom random = new WorldgenRandom(level.getSeed());
        long decorationSeed = random.setDecorationSeed(level.getSeed(), origin.getX(), origin.getZ());
        int steps = GenerationStep.Decoration.values().length;
        for (int step = 0; step < steps; step++) {
            List<Holder<PlacedFeature>> features = new ArrayList<>();
            for (Holder<Biome> biome : biomes) {
                List<HolderSet<PlacedFeature>> perStep = biome.value().getGenerationSettings().features();
                if (step < perStep.size()) {
                    for (Holder<PlacedFeature> f : perStep.get(step)) if (!features.contains(f)) features.add(f);
                }
            }
            // Seeds use each feature's index among only this chunk's biomes, in first-seen order,
            // so one feature can get different seeds in different chunks; the game indexes by a
            // per-step order sorted over the whole biome source and places structures first.
            for (int index = 0; index < features.size(); index++) {
                random.setFeatureSeed(decorationSeed, index, step);
                features.get(index).value().placeWithBiomeCheck(level, this, random, origin);
            }
        }
    }

}
