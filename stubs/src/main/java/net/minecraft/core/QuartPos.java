// Stand-in for Minecraft: QuartPos, conversions between block and 4-block biome cells.
package net.minecraft.core;

public final class QuartPos {
    public static final int BITS = 2;

    private QuartPos() {}

    public static int fromBlock(int block) { return block >> BITS; }
    public static int toBlock(int quart) { return quart << BITS; }
    public static int toSection(int quart) { return quart >> 2; }
}
