// Stand-in for Minecraft: CarvingMask, the set of carved positions of a chunk.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

public class CarvingMask {
    private final int minY;
    private final BitSet mask;
    /**
     * No setter exists here, unlike the game's, so get reads only the bits.
     */
    private Filter additionalMask = (x, y, z) -> false;

    public CarvingMask(int height, int minY) {
        this.minY = minY;
        this.mask = new BitSet(256 * height);
    }

    private int index(int x, int y, int z) { return x & 15 | (z & 15) << 4 | (y - minY) << 8; }
    public void set(int x, int y, int z) { mask.set(index(x, y, z)); }
    public boolean get(int x, int y, int z) { return additionalMask.test(x, y, z) || mask.get(index(x, y, z)); }

    public interface Filter {
        boolean test(int x, int y, int z);
    }
}
