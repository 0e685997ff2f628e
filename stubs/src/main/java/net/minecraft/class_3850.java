// Stand-in for Minecraft's VillagerData: a villager's type and profession.
package net.minecraft;

public record class_3850(class_3854 type, class_3852 profession) {
	public class_3854 method_16919() {
		return type;
	}

	public class_3852 method_16924() {
		return profession;
	}
}
