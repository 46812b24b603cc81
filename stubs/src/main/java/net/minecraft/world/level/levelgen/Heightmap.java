// Stand-in for Minecraft: Heightmap, per-column highest block matching a type's predicate.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = s -> !s.isAir();
    private static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = BlockState::blocksMotion;
    private static final Predicate<BlockState> MOTION_OR_FLUID = s -> s.blocksMotion() || !s.getFluidState().isEmpty();

    private final ChunkAccess chunk;
    private final Types type;
    /**
     * Heights are plain ints, not packed bits, so there is no raw long array to save or load as
     * Minecraft's heightmap has.
     */
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(data, chunk.getMinY());
    }

    /** Sets the given heightmaps of a freshly filled chunk by scanning each column down from its top. */
    public static void primeHeightmaps(ChunkAccess chunk, java.util.Set<Types> types) {
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        int top = chunk.getMinY() - 1;
        for (int i = chunk.getSections().length - 1; i >= 0; i--) {
            if (!chunk.getSection(i).hasOnlyAir()) {
                top = (chunk.getSectionYFromSectionIndex(i) << 4) + 15;
                break;
            }
        }
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int y = top;
                    while (y >= chunk.getMinY() && !type.isOpaque().test(chunk.getBlockState(p.set(baseX + x, y, baseZ + z)))) y--;
                    map.setHeight(x, z, y + 1);
                }
            }
        }
    }

    /** The first y above the highest matching block (the chunk's min y when none). */
    public int getFirstAvailable(int x, int z) { return data[x + z * 16]; }

    public int getHighestTaken(int x, int z) { return getFirstAvailable(x, z) - 1; }

    public void setHeight(int x, int z, int firstAvailable) { data[x + z * 16] = firstAvailable; }

    /** Updates the column after the block at local (x, y, z) became {@code state}; true when it changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
            for (int yy = y - 1; yy >= chunk.getMinY(); yy--) {
                p.set(x, yy, z);
                if (type.isOpaque().test(chunk.getBlockState(p))) {
                    setHeight(x, z, yy + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinY());
            return true;
        }
        return false;
    }

    /**
     * Types carry no usage here; Minecraft's types also record whether they serve world
     * generation, the live world or the client, and whether they are sent to clients.
     */
    public enum Types implements StringRepresentable {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", NOT_AIR),
        WORLD_SURFACE("WORLD_SURFACE", NOT_AIR),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", MATERIAL_MOTION_BLOCKING),
        OCEAN_FLOOR("OCEAN_FLOOR", MATERIAL_MOTION_BLOCKING),
        MOTION_BLOCKING("MOTION_BLOCKING", MOTION_OR_FLUID),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", s -> MOTION_OR_FLUID.test(s) && !s.is(BlockTags.LEAVES));

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String key, Predicate<BlockState> isOpaque) {
            serializationKey = key;
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() { return isOpaque; }
        public String getSerializationKey() { return serializationKey; }
        @Override public String getSerializedName() { return serializationKey; }
    }
}
