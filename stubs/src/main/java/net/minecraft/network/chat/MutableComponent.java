// Stand-in for the game's MutableComponent (net.minecraft.network.chat): a component that can be appended
// to and restyled in place.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String contentText() { return text; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style style) {
        // The whole style is replaced in this stub; the game merges the given style over the
        // current one, keeping the fields it leaves unset.
        return setStyle(style);
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style next = style;
        for (ChatFormatting format : formats) {
            next = next.applyFormat(format);
        }
        return setStyle(next);
    }

    @Override
    public String toString() { return getString(); }
}
