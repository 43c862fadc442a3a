// Stand-in for brigadier's ArgumentType (com.mojang.brigadier.arguments): turns one space-separated word of the
// input into an argument value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
