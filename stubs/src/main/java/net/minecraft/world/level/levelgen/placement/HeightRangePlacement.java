// Stand-in for Minecraft: HeightRangePlacement, a uniform y between two heights.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class HeightRangePlacement extends PlacementModifier {
    private final int minY;
    private final int maxY;

    private HeightRangePlacement(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Takes absolute ints, where Minecraft's uniform takes two vertical anchors.
     */
    public static HeightRangePlacement uniform(int minY, int maxY) { return new HeightRangePlacement(minY, maxY); }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return Stream.of(pos.atY(minY + random.nextInt(Math.max(1, maxY - minY + 1))));
    }
}
