// Stand-in for Minecraft: StructureTemplate, a saved block layout with palettes, and the transforms that
// place it.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    /**
     * Nothing here sets size or fills palettes, so getSize stays zero; Minecraft's template gets
     * both by loading.
     */
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() { return size; }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        // Pivots at the origin; Minecraft uses the settings' rotation pivot, which this stub's
        // settings lack.
        return transform(pos, settings.getMirror(), settings.getRotation(), BlockPos.ZERO);
    }

    /** The position after mirroring and then rotating about {@code pivot} (in the horizontal plane). */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) { this.blocks = blocks; }

        public List<StructureBlockInfo> blocks() { return blocks; }
    }
}
