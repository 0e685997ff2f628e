// Stand-in for Minecraft's TameableEntity: an animal that a player may have tamed.
package net.minecraft;

public class class_1321 extends class_1429 {
	private boolean tamed;

	public class_1321(class_1299<? extends class_1321> type, class_1937 world) {
		super(type, world);
	}

	public boolean method_6181() {
		return tamed;
	}
}
