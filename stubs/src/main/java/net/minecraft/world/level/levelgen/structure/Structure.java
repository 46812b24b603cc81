// Stand-in for Minecraft: Structure (the stand-in generates none).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

public abstract class Structure {
    /** What a structure is generated from. */
    public record GenerationContext(long seed, net.minecraft.world.level.ChunkPos chunkPos) {
    }

    /** Where a structure would start, before its pieces are made. */
    public record GenerationStub(BlockPos position) {
    }
}
