/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.tree.CommandNode) (no registry here serves it). */
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A literal word or an argument, with the command it runs and the nodes after it. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public List<CommandNode<S>> getChildren() { return children; }

    public void addChild(CommandNode<S> node) {
        children.removeIf(c -> c.name.equals(node.name) && c.type == null && node.type == null);
        children.add(node);
    }

    /** Reads this node's part of the line; false when it does not match. */
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        if (type == null) {
            String word = reader.readUnquotedString();
            if (word.equals(name)) return true;
        } else {
            try {
                Object value = type.parse(reader);
                if (reader.getCursor() > start) {
                    arguments.put(name, value);
                    return true;
                }
            } catch (CommandSyntaxException ignored) {}
        }
        reader.setCursor(start);
        return false;
    }
}
