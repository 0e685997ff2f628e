// Stand-in for Minecraft's ServerPlayerEntity: a named, offline-mode player whose messages the
// stand-in server prints.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_3222 extends class_1657 {
	private final String name;

	public class_3222(class_3218 world, String name) {
		super(class_1299.PLAYER, world);
		this.name = name;
		method_5826(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public class_2561 method_5477() {
		return class_2561.method_43470(name);
	}

	/**
	 * Prints to the console, where Minecraft sends the message to the player's client.
	 */
	@Override
	public void method_7353(class_2561 message, boolean overlay) {
		((class_3218) method_37908()).method_8503().print("[" + name + (overlay ? " action bar] " : " chat] ") + message.getString());
	}
}
