// Stand-in for the game's Style (net.minecraft.network.chat): the look of a component (colour, bold, italic).
// Immutable; each with*/applyFormat returns a new style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private FontDescription font;

    private Style(Integer color, boolean bold, boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    /** The RGB colour, or null when unset. */
    public Integer getColor() { return color; }
    public boolean isBold() { return bold; }
    public boolean isItalic() { return italic; }

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, bold, italic); }
    public Style withBold(boolean value) { return new Style(color, value, italic); }
    public Style withItalic(boolean value) { return new Style(color, bold, value); }

    /** The font the text is drawn with (null: the default font). */
    public FontDescription getFont() { return font; }

    public Style withFont(FontDescription value) {
        Style style = new Style(color, bold, italic);
        style.font = value;
        return style;
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> format.getColor() == null ? this : withColor(format.getColor());
        };
    }
}
