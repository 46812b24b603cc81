// Stand-in for Minecraft: net.minecraft.world.entity.MoverType, what causes an entity's move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
