// Stand-in for Minecraft: net.minecraft.client.gui.components.AbstractSliderButton, a slider over 0..1.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** A click puts the handle where it lands; a drag carries it along. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    /** The handle is 8 wide, so its middle runs from 4 in from the left end to 4 in from the right. */
    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    /** A new value is applied only when it differs; the label follows either way. */
    private void setValue(double newValue) {
        double old = value;
        value = Mth.clamp(newValue, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
