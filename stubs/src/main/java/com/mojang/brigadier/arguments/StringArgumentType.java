// Stand-in for brigadier's StringArgumentType (com.mojang.brigadier.arguments): the single-word string argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    /** One word of the characters 0-9, A-Z, a-z, '_', '-', '.' and '+'. */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected a word");
        }
        for (char c : word.toCharArray()) {
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+')) {
                // Brigadier's word reader stops at such a character instead, and the dispatcher
                // then fails on the trailing data.
                throw new CommandSyntaxException("Invalid character '" + c + "' in word '" + word + "'");
            }
        }
        return word;
    }
}
