// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses text against it, runs and completes commands.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Redirects, forks and result consumers are not handled; execute runs the command of the last
 * matched node once and returns its value, whereas Brigadier supports all three.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getInput();
        StringReader at = new StringReader(input);
        at.setCursor(parse.getCursor());
        // With unread input left, the first error met while parsing is thrown even when several
        // children failed; Brigadier rethrows a collected error only when exactly one child
        // failed, and otherwise throws an unknown-command or unknown-argument error.
        if (parse.getCursor() < input.length()) {
            if (parse.getError() != null) throw parse.getError();
            if (parse.getNode() == root) throw at.error("Unknown or incomplete command, see below for error");
            throw at.error("Incorrect argument for command");
        }
        Command<S> command = parse.getNode().getCommand();
        if (command == null) throw at.error("Unknown or incomplete command, see below for error");
        return command.run(new CommandContext<>(parse.getSource(), input, parse.getArguments()));
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), source, new LinkedHashMap<>());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevantChildren(node, reader)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof ArgumentCommandNode<S, ?> arg) {
                    args.put(arg.getName(), arg.getType().parse(reader));
                } else {
                    reader.setCursor(start + child.getName().length());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                continue;
            }
            ParseResults<S> result;
            if (reader.canRead() && !child.getChildren().isEmpty()) {
                reader.skip();
                result = parseNodes(child, reader, source, args);
                if (result.getNode() == child) result = new ParseResults<>(source, reader.getString(), child,
                        result.getCursor() - 1, args, result.getError());
            } else {
                result = new ParseResults<>(source, reader.getString(), child, reader.getCursor(), args, null);
            }
            if (best == null || result.getCursor() > best.getCursor()) best = result;
        }
        if (best != null) return best;
        return new ParseResults<>(source, reader.getString(), node, start == 0 ? 0 : start, arguments, error);
    }

    /** A literal matching the next word wins over the other children, as in Brigadier. */
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int end = rest.indexOf(' ');
        String word = end < 0 ? rest : rest.substring(0, end);
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S>) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?>) arguments.add(child);
        }
        return arguments;
    }

    /** Completions for the last (possibly empty) word of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getInput();
        S source = parse.getSource();
        // Only the text after the last space is completed, found by splitting on spaces rather
        // than from the parsed nodes as Brigadier does, so a quoted argument containing spaces is
        // split here.
        int start = input.lastIndexOf(' ') + 1;
        CommandNode<S> parent = root;
        Map<String, Object> args = new LinkedHashMap<>();
        if (start > 0) {
            ParseResults<S> prefix = parse(input.substring(0, start - 1), source);
            if (prefix.getCursor() != start - 1 || prefix.getNode() == root) {
                return CompletableFuture.completedFuture(new Suggestions(start, List.of()));
            }
            parent = prefix.getNode();
            args = prefix.getArguments();
        }
        String remaining = input.substring(start).toLowerCase();
        CommandContext<S> context = new CommandContext<>(source, input, args);
        List<String> texts = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase().startsWith(remaining)) texts.add(literal.getLiteral());
            } else if (child instanceof ArgumentCommandNode<S, ?> arg && arg.getCustomSuggestions() != null) {
                try {
                    texts.addAll(arg.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(input, start))
                            .join().getList());
                } catch (CommandSyntaxException ignored) {
                    // an argument that cannot suggest here offers nothing
                }
            }
        }
        SuggestionsBuilder all = new SuggestionsBuilder(input, start);
        for (String t : texts) all.suggest(t);
        return all.buildFuture();
    }
}
