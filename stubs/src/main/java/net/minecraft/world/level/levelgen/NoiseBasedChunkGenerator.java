// Stand-in for Minecraft: NoiseBasedChunkGenerator, the overworld generator, driven by its noise settings (the
// stand-in's terrain is ChunkGenerator's height-function terrain, which the settings' router describes).
package net.minecraft.world.level.levelgen;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource, settings.value().seaLevel(), settings.value().noiseSettings().minY(), settings.value().noiseSettings().height());
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    /** Carves the chunk: the stand-in's biomes have no carvers, so the chunk's mask holds only what something marked. */
    public void generateCarvers(WorldGenRegion level, long seed, RandomState random, ChunkAccess chunk) {
        CarvingMask mask = chunk.getOrCreateCarvingMask();
        WorldGenerationContext context = new WorldGenerationContext(this, level);
        DensityVolume volume = new DensityVolume(16, chunk.getHeight(), 16, chunk.getPos().getMinBlockX(), chunk.getMinY(), chunk.getPos().getMinBlockZ());
        NoiseGeneratorSettings s = settings.value();
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(s.seaLevel(), s.defaultFluid());
        try (NoiseChunk noise = new NoiseChunk(random, null, s, (x, y, z) -> sea, Blender.empty(), volume)) {
            MaterialRule rule = (x, y, z) -> noise.aquifer().computeSubstance(x, y, z, -1.0F);
            applyCarvingMask(chunk, mask, random, rule, context, noise, level::getBiome, null);
        }
    }

    /** Replaces each masked position the filter accepts (null: all) with what the material rule gives (null: air). */
    private void applyCarvingMask(ChunkAccess chunk, CarvingMask mask, RandomState random, MaterialRule rule, WorldGenerationContext context,
                                  NoiseChunk noiseChunk, Function<BlockPos, Holder<Biome>> biomes, CarvingMask.Filter filter) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        for (int y = context.getMinGenY(); y < context.getMinGenY() + context.getGenDepth(); y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (!mask.get(x, y, z) || filter != null && !filter.test(x, y, z)) continue;
                    BlockState state = rule.apply(minX + x, y, minZ + z);
                    chunk.setBlockState(p.set(minX + x, y, minZ + z), state == null ? Blocks.AIR.defaultBlockState() : state, 0);
                }
            }
        }
    }
}
