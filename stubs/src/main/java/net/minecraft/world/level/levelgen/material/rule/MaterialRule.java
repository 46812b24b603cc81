// Stand-in for Minecraft: MaterialRule, what block a carved or generated position becomes (the stand-in's
// generator uses none).
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface MaterialRule {
    BlockState apply(int x, int y, int z);
}
