// Stand-in for Minecraft: ChunkAccess, a chunk column of sections with heightmaps, biomes and structure data.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    /**
     * Nothing here adds a start, so getStartForStructure always gives null; the game's chunk has
     * setters for this map.
     */
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private CarvingMask carvingMask;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor, Holder<Biome> defaultBiome) {
        chunkPos = pos;
        levelHeightAccessor = heightAccessor;
        sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(defaultBiome);
        for (Heightmap.Types t : Heightmap.Types.values()) heightmaps.put(t, new Heightmap(this, t));
    }

    public ChunkPos getPos() { return chunkPos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    @Override public int getMinY() { return levelHeightAccessor.getMinY(); }

    /** The positions carvers marked in this chunk (in the game, a proto-chunk's), applied by generateCarvers. */
    public CarvingMask getOrCreateCarvingMask() {
        if (carvingMask == null) carvingMask = new CarvingMask(getHeight(), getMinY());
        return carvingMask;
    }
    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.block.Blocks.VOID_AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Sets the state; returns the previous one, or null when nothing changed or y is outside the chunk. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        BlockState old = sections[getSectionIndex(y)].setBlockState(x, y & 15, z, state);
        if (old == state) return null;
        for (Heightmap h : heightmaps.values()) h.update(x, y, z, state);
        return old;
    }

    /** Highest y in the local column (x, z in 0..15) holding a block of the heightmap type; min y - 1 when none. */
    public int getHeight(Heightmap.Types type, int x, int z) { return heightmaps.get(type).getHighestTaken(x & 15, z & 15); }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return heightmaps.get(type); }

    public ChunkStatus getPersistedStatus() { return status; }
    public void setPersistedStatus(ChunkStatus s) { status = s; }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = QuartPos.fromBlock(getMinY());
        int qy = Mth.clamp(quartY, minQuart, minQuart + QuartPos.fromBlock(getHeight()) - 1);
        int index = getSectionIndex(QuartPos.toBlock(qy));
        return sections[index].getNoiseBiome(quartX & 3, qy & 3, quartZ & 3);
    }

    public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }
    public Map<Structure, LongSet> getAllReferences() { return structureReferences; }
}
