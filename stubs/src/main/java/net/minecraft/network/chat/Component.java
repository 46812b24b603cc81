// Stand-in for Minecraft: net.minecraft.network.chat.Component, a chat text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The own text of this component, without its siblings. */
    String contents();

    List<Component> getSiblings();

    /** Plain text of this component and all its siblings. */
    default String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(contents());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
