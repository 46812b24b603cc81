// Stand-in for Minecraft: net.minecraft.world.item.context.BlockPlaceContext, where and by whom a block item is placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final ItemStack itemStack;
    private final BlockPos clickedPos;

    /**
     * Player and hand are ignored here; Minecraft's context keeps them for getPlayer and getHand.
     */
    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockPos clickedPos) {
        this.level = level;
        this.itemStack = itemStack;
        this.clickedPos = clickedPos;
    }

    public Level getLevel() { return level; }
    public ItemStack getItemInHand() { return itemStack; }
    public BlockPos getClickedPos() { return clickedPos; }
}
