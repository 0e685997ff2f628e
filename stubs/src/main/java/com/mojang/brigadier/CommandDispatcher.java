// Stand-in for Brigadier's CommandDispatcher: registered command trees, and running a typed line
// through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

	public void register(LiteralArgumentBuilder<S> command) {
		roots.put(command.getLiteral(), command);
	}

	/**
	 * Walks the words down the tree; nodes whose requirement fails are invisible, so the line reads
	 * as unknown. A literal match wins over an argument that fails to parse.
	 */
	public int execute(String input, S source) throws CommandSyntaxException {
		String[] words = input.trim().split("\\s+");
		Map<String, Object> arguments = new HashMap<>();
		ArgumentBuilder<S, ?> node = roots.get(words[0]);
		if (node == null || !node.getRequirement().test(source)) {
			throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		}
		for (int i = 1; i < words.length; i++) {
			node = child(node.getArguments(), words[i], arguments, source, input);
		}
		if (node.getCommand() == null) {
			throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		}
		return node.getCommand().run(new CommandContext<>(source, arguments));
	}

	private ArgumentBuilder<S, ?> child(List<ArgumentBuilder<S, ?>> children, String word, Map<String, Object> arguments, S source, String input)
			throws CommandSyntaxException {
		CommandSyntaxException failure = null;
		for (ArgumentBuilder<S, ?> child : children) {
			if (!child.getRequirement().test(source)) {
				continue;
			}
			try {
				if (child.accepts(word, arguments)) {
					return child;
				}
			} catch (CommandSyntaxException exception) {
				failure = exception;
			}
		}
		throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command: " + input);
	}
}
