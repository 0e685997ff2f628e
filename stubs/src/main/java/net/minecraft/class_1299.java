// Stand-in for Minecraft's EntityType: id, display name, size, tags and how to create one.
package net.minecraft;

import java.util.function.BiFunction;

public final class class_1299<T extends class_1297> {
	public static final class_1299<class_1646> VILLAGER = register("villager", 0.6D, 1.95D, class_1646::new);
	public static final class_1299<class_1588> ZOMBIE = register("zombie", 0.6D, 1.95D, class_1588::new);
	public static final class_1299<class_1429> CHICKEN = register("chicken", 0.4D, 0.7D, class_1429::new);
	public static final class_1299<class_1429> PIG = register("pig", 0.9D, 0.9D, class_1429::new);
	public static final class_1299<class_1429> COW = register("cow", 0.9D, 1.4D, class_1429::new);
	public static final class_1299<class_1429> FROG = register("frog", 0.5D, 0.5D, class_1429::new);
	public static final class_1299<class_1321> PARROT = register("parrot", 0.5D, 0.9D, class_1321::new);
	public static final class_1299<class_1429> AXOLOTL = register("axolotl", 0.75D, 0.42D, class_1429::new);
	public static final class_1299<class_1542> ITEM = register("item", 0.25D, 0.25D,
			(type, world) -> new class_1542(world, 0.0D, 0.0D, 0.0D, class_1799.field_8037));
	public static final class_1299<class_3222> PLAYER = register("player", 0.6D, 1.8D, null);
	private final String name;
	private final double width;
	private final double height;
	private final BiFunction<class_1299<T>, class_1937, T> factory;

	private class_1299(String name, double width, double height, BiFunction<class_1299<T>, class_1937, T> factory) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.factory = factory;
	}

	private static <T extends class_1297> class_1299<T> register(String path, double width, double height,
			BiFunction<class_1299<T>, class_1937, T> factory) {
		// A capitalized id, so villager gives Villager, whereas Minecraft names entity types with
		// translation keys.
		String name = Character.toUpperCase(path.charAt(0)) + path.substring(1);
		return class_7923.field_41177.register(class_2960.method_60655("minecraft", path), new class_1299<>(name, width, height, factory));
	}

	/**
	 * The registered type with this id, or null.
	 */
	public static class_1299<?> byId(class_2960 id) {
		return class_7923.field_41177.get(id);
	}

	public boolean method_20210(class_6862<class_1299<?>> tag) {
		return class_7923.field_41177.isIn(this, tag);
	}

	/**
	 * A null factory, as for the player type, throws NullPointerException here, whereas
	 * Minecraft's create returns null.
	 */
	public T method_5883(class_1937 world) {
		return factory.apply(this, world);
	}

	String name() {
		return name;
	}

	double width() {
		return width;
	}

	double height() {
		return height;
	}
}
