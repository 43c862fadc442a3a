// Stand-in for brigadier's CommandDispatcher (com.mojang.brigadier): holds the registered command trees and runs
// an input line (space-separated words, no leading '/') against them for a source.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** Adds a root command; a root with the same literal is replaced. */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /**
     * Parses the input against the trees and runs the command of the node it ends on, returning that command's
     * result. At each step a literal child naming the word is the only candidate, otherwise the argument
     * children are tried in order; nodes whose requirement the source fails are skipped.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(input, 0, new ArrayList<>(roots.values()), source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> parse(String input, int start, Collection<ArgumentBuilder<S, ?>> children, S source,
                             Map<String, Object> arguments) throws CommandSyntaxException {
        int end = input.indexOf(' ', start);
        if (end < 0) {
            end = input.length();
        }
        String word = input.substring(start, end);
        List<ArgumentBuilder<S, ?>> candidates = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                candidates = List.of(child);
                break;
            }
            if (child instanceof RequiredArgumentBuilder) {
                candidates.add(child);
            }
        }
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> candidate : candidates) {
            if (!candidate.getRequirement().test(source)) {
                continue;
            }
            Map<String, Object> branch = new LinkedHashMap<>(arguments);
            try {
                if (candidate instanceof RequiredArgumentBuilder<?, ?> argument) {
                    try {
                        branch.put(argument.getName(), argument.getType().parse(word));
                    } catch (CommandSyntaxException e) {
                        throw new CommandSyntaxException(e.getRawMessage(), input, start);
                    }
                }
                Command<S> command;
                if (end == input.length()) {
                    command = candidate.getCommand();
                    if (command == null) {
                        throw new CommandSyntaxException("Unknown or incomplete command", input, end);
                    }
                } else {
                    command = parse(input, end + 1, candidate.getArguments(), source, branch);
                }
                arguments.putAll(branch);
                return command;
            } catch (CommandSyntaxException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        throw new CommandSyntaxException(start == 0 ? "Unknown command" : "Incorrect argument for command",
            input, start);
    }
}
