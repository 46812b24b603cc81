// Stand-in for Minecraft: net.minecraft.client.Camera, where the client looks from.
package net.minecraft.client;


public class Camera {
}
