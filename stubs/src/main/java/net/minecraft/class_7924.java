// Stand-in for Minecraft's RegistryKeys: the keys of the registries the mod names.
package net.minecraft;

public final class class_7924 {
	public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.ofRegistry("minecraft:dimension");
	public static final class_5321<class_2378<class_52>> field_50079 = class_5321.ofRegistry("minecraft:loot_table");
	public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.ofRegistry("minecraft:block");
	public static final class_5321<class_2378<class_1299<?>>> field_41266 = class_5321.ofRegistry("minecraft:entity_type");

	private class_7924() {
	}
}
