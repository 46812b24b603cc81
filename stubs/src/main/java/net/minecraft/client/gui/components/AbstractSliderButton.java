// Stand-in for Minecraft: net.minecraft.client.gui.components.AbstractSliderButton, a slider over 0..1.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Moves the handle (clamped to 0..1); a change applies the value, then the label follows. */
    public void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    /** A click at mouseX puts the handle there. */
    public void onClick(double mouseX, double mouseY) {
        if (active && visible) setValue((mouseX - (getX() + 4)) / (double) (width - 8));
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
