// Stand-in for Minecraft's VillagerProfession: the professions the mod tells apart.
package net.minecraft;

/**
 * Carries only the id, while Minecraft's profession also holds workstation, item and sound data.
 */
public record class_3852(String comp_818) {
	public static final class_3852 field_17051 = register("none");
	public static final class_3852 field_17052 = register("armorer");
	public static final class_3852 field_17055 = register("cleric");
	public static final class_3852 field_17056 = register("farmer");
	public static final class_3852 field_17057 = register("fisherman");
	public static final class_3852 field_17060 = register("librarian");
	public static final class_3852 field_17062 = register("nitwit");
	public static final class_3852 field_17065 = register("weaponsmith");

	private static class_3852 register(String id) {
		return class_7923.field_41195.register(class_2960.method_60655("minecraft", id), new class_3852(id));
	}
}
