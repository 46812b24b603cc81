package dev.pritavan.core.terrain;

import dev.pritavan.worldgen.compat.WorldgenCompat;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

/**
 * Surface heights straight from a noise-based generator's final density and
 * aquifer, scanned from the top the way the {@code OCEAN_FLOOR_WG} heightmap
 * sees them: for a whole chunk, for a chunk's lattice corners, or for a
 * window of one column.
 */
public final class ChunkHeightFill {

    /**
     * The heightmap's own test, so fills match what OCEAN_FLOOR_WG reports.
     */
    private static final Predicate<BlockState> OPAQUE_BLOCK = net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();

    private ChunkHeightFill() {}

    /**
     * Surface heights of all 256 columns of the chunk (x in the low
     * nibble, z above), or null when this is not a noise-based dimension this
     * fill can serve -- the reads it would replace stand then, untouched.
     */
    public static int[] heights(final ServerLevel level, final ChunkPos pos) {
        // Null for a generator that is not noise-based or a dimension of zero height.
        final Setup setup = Setup.of(level);
        if (setup == null) return null;

        // The chunk's full-height volume.
        final int startX = pos.getMinBlockX(), startZ = pos.getMinBlockZ();
        final DensityVolume template = new DensityVolume(16, setup.noise.height(), 16,
            startX, setup.noise.minY(), startZ);
        // Indexed (z << 4) | x, the order ChunkHeightCache reads.
        final int[] fills = new int[256];
        try (NoiseChunk noiseChunk = setup.chunk(template);
             ScopedDensityBuffer buffer = setup.finalDensity(noiseChunk).sampleVolume(template)) {
            final Aquifer aquifer = noiseChunk.aquifer();
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                // A column with no opaque block reports the dimension's bottom Y.
                fills[(z << 4) | x] = findSurfaceY(setup, aquifer, buffer, template, x, z, setup.noise.minY());
            }
        }
        return fills;
    }

    /**
     * Surface heights at the corner of every noise cell of the chunk, one
     * row of {@code 16 / cellXZ} corners per z step, all off one noise chunk;
     * null when the generator cannot serve them.
     */
    public static int[] cornerHeights(final ServerLevel level, final ChunkPos pos) {
        return cornerHeightsTimed(level, pos, null);
    }

    /** null timings = untimed (live pipeline); a long[3] accumulates
     * {volumeNanos, sampleNanos, findNanos}. */
    static int[] cornerHeightsTimed(final ServerLevel level, final ChunkPos pos, final long[] timings) {
        final Setup setup = Setup.of(level);
        // Needs a horizontal cell above 1 that divides 16; e.g. cell 4 gives 4 x 4 = 16 corners at
        // offsets 0, 4, 8 and 12.
        if (setup == null || setup.cellXZ() <= 1 || 16 % setup.cellXZ() != 0) return null;
        final int side = setup.cellXZ();
        final int cellsPerSide = 16 / side; // corners per side of the chunk
        final int startX = pos.getMinBlockX(), startZ = pos.getMinBlockZ();
        final int minY = setup.noise.minY();
        final int height = setup.noise.height();
        // One noise chunk for all cells; each corner samples its own column.
        final DensityVolume template = new DensityVolume(16, height, 16, startX, minY, startZ);
        // Row-major by z, as ChunkHeightCache indexes them; the corners on a chunk's east and
        // south edges belong to the neighbouring chunks.
        final int[] corners = new int[cellsPerSide * cellsPerSide];
        final long volumeStart = timings == null ? 0 : System.nanoTime();
        try (NoiseChunk noiseChunk = setup.chunk(template)) {
            final Aquifer aquifer = noiseChunk.aquifer();
            final net.minecraft.world.level.levelgen.densityfunction.DensitySampler.Bound finalDensity = setup.finalDensity(noiseChunk);
            // timings[0] covers the noise chunk and the bound sampler, set up once for all
            // corners.
            if (timings != null) timings[0] += System.nanoTime() - volumeStart;
            for (int cellZ = 0; cellZ < cellsPerSide; cellZ++) for (int cellX = 0; cellX < cellsPerSide; cellX++) {
                // One corner's column: a 1x1 block volume, scanned like any
                // column of a full fill.
                final DensityVolume cell = new DensityVolume(1, height, 1,
                    startX + cellX * side, minY, startZ + cellZ * side);
                final long sampleStart = timings == null ? 0 : System.nanoTime();
                try (ScopedDensityBuffer buffer = finalDensity.sampleVolume(cell)) {
                    final long findStart = timings == null ? 0 : System.nanoTime();
                    corners[cellZ * cellsPerSide + cellX] =
                        findSurfaceY(setup, aquifer, buffer, cell, 0, 0, minY);
                    if (timings != null) {
                        // timings[1] is the sampling, timings[2] the scan.
                        timings[1] += findStart - sampleStart;
                        timings[2] += System.nanoTime() - findStart;
                    }
                }
            }
        }
        return corners;
    }

    /**
     * The surface of one column, scanning only from the bottom of the cell
     * row holding {@code windowBottomY} up to {@code windowTopY} (clamped to
     * the dimension's height); {@link Integer#MIN_VALUE} when no solid block
     * is found there or the generator cannot serve it.
     */
    public static int windowHeight(final ServerLevel level, final int blockX, final int blockZ,
            final int windowBottomY, final int windowTopY) {
        final Setup setup = Setup.of(level);
        if (setup == null) return Integer.MIN_VALUE;
        final int cellY = setup.cellY();
        // Start at the bottom of the cell row holding the window's bottom.
        final int bottomY = Math.max(setup.noise.minY(), Math.floorDiv(windowBottomY, cellY) * cellY);
        // The top is clamped to the dimension's highest block.
        final int topY = Math.min(setup.noise.minY() + setup.noise.height() - 1, windowTopY);
        if (topY < bottomY) return Integer.MIN_VALUE;

        final DensityVolume volume = new DensityVolume(1, topY - bottomY + 1, 1, blockX, bottomY, blockZ);
        try (NoiseChunk noiseChunk = setup.chunk(volume);
             ScopedDensityBuffer buffer = setup.finalDensity(noiseChunk).sampleVolume(volume)) {
            // The fallback is Integer.MIN_VALUE rather than the fills' bottom Y, so a windowed
            // miss can be told apart from a height.
            return findSurfaceY(setup, noiseChunk.aquifer(), buffer, volume, 0, 0, Integer.MIN_VALUE);
        }
    }

    /** The surface scan for one column of a sampled volume -- the one scan
     * behind the full-column fill, the corners and the windowed query, so
     * they cannot drift apart. */
    private static int findSurfaceY(final Setup setup, final Aquifer aquifer, final ScopedDensityBuffer buffer,
            final DensityVolume volume, final int x, final int z, final int fallbackY) {
        final int blockX = volume.blockX(x), blockZ = volume.blockZ(z);
        // Scans down from the top; the first opaque block ends it.
        for (int y = volume.sizeY() - 1; y >= 0; y--) {
            final float density = buffer.get(volume.indexUnchecked(x, y, z));
            final int blockY = volume.blockY(y);
            final BlockState state = aquifer.computeSubstance(blockX, blockY, blockZ, density);
            // A null substance counts as the default block. The height is one above the block: a
            // top block at 63 gives 64.
            if (OPAQUE_BLOCK.test(state == null ? setup.defaultBlock : state)) return blockY + 1;
        }
        return fallbackY;
    }

    private record Setup(ServerLevel level, RandomState randomState,
                         NoiseGeneratorSettings settings, NoiseSettings noise,
                         Aquifer.FluidPicker picker, BlockState defaultBlock,
                         int cellXZ, int cellY) {
        /** The setup of the last level asked for, reused while it is asked again. */
        private static volatile Setup last;

        static Setup of(final ServerLevel level) {
            // A single-entry cache keyed by level identity; asking for another level rebuilds it.
            // Two threads may both build one, and either is kept.
            final Setup cached = last;
            if (cached != null && cached.level == level) return cached;
            if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) return null;
            final NoiseGeneratorSettings settings = generator.generatorSettings().value();
            // Clamped to the level's own height range.
            final NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(level);
            if (noise.height() <= 0) return null;
            // The generator's noise cell size: horizontal, then vertical.
            final int[] size = WorldgenCompat.cellSize(generator);
            final Setup setup = new Setup(level,
                level.getChunkSource().randomState(),
                settings,
                noise,
                picker(settings),
                settings.defaultBlock(),
                size[0],
                size[1]);
            last = setup;
            return setup;
        }

        NoiseChunk chunk(final DensityVolume template) {
            return new NoiseChunk(randomState, null, settings, picker, Blender.empty(), template);
        }

        DensitySampler.Bound finalDensity(final NoiseChunk noiseChunk) {
            return noiseChunk.cachingSamplers().get(settings.noiseRouter().finalDensity());
        }

        private static Aquifer.FluidPicker picker(final NoiseGeneratorSettings settings) {
            final Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
            final int seaLevel = settings.seaLevel();
            final Aquifer.FluidStatus ocean = new Aquifer.FluidStatus(seaLevel, settings.defaultFluid());
            // Lava below y -54, or below sea level when that is lower; the default fluid at sea
            // level above. E.g. with sea level 63, lava lies under -54.
            return (x, y, z) -> y < Math.min(-54, seaLevel) ? lava : ocean;
        }
    }
}
