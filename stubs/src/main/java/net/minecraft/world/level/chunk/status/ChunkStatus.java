// Stand-in for Minecraft: ChunkStatus, the generation stages of a chunk, in order.
package net.minecraft.world.level.chunk.status;


public final class ChunkStatus {
    /**
     * Only seven statuses exist here; Minecraft's list also has stages such as noise, light and
     * spawn.
     */
    private static final java.util.ArrayList<ChunkStatus> ALL = new java.util.ArrayList<>();
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name) {
        this.name = name;
        this.index = ALL.size();
        ALL.add(this);
    }

    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }
    public boolean isAfter(ChunkStatus other) { return index > other.index; }
    public boolean isBefore(ChunkStatus other) { return index < other.index; }

    @Override public String toString() { return "minecraft:" + name; }
}
