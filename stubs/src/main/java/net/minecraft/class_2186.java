// Stand-in for Minecraft's EntityArgumentType: one entity named by player name, custom name or
// UUID.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class class_2186 implements ArgumentType<String> {
	private class_2186() {
	}

	public static class_2186 method_9309() {
		return new class_2186();
	}

	/**
	 * Parses like method_9309; method_9315 then insists on a player.
	 */
	public static class_2186 method_9305() {
		return new class_2186();
	}

	@Override
	public String parse(String word) {
		return word;
	}

	public static class_1297 method_9313(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
		class_1297 entity = context.getSource().method_9225().method_8503().findEntity(context.getArgument(name, String.class));
		if (entity == null) {
			throw new CommandSyntaxException("No entity was found");
		}
		return entity;
	}

	public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
		try {
			if (method_9313(context, name) instanceof class_3222 player) {
				return player;
			}
		} catch (CommandSyntaxException ignored) {
			// Reported below with the player wording.
		}
		throw new CommandSyntaxException("No player was found");
	}
}
