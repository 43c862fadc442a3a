// Stand-in for Bukkit's ChatColor (org.bukkit): the legacy colour codes the plugin puts in front of chat text.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e');

    /** The section sign that starts every legacy colour code. */
    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Text without its colour codes, as a plain console or chat line shows it. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll(COLOR_CHAR + "[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }
}
