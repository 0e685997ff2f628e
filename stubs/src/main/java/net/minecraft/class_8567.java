// Stand-in for Minecraft's LootWorldContext: the world and parameters a loot table is rolled with.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_8567 {
	private final class_3218 world;
	private final Map<class_169<?>, Object> parameters;

	private class_8567(class_3218 world, Map<class_169<?>, Object> parameters) {
		this.world = world;
		this.parameters = Map.copyOf(parameters);
	}

	public class_3218 method_51863() {
		return world;
	}

	public static class class_8568 {
		private final class_3218 world;
		private final Map<class_169<?>, Object> parameters = new HashMap<>();

		public class_8568(class_3218 world) {
			this.world = world;
		}

		public <T> class_8568 method_51874(class_169<T> parameter, T value) {
			parameters.put(parameter, value);
			return this;
		}

		/**
		 * Fails when a parameter the type requires is missing.
		 */
		public class_8567 method_51875(class_176 type) {
			for (class_169<?> parameter : type.required()) {
				if (!parameters.containsKey(parameter)) {
					throw new IllegalArgumentException("Missing required loot parameter: " + parameter.name());
				}
			}
			return new class_8567(world, parameters);
		}
	}
}
