// Stand-in for Minecraft's World: time, weather, blocks and the entities in it.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class class_1937 {
	/**
	 * Chunks within this many chunks of the spawn at 0,0 stay loaded.
	 */
	private static final int LOADED_CHUNK_RADIUS = 32;
	/**
	 * Chunks within this many chunks of a player are loaded (the server's view distance).
	 */
	private static final int VIEW_DISTANCE = 10;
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

	/**
	 * Night is when the sky's darkness reaches 4, as the host computes it from the sky angle and
	 * the rain: about 12542 to 23460 in clear weather, from about 12010 in rain.
	 */
	public boolean method_23886() {
		double days = timeOfDay / 24000.0D - 0.25D;
		double dayFraction = days - Math.floor(days);
		float skyAngle = (float) (dayFraction * 2.0D + (0.5D - Math.cos(dayFraction * Math.PI) / 2.0D)) / 3.0F;
		double light = 0.5D + 2.0D * Math.max(-0.25D, Math.min(0.25D, Math.cos(skyAngle * (Math.PI * 2.0D))));
		double rain = raining ? 1.0D - 5.0D / 16.0D : 1.0D;
		return (int) ((1.0D - light * rain) * 11.0D) >= 4;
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

	/**
	 * True in the spawn area and within the view distance of a player.
	 */
	public boolean method_22340(class_2338 pos) {
		int chunkX = pos.method_10263() >> 4;
		int chunkZ = pos.method_10260() >> 4;
		if (Math.abs(chunkX) <= LOADED_CHUNK_RADIUS && Math.abs(chunkZ) <= LOADED_CHUNK_RADIUS) {
			return true;
		}
		for (class_1297 entity : entities) {
			if (entity instanceof class_3222 && !entity.method_31481()
					&& Math.abs((entity.method_24515().method_10263() >> 4) - chunkX) <= VIEW_DISTANCE
					&& Math.abs((entity.method_24515().method_10260() >> 4) - chunkZ) <= VIEW_DISTANCE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when no block stands anywhere above the position.
	 */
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
