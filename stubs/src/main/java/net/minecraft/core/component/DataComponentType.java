// Stand-in for Minecraft: DataComponentType, the key of one kind of data an item stack can carry.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
