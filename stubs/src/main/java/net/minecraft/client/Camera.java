// Stand-in for Minecraft: net.minecraft.client.Camera, where the client looks from.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() { return position; }
    public void setPosition(Vec3 position) { this.position = position; }
}
