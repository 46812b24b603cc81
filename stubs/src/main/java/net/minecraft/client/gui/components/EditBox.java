// Stand-in for Minecraft: net.minecraft.client.gui.components.EditBox, a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /** Shortens the text when it is now too long. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changed(value.substring(0, maxLength));
    }

    /** Replaces the text (cut to the maximum length); the responder hears of it, changed or not. */
    public void setValue(String text) {
        changed(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    private void changed(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }
}
