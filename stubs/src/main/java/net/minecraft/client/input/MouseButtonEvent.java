// Stand-in for Minecraft: net.minecraft.client.input.MouseButtonEvent, a mouse button pressed, dragged or let go at a point of the scaled GUI.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() { return buttonInfo.button(); }

    @Override
    public int modifiers() { return buttonInfo.modifiers(); }
}
