// Stand-in for Minecraft: DataComponents, the item stack data kinds the code reads.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

public final class DataComponents {
    /** The name given to a stack (as an anvil renames it). */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>() {
        @Override public String toString() { return "minecraft:custom_name"; }
    };

    private DataComponents() {
    }
}
