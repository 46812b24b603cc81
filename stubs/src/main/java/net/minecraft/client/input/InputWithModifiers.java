// Stand-in for Minecraft: net.minecraft.client.input.InputWithModifiers, an input that carries the modifier keys held with it.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}
