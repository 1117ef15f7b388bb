/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.CommandDispatcher) (no registry here serves it). */
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/** Holds the command tree; a line runs the command of the deepest node that it matches. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Incorrect argument for command: " + input);
                reader.setCursor(reader.getCursor() + 1);
            }
            CommandNode<S> next = null;
            // Follows the first child that parses, in the order added, and never backtracks;
            // Brigadier prefers a matching literal and tries other branches.
            for (CommandNode<S> child : node.getChildren()) {
                if (child.parse(reader, arguments)) {
                    next = child;
                    break;
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
