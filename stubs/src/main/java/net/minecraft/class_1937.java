// Stand-in for Minecraft's World: time, weather, blocks and the entities in it.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class class_1937 {
	/** Chunks within this many chunks of the spawn at 0,0 are loaded. */
	private static final int LOADED_CHUNK_RADIUS = 32;
	final class_5819 random;
	private final class_5321<class_1937> registryKey;
	private final boolean isClient;
	protected final Map<class_2338, class_2680> blocks = new HashMap<>();
	protected final List<class_1297> entities = new ArrayList<>();
	protected long time;
	protected long timeOfDay;
	protected boolean raining;

	protected class_1937(class_5321<class_1937> registryKey, boolean isClient, long seed) {
		this.registryKey = registryKey;
		this.isClient = isClient;
		this.random = new class_5819(seed);
	}

	public boolean method_8608() {
		return isClient;
	}

	public long method_8510() {
		return time;
	}

	public long method_8532() {
		return timeOfDay;
	}

	public class_5321<class_1937> method_27983() {
		return registryKey;
	}

	public boolean method_8419() {
		return raining;
	}

	public boolean method_23886() {
		long dayTime = timeOfDay % 24000L;
		return dayTime >= 13000L && dayTime < 23000L;
	}

	public class_2680 method_8320(class_2338 pos) {
		return blocks.getOrDefault(pos, class_2246.field_10124.method_9564());
	}

	public boolean method_8501(class_2338 pos, class_2680 state) {
		if (state.method_26215()) {
			return blocks.remove(pos) != null;
		}
		return blocks.put(pos.method_10062(), state) != state;
	}

	public boolean method_22340(class_2338 pos) {
		return Math.abs(pos.method_10263() >> 4) <= LOADED_CHUNK_RADIUS && Math.abs(pos.method_10260() >> 4) <= LOADED_CHUNK_RADIUS;
	}

	/** True when no block stands anywhere above the position. */
	public boolean method_8311(class_2338 pos) {
		return blocks.keySet().stream().noneMatch(other -> other.method_10263() == pos.method_10263()
				&& other.method_10260() == pos.method_10260() && other.method_10264() > pos.method_10264());
	}

	public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
		List<class_1297> found = new ArrayList<>();
		for (class_1297 entity : entities) {
			if (entity != except && !entity.method_31481() && entity.method_5829().method_994(box) && predicate.test(entity)) {
				found.add(entity);
			}
		}
		return found;
	}

	public List<class_1297> method_8335(class_1297 except, class_238 box) {
		return method_8333(except, box, entity -> true);
	}

	public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
		List<T> found = new ArrayList<>();
		for (class_1297 entity : method_8333(null, box, type::isInstance)) {
			if (predicate.test(type.cast(entity))) {
				found.add(type.cast(entity));
			}
		}
		return found;
	}
}
