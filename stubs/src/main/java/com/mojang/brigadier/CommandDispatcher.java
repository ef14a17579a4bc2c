// Stand-in for Brigadier's CommandDispatcher: literal commands without arguments, run by their
// first word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> commands = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command);
    }

    /** Runs the command named by the line's first word and returns its result. */
    public int execute(String input, S source) {
        String name = input.trim().split("\\s+", 2)[0];
        LiteralArgumentBuilder<S> command = commands.get(name);
        if (command == null || command.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + name);
        }
        return command.getCommand().run(new CommandContext<>(source));
    }
}
