// Stand-in for Forge: RegisterColorHandlersEvent.Block, fired on the mod bus so mods give their blocks' tints.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.Event;

public class RegisterColorHandlersEvent extends Event {
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockTintSource> tints = new LinkedHashMap<>();

        public void register(BlockTintSource tint, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block b : blocks) tints.put(b, tint);
        }
    }
}
