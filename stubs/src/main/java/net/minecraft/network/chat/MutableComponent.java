// Stand-in for Minecraft: net.minecraft.network.chat.MutableComponent, a component that can be styled and extended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String contents() { return text; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style.add(format);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style.add(f);
        return this;
    }

    /**
     * Returns plain text here, while the game's toString gives a debug form such as literal{ON}
     * rather than getString().
     */
    @Override
    public String toString() { return getString(); }
}
