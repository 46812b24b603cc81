// Stand-in for Minecraft: net.minecraft.client.gui.screens.Screen, a screen whose widgets code can lay out, find and use.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sizes the screen and lays out its widgets afresh. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        children.clear();
    }

    public List<? extends GuiEventListener> children() { return children; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    /** A click goes to the first widget under it; one that takes it gets the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : children) {
            if (!child.isMouseOver(event.x(), event.y())) continue;
            // The click may lay the screen out afresh, so the list is not walked further.
            if (child.mouseClicked(event, doubleClick)) setFocused(child);
            return true;
        }
        return false;
    }

    /** Moving the mouse with the left button held after a click drags the focused widget. */
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child instanceof AbstractWidget w) w.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void tick() {
    }

    /** Called when the screen is closed or replaced. */
    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() { return true; }
}
