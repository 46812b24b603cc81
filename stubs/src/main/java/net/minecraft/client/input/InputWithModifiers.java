// Stand-in for Minecraft: net.minecraft.client.input.InputWithModifiers, an input that carries the modifier keys held with it.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();

    /** Shift is GLFW's first modifier bit. */
    default boolean hasShiftDown() { return (modifiers() & 1) != 0; }
}
