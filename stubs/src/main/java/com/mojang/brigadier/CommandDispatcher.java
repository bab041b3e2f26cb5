// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree, parses a
// command line into nodes and arguments (literals tried before arguments, backtracking on failure)
// and runs the command of the last node.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /** Parses and runs the input (without a leading '/'); returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>());
        return parsed.command().run(new CommandContext<>(source, parsed.arguments()));
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {
    }

    private Parsed<S> parseNodes(CommandNode<S> node, StringReader original, S source,
                                 Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        // Brigadier tries only the literal child named by the next word, or else only the argument
        // children, and ranks every parse that succeeds. This loop instead falls back to argument
        // children after a matching literal fails further down, and returns the first full match.
        for (CommandNode<S> child : node.getOrderedChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException exception) {
                if (error == null) {
                    error = exception;
                }
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) {
                    return new Parsed<>(child.getCommand(), childArguments);
                }
                if (error == null) {
                    error = UNKNOWN_COMMAND.createWithContext(reader);
                }
                continue;
            }
            reader.skip();
            try {
                return parseNodes(child, reader, source, childArguments);
            } catch (CommandSyntaxException exception) {
                if (error == null) {
                    error = exception;
                }
            }
        }
        throw error != null ? error : UNKNOWN_COMMAND.createWithContext(original);
    }
}
