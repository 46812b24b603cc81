// Stand-in for Minecraft: net.minecraft.server.level.ParticleStatus, how many particles the player wants.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
