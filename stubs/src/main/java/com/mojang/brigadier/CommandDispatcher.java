// Stand-in for Brigadier: com.mojang.brigadier.CommandDispatcher, holds the command tree, parses a
// command line against it (literals, typed arguments with bounds, requirements) and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public ParseResults<S> parse(String input, S source) {
        return descend(root, input, 0, source, new LinkedHashMap<>());
    }

    /**
     * Unlike Brigadier, redirects, forks and result consumers are not handled: the command of the
     * node reached is run once, and its own return value is the result.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
        Command<S> command = parse.node().getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown command", parse.input(), parse.cursor());
        return command.run(new CommandContext<>(parse.source(), parse.input(), parse.arguments()));
    }

    /**
     * Parses from {@code node} at {@code cursor}: a literal child matching the next word is tried
     * alone, else every argument child the source may use, in order. The first path that reads the
     * whole line wins; otherwise the path that got furthest reports its error.
     */
    private ParseResults<S> descend(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments) {
        if (cursor >= input.length()) return new ParseResults<>(source, input, node, cursor, arguments, null);
        StringReader at = new StringReader(input);
        at.setCursor(cursor);
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.matches(at)) {
                candidates = List.of(child);
                break;
            }
            if (!(child instanceof LiteralCommandNode)) candidates.add(child);
        }
        ParseResults<S> furthest = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                if (firstError == null) firstError = e;
                continue;
            }
            int next = reader.canRead() ? reader.getCursor() + 1 : reader.getCursor();
            ParseResults<S> result = descend(child, input, next, source, args);
            if (result.getError() == null) return result;
            if (furthest == null || result.cursor() > furthest.cursor()) furthest = result;
        }
        if (furthest != null) return furthest;
        CommandSyntaxException error = firstError != null ? firstError
                : new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, cursor);
        return new ParseResults<>(source, input, node, cursor, arguments, error);
    }
}
