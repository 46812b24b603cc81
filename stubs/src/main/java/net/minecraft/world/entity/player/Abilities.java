// Stand-in for Minecraft: net.minecraft.world.entity.player.Abilities, what a player may do (fly, build ...).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
}
