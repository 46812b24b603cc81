// Stand-in for Minecraft: StructureStart, a structure placed from a chunk, with its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private int references;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = pieces.pieces();
    }

    public boolean isValid() { return !pieces.isEmpty(); }
    public ChunkPos getChunkPos() { return chunkPos; }
    public Structure getStructure() { return structure; }
    public List<StructurePiece> getPieces() { return pieces; }
    public int getReferences() { return references; }

    /**
     * With no pieces the stub returns a box at the origin; Minecraft's StructureStart throws
     * IllegalStateException.
     */
    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece p : pieces) box = box == null ? p.getBoundingBox() : box.encapsulate(p.getBoundingBox());
        return box == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : box;
    }
}
