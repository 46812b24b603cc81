// Stand-in for Minecraft: Blender (the stand-in blends no old chunks).
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() { return EMPTY; }
}
