// Stand-in for Minecraft: net.minecraft.network.syncher.EntityDataAccessor, the key of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
