// Stand-in for the game's Component (net.minecraft.network.chat): chat text, a literal content followed by
// sibling components, with a style. getString() is the plain text of the content and all siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text of this component's own content (without siblings). */
    String contentText();

    List<Component> getSiblings();

    Style getStyle();

    default String getString() {
        StringBuilder text = new StringBuilder(contentText());
        for (Component sibling : getSiblings()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contentText()).setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The text of a translation key from the language files (net.minecraft.locale.Language), arguments filled in. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(net.minecraft.locale.Language.format(key, args));
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
