// Stand-in for Minecraft: LevelChunkSection, 16x16x16 block states and 4x4x4 biomes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(Holder<Biome> biome) {
        states = new PalettedContainer<>(4, Blocks.AIR.defaultBlockState());
        biomes = new PalettedContainer<>(2, biome);
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }
    public FluidState getFluidState(int x, int y, int z) { return states.get(x, y, z).getFluidState(); }

    /**
     * Keeps only the non-air count, with no counts of randomly ticking blocks or of fluids as
     * Minecraft's section keeps.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }
    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) { return states.maybeHas(predicate); }
    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }
    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) { biomes.set(x, y, z, biome); }
}
