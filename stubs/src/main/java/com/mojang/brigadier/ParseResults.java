// Stand-in for Brigadier's ParseResults: how far a command text matched the tree, with the arguments read so far.
package com.mojang.brigadier;

import java.util.Map;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    private final S source;
    private final String input;
    private final CommandNode<S> node;
    private final int cursor;
    private final Map<String, Object> arguments;
    private final CommandSyntaxException error;

    ParseResults(S source, String input, CommandNode<S> node, int cursor, Map<String, Object> arguments,
            CommandSyntaxException error) {
        this.source = source;
        this.input = input;
        this.node = node;
        this.cursor = cursor;
        this.arguments = arguments;
        this.error = error;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    /** The last node matched (the root when nothing matched). */
    public CommandNode<S> getNode() {
        return node;
    }

    /** How much of the input was matched. */
    public int getCursor() {
        return cursor;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    /** Why the next part of the input did not match, if it did not. */
    public CommandSyntaxException getError() {
        // Brigadier keeps one exception per failed node; this keeps only one.
        return error;
    }
}
