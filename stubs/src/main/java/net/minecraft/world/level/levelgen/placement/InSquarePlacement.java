// Stand-in for Minecraft: InSquarePlacement, moves the position to a random column of its chunk.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class InSquarePlacement extends PlacementModifier {
    private static final InSquarePlacement INSTANCE = new InSquarePlacement();

    public static InSquarePlacement spread() { return INSTANCE; }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return Stream.of(new BlockPos(random.nextInt(16) + pos.getX(), pos.getY(), random.nextInt(16) + pos.getZ()));
    }
}
