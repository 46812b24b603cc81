// Stand-in for Minecraft: net.minecraft.client.gui.components.events.GuiEventListener, something on a screen that takes input.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    /** A mouse button pressed at the event's point; true when this took the click. */
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    /** The mouse moved by dragX, dragY to the event's point, its button held since a click this took. */
    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    default void setFocused(boolean focused) {
    }
}
