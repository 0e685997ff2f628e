// Stand-in for Minecraft's PersistentState: world data saved as NBT when marked dirty.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class class_18 {
	private boolean dirty;

	public void method_80() {
		dirty = true;
	}

	public boolean method_79() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

	/**
	 * How to create a state, and how to read one from saved NBT.
	 */
	public record class_8645<T extends class_18>(Supplier<T> constructor, BiFunction<class_2487, class_7225.class_7874, T> deserializer,
			class_4284 type) {
	}
}
