/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.builder.ArgumentBuilder) (no registry here serves it). */
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Keeps no requirement, redirect or fork, unlike Brigadier's builder.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() { return command; }

    public abstract CommandNode<S> build();

    protected CommandNode<S> build(CommandNode<S> node) {
        for (CommandNode<S> child : children) node.addChild(child);
        return node;
    }
}
