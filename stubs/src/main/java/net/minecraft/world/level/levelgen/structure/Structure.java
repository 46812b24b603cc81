// Stand-in for Minecraft: Structure, a kind of structure and where it starts (the stand-in's world has no
// structure sets, so none is ever generated).
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public abstract class Structure {
    /** What a structure is generated from. */
    public record GenerationContext(long seed, net.minecraft.world.level.ChunkPos chunkPos) {
    }

    /** Where a structure would start, before its pieces are made. */
    public record GenerationStub(BlockPos position) {
    }

    /** The start of this structure in the context's chunk, or INVALID_START when it has no valid point there. */
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        return stub.isEmpty() ? StructureStart.INVALID_START
                : new StructureStart(this, context.chunkPos(), 0, new PiecesContainer(java.util.List.of()));
    }

    /** Where the structure would start in the context's chunk; the stand-in's structures have no pieces to place. */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) { return findGenerationPoint(context); }

    /** The kind's own choice of start point (none for the stand-in's kinds); findValidGenerationPoint passes it on. */
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) { return Optional.empty(); }
}
