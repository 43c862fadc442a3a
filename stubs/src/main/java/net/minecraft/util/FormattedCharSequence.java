// Stand-in for the game's FormattedCharSequence (net.minecraft.util): one wrapped line of styled text made by Font.split.
package net.minecraft.util;

public final class FormattedCharSequence {
    private final String text;
    private final boolean bold;

    public FormattedCharSequence(String text, boolean bold) {
        this.text = text;
        this.bold = bold;
    }

    public String text() {
        return text;
    }

    public boolean bold() {
        return bold;
    }
}
