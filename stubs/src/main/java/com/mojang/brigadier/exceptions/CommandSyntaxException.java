// Stand-in for brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions): an unknown or incomplete
// command or a bad argument, with a readable message pointing at the place in the input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, without the position in the input. */
    public String getRawMessage() {
        return message;
    }

    /** The message, then "at position N: ...<input up to N><--[HERE]" when the input is known. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return message;
        }
        int from = Math.max(0, cursor - 10);
        return message + " at position " + cursor + ": " + (from > 0 ? "..." : "")
            + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
