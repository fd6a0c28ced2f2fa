// Stand-in for Mojang's com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        // A second registration under the same literal replaces the first here, unlike Brigadier,
        // which merges the new node's children into the existing one.
        root.getArguments().removeIf(node -> node instanceof LiteralArgumentBuilder<?> literal
                && literal.getLiteral().equals(command.getLiteral()));
        root.then(command);
    }

    // Walks the space-separated words down the tree: at each node the first child the source may
    // use and that reads the next word wins (literals are tried before arguments).
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor() + ": " + input);
                reader.skip();
            }
            ArgumentBuilder<S, ?> next = null;
            for (int pass = 0; pass < 2 && next == null; pass++)
                for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                    if ((child instanceof LiteralArgumentBuilder) != (pass == 0) || !child.getRequirement().test(source))
                        continue;
                    int start = reader.getCursor();
                    try {
                        if (child.parse(reader, context) && (!reader.canRead() || reader.peek() == ' ')) {
                            next = child;
                            break;
                        }
                    } catch (CommandSyntaxException ignored) {
                    }
                    reader.setCursor(start);
                }
            if (next == null)
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
        }
        if (node == root || node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(context);
    }
}
