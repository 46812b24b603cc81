// Stand-in for Minecraft: LightLayer, sky or block light.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
