// Stand-in for Minecraft: ChunkPos, a chunk column position (x, z) and its packing into a long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public final class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }
    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    public long toLong() { return asLong(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getBlockX(int offset) { return (x << 4) + offset; }
    public int getBlockZ(int offset) { return (z << 4) + offset; }
    public int getChessboardDistance(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }

    public int x() { return x; }
    public int z() { return z; }
    @Override public boolean equals(Object o) { return o instanceof ChunkPos p && p.x == x && p.z == z; }
    /**
     * Hashes the packed long; Minecraft's ChunkPos mixes x and z with its own formula instead.
     */
    @Override public int hashCode() { return Long.hashCode(toLong()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
