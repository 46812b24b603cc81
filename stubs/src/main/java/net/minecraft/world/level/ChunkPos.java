// Stand-in for Minecraft: ChunkPos, a chunk column position (x, z) and its packing into a long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public final class ChunkPos {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public ChunkPos(long packed) { this((int) packed, (int) (packed >>> 32)); }

    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos); }
    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }
    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    public long toLong() { return asLong(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    public int getMiddleBlockX() { return (x << 4) + 7; }
    public int getMiddleBlockZ() { return (z << 4) + 7; }
    public int getBlockX(int offset) { return (x << 4) + offset; }
    public int getBlockZ(int offset) { return (z << 4) + offset; }
    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }
    public BlockPos getBlockAt(int dx, int y, int dz) { return new BlockPos(getBlockX(dx), y, getBlockZ(dz)); }
    public int getChessboardDistance(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }

    public int x() { return x; }
    public int z() { return z; }
    @Override public boolean equals(Object o) { return o instanceof ChunkPos p && p.x == x && p.z == z; }
    @Override public int hashCode() { return Long.hashCode(toLong()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
