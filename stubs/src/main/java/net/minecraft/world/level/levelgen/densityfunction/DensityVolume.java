// Stand-in for Minecraft: DensityVolume, a box of block positions sampled together (index = (y * sizeZ + z) * sizeX + x).
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int startX, int startY, int startZ) {
    public int size() { return sizeX * sizeY * sizeZ; }
    public int blockX(int x) { return startX + x; }
    public int blockY(int y) { return startY + y; }
    public int blockZ(int z) { return startZ + z; }
    public int indexUnchecked(int x, int y, int z) { return (y * sizeZ + z) * sizeX + x; }
}
