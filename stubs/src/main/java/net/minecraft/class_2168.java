// Stand-in for Minecraft's ServerCommandSource: who runs a command, where, with which permission
// level.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
	private final MinecraftServer server;
	private final class_3218 world;
	private final class_243 position;
	private final class_1297 entity;
	private final int level;

	public class_2168(MinecraftServer server, class_3218 world, class_243 position, class_1297 entity, int level) {
		this.server = server;
		this.world = world;
		this.position = position;
		this.entity = entity;
		this.level = level;
	}

	public boolean method_9259(int level) {
		return this.level >= level;
	}

	public class_3218 method_9225() {
		return world;
	}

	public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
		server.print(feedback.get().getString());
	}

	public void method_9213(class_2561 message) {
		server.print("Error: " + message.getString());
	}

	/**
	 * Null when the source is not a player, such as the console.
	 */
	public class_3222 method_44023() {
		return entity instanceof class_3222 player ? player : null;
	}

	public class_243 method_9222() {
		return position;
	}

	public class_1297 method_9228() {
		return entity;
	}
}
