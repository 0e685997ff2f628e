// Stand-in for Minecraft's ItemEntity: an item stack lying in the world.
package net.minecraft;

public class class_1542 extends class_1297 {
	private class_1799 stack;

	public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
		super(class_1299.ITEM, world);
		this.stack = stack;
		method_5814(x, y, z);
	}

	/**
	 * The mod sets the default pickup delay; nothing in the stand-in picks items up.
	 */
	public void method_6988() {
	}

	public class_1799 method_6983() {
		return stack;
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		nbt.method_10582("Item", stack.itemId().toString());
		nbt.method_10569("Count", stack.method_7947());
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		stack = new class_1799(class_2960.method_60654(nbt.method_10558("Item")), nbt.method_10550("Count"));
	}
}
