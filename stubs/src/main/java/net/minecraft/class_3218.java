// Stand-in for Minecraft's ServerWorld: players, entity lookup and spawning, saved states, and the
// world tick.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
	private final MinecraftServer server;
	private final class_26 persistentStateManager;

	public class_3218(MinecraftServer server, class_5321<class_1937> key, Path dataDirectory, long seed) {
		super(key, false, seed);
		this.server = server;
		this.persistentStateManager = new class_26(dataDirectory);
	}

	public List<class_3222> method_18766(Predicate<? super class_3222> predicate) {
		List<class_3222> players = new ArrayList<>();
		for (class_1297 entity : entities) {
			if (entity instanceof class_3222 player && !player.method_31481() && predicate.test(player)) {
				players.add(player);
			}
		}
		return players;
	}

	public class_1297 method_14190(UUID uuid) {
		return entities.stream().filter(entity -> entity.method_5667().equals(uuid) && !entity.method_31481()).findFirst().orElse(null);
	}

	public boolean method_8649(class_1297 entity) {
		if (method_14190(entity.method_5667()) != null) {
			return false;
		}
		entities.add(entity);
		return true;
	}

	public List<class_1297> entities() {
		return entities;
	}

	public java.util.Map<class_2338, class_2680> blocks() {
		return blocks;
	}

	public class_26 method_17983() {
		return persistentStateManager;
	}

	public MinecraftServer method_8503() {
		return server;
	}

	public void setTime(long time, long timeOfDay, boolean raining) {
		this.time = time;
		this.timeOfDay = timeOfDay;
		this.raining = raining;
	}

	/**
	 * Advances the clocks, ticks every entity in a loaded chunk, and drops the ones that left the
	 * world.
	 */
	public void method_18765() {
		time++;
		// Day time always advances here, whereas Minecraft advances it only while the
		// doDaylightCycle game rule is on.
		timeOfDay++;
		for (class_1297 entity : List.copyOf(entities)) {
			if (!entity.method_31481() && method_22340(entity.method_24515())) {
				entity.method_5773();
			}
		}
		entities.removeIf(class_1297::method_31481);
	}
}
