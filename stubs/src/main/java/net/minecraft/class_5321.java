// Stand-in for Minecraft's RegistryKey: a registry id paired with a value id.
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 method_29177) {
	public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) {
		return new class_5321<>(registry.method_29177(), value);
	}

	static <T> class_5321<class_2378<T>> ofRegistry(String id) {
		return new class_5321<>(class_2960.method_60655("minecraft", "root"), class_2960.method_60654(id));
	}
}
