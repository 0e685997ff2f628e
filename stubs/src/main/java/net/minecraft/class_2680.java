// Stand-in for Minecraft's BlockState: the state of a placed block.
package net.minecraft;

public class class_2680 {
	private final class_2248 block;

	class_2680(class_2248 block) {
		this.block = block;
	}

	public boolean method_27852(class_2248 other) {
		return block == other;
	}

	public boolean method_26164(class_6862<class_2248> tag) {
		return block.isIn(tag);
	}

	public class_2248 method_26204() {
		return block;
	}

	public boolean method_26215() {
		return block == class_2246.field_10124;
	}
}
