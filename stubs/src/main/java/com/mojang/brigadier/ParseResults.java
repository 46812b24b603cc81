// Stand-in for Brigadier: com.mojang.brigadier.ParseResults, how far a command line parsed: the node
// it reached with its arguments, or the error that stopped it.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public class ParseResults<S> {
    private final S source;
    private final String input;
    private final CommandNode<S> node;
    private final int cursor;
    private final Map<String, Object> arguments;
    private final CommandSyntaxException error;

    ParseResults(S source, String input, CommandNode<S> node, int cursor, Map<String, Object> arguments, CommandSyntaxException error) {
        this.source = source;
        this.input = input;
        this.node = node;
        this.cursor = cursor;
        this.arguments = arguments;
        this.error = error;
    }

    S source() {
        return source;
    }

    String input() {
        return input;
    }

    CommandNode<S> node() {
        return node;
    }

    int cursor() {
        return cursor;
    }

    Map<String, Object> arguments() {
        return arguments;
    }

    /** The error that stopped the parse, or null when the whole line parsed. */
    public CommandSyntaxException getError() {
        return error;
    }
}
