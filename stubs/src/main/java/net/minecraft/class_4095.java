// Stand-in for Minecraft's Brain: registered memory modules, each empty or holding a value with an
// optional expiry.
package net.minecraft;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class class_4095<E extends class_1309> {
	private final Map<class_4140<?>, Optional<Memory>> memories = new HashMap<>();

	public class_4095(List<class_4140<?>> modules) {
		modules.forEach(module -> memories.put(module, Optional.empty()));
	}

	public boolean method_18896(class_4140<?> type) {
		return memories.containsKey(type);
	}

	/**
	 * Null when the module is not registered.
	 */
	@SuppressWarnings({"unchecked", "OptionalAssignedToNull"})
	public <U> Optional<U> method_46873(class_4140<U> type) {
		Optional<Memory> memory = memories.get(type);
		return memory == null ? null : memory.map(value -> (U) value.value);
	}

	public <U> void method_18878(class_4140<U> type, U value) {
		method_24525(type, value, Long.MAX_VALUE);
	}

	public <U> void method_24525(class_4140<U> type, U value, long expiry) {
		if (memories.containsKey(type)) {
			memories.put(type, Optional.of(new Memory(value, expiry)));
		}
	}

	public <U> void method_18875(class_4140<U> type) {
		if (memories.containsKey(type)) {
			memories.put(type, Optional.empty());
		}
	}

	/**
	 * Counts every expiring memory down by one tick and forgets those that run out.
	 */
	public void tickMemories() {
		Iterator<Map.Entry<class_4140<?>, Optional<Memory>>> iterator = memories.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<class_4140<?>, Optional<Memory>> entry = iterator.next();
			if (entry.getValue().isPresent() && entry.getValue().get().expiry != Long.MAX_VALUE && --entry.getValue().get().expiry <= 0L) {
				entry.setValue(Optional.empty());
			}
		}
	}

	private static final class Memory {
		private final Object value;
		private long expiry;

		private Memory(Object value, long expiry) {
			this.value = value;
			this.expiry = expiry;
		}
	}
}
