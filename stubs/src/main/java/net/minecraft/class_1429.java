// Stand-in for Minecraft's AnimalEntity: a passive animal that can be leashed and bred.
package net.minecraft;

public class class_1429 extends class_1296 {
	private boolean leashed;

	public class_1429(class_1299<? extends class_1429> type, class_1937 world) {
		super(type, world);
	}

	public boolean method_60953() {
		return leashed;
	}

	@Override
	public class_1296 method_7225(class_3218 world, class_1296 mate) {
		class_1296 child = (class_1296) method_5864().method_5883(world);
		child.method_5614(-24000);
		return child;
	}
}
