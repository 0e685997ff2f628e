// Stand-in for Minecraft's Registry: values mapped to their ids, both ways, and the data packs'
// tags.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_2378<T> {
	private final Map<class_2960, T> byId = new LinkedHashMap<>();
	private final Map<T, class_2960> ids = new LinkedHashMap<>();
	private Map<class_2960, Set<class_2960>> tags = Map.of();

	/**
	 * Null for a value that was never registered.
	 */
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

	/**
	 * The ids in each tag, as the data packs list them; replaced on every reload.
	 */
	public void setTags(Map<class_2960, Set<class_2960>> tags) {
		this.tags = Map.copyOf(tags);
	}

	boolean isIn(T value, class_6862<T> tag) {
		return tags.getOrDefault(tag.id(), Set.of()).contains(ids.get(value));
	}
}
