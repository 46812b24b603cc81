// Stand-in for Minecraft: MobSpawnSettings (the stand-in spawns no mobs).
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
}
