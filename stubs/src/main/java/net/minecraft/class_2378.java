// Stand-in for Minecraft's Registry: values mapped to their ids, both ways.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2378<T> {
	private final Map<class_2960, T> byId = new LinkedHashMap<>();
	private final Map<T, class_2960> ids = new LinkedHashMap<>();

	/** Null for a value that was never registered. */
	public class_2960 method_10221(T value) {
		return ids.get(value);
	}

	public T get(class_2960 id) {
		return byId.get(id);
	}

	public synchronized <V extends T> V register(class_2960 id, V value) {
		byId.put(id, value);
		ids.put(value, id);
		return value;
	}
}
