// Stand-in for Minecraft's NbtList: an ordered list of NBT values of one type.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2499 extends java.util.AbstractList<Object> implements class_2520 {
	private final List<Object> values = new ArrayList<>();

	@Override
	public byte method_10711() {
		return 9;
	}

	byte elementType() {
		return values.isEmpty() ? 0 : class_2487.typeOf(values.get(0));
	}

	@Override
	public Object get(int index) {
		return values.get(index);
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public void add(int index, Object value) {
		values.add(index, value);
	}

	/**
	 * An empty compound when the element is not a compound.
	 */
	public class_2487 method_10602(int index) {
		return index >= 0 && index < values.size() && values.get(index) instanceof class_2487 compound ? compound : new class_2487();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		for (Object value : values) {
			if (builder.length() > 1) {
				builder.append(',');
			}
			builder.append(class_2522.write(value));
		}
		return builder.append(']').toString();
	}
}
