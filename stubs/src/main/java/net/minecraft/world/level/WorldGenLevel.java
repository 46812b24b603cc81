// Stand-in for Minecraft: WorldGenLevel, what a feature sees while a chunk generates.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    default boolean ensureCanWrite(net.minecraft.core.BlockPos pos) { return true; }
}
