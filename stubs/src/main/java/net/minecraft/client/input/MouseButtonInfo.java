// Stand-in for Minecraft: net.minecraft.client.input.MouseButtonInfo, which mouse button (0 is the left) and the modifier keys held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
