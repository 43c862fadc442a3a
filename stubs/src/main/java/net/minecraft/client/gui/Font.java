// Stand-in for the game's Font (net.minecraft.client.gui): measures and wraps text with a real Java2D font (DejaVu Sans, 9 px).
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures text with a Java2D font and takes boldness only from the component's own top-level
 * style, unlike the game's Font, which measures its own glyphs and follows the style of each part
 * of the text.
 */
public class Font {
    public final int lineHeight = 9;

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private final java.awt.Font plain = new java.awt.Font("DejaVu Sans", java.awt.Font.PLAIN, 9);
    private final java.awt.Font bold = plain.deriveFont(java.awt.Font.BOLD);

    java.awt.Font awt(boolean isBold) {
        return isBold ? bold : plain;
    }

    static boolean isBold(Component text) {
        return text.getStyle().isBold();
    }

    private int width(String text, boolean isBold) {
        if (text.isEmpty()) return 0;
        return (int) Math.ceil(awt(isBold).getStringBounds(text, FRC).getWidth());
    }

    public int width(String text) {
        return width(text, false);
    }

    public int width(Component text) {
        return width(text.getString(), isBold(text));
    }

    public int width(FormattedCharSequence text) {
        return width(text.text(), text.bold());
    }

    /** The longest start of the text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /** Wraps at spaces (or inside a word longer than the width); newlines always break. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        boolean isBold = isBold(text);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined, isBold) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(new FormattedCharSequence(line, isBold));
                line = word;
                while (width(line, isBold) > maxWidth && line.length() > 1) {
                    int cut = Math.max(1, plainSubstrByWidth(line, maxWidth).length());
                    lines.add(new FormattedCharSequence(line.substring(0, cut), isBold));
                    line = line.substring(cut);
                }
            }
            lines.add(new FormattedCharSequence(line, isBold));
        }
        return lines;
    }
}
