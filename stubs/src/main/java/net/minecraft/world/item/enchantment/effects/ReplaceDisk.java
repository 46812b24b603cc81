// Stand-in for Minecraft: net.minecraft.world.item.enchantment.effects.ReplaceDisk, the enchantment effect that turns a disk of blocks into another (Frost Walker).
package net.minecraft.world.item.enchantment.effects;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.phys.Vec3;

public record ReplaceDisk(int radius, int height, Optional<BlockPredicate> predicate, BlockState blockState) {

    /**
     * Replaces the blocks of a flat disk under the origin (one block down) that the predicate accepts,
     * within radius plus the enchantment level.
     */
    public void apply(ServerLevel level, int enchantmentLevel, Entity entity, Vec3 origin) {
        BlockPos center = BlockPos.containing(origin.x, origin.y, origin.z).below();
        int r = radius + enchantmentLevel;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r) continue;
                for (int dy = 0; dy < height; dy++) {
                    BlockPos pos = center.offset(dx, -dy, dz);
                    if (predicate.map(p -> p.test(level, pos)).orElse(true)) level.setBlockAndUpdate(pos, blockState);
                }
            }
        }
    }
}
