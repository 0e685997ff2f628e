// Stand-in for Minecraft's VillagerType: a villager's biome type, registered by id on first use.
package net.minecraft;

public final class class_3854 {
	public static final class_3854 field_17073 = byId(class_2960.method_60654("minecraft:plains"));

	private class_3854() {
	}

	public static synchronized class_3854 byId(class_2960 id) {
		class_3854 type = class_7923.field_41194.get(id);
		return type != null ? type : class_7923.field_41194.register(id, new class_3854());
	}

	@Override
	public String toString() {
		return String.valueOf(class_7923.field_41194.method_10221(this));
	}
}
