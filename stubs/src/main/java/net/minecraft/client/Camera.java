// Stand-in for Minecraft: net.minecraft.client.Camera, where the client looks from.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
}
