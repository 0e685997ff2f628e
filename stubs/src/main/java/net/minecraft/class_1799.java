// Stand-in for Minecraft's ItemStack: an item id and a count.
package net.minecraft;

public record class_1799(class_2960 itemId, int count) {
	public static final class_1799 field_8037 = new class_1799(class_2960.method_60654("minecraft:air"), 0);

	public boolean method_7960() {
		return count <= 0 || itemId.equals(field_8037.itemId);
	}

	public int method_7947() {
		return count;
	}

	@Override
	public String toString() {
		return count + " " + itemId;
	}
}
