// Stand-in for Minecraft's Registries: the registries the mod reads ids from.
package net.minecraft;

public final class class_7923 {
	public static final class_2378<class_2248> field_41175 = new class_2378<>();
	public static final class_2378<class_1299<?>> field_41177 = new class_2378<>();
	public static final class_2378<class_3854> field_41194 = new class_2378<>();
	public static final class_2378<class_3852> field_41195 = new class_2378<>();

	private class_7923() {
	}
}
