// Stand-in for Minecraft's Entity: identity, position, name, world and NBT saving.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
	private final class_1299<?> type;
	private final class_1937 world;
	private final int id = NEXT_ID.getAndIncrement();
	private final class_5819 random;
	private UUID uuid;
	private class_243 pos = new class_243(0.0D, 0.0D, 0.0D);
	private class_2561 customName;
	private boolean removed;

	protected class_1297(class_1299<?> type, class_1937 world) {
		this.type = type;
		this.world = world;
		this.random = new class_5819(world.random.method_43055());
		// Built from two raw random longs, so version bits are unset, unlike Minecraft, which
		// gives each entity a version 4 UUID.
		this.uuid = new UUID(world.random.method_43055(), world.random.method_43055());
	}

	public UUID method_5667() {
		return uuid;
	}

	public void method_5826(UUID uuid) {
		this.uuid = uuid;
	}

	public int method_5628() {
		return id;
	}

	public class_2338 method_24515() {
		return class_2338.ofFloored(pos);
	}

	public class_243 method_19538() {
		return pos;
	}

	public void method_5814(double x, double y, double z) {
		this.pos = new class_243(x, y, z);
	}

	public class_238 method_5829() {
		double half = type.width() / 2.0D;
		return new class_238(pos.field_1352 - half, pos.field_1351, pos.field_1350 - half,
				pos.field_1352 + half, pos.field_1351 + type.height(), pos.field_1350 + half);
	}

	public double method_5858(class_1297 other) {
		return pos.method_1025(other.pos);
	}

	public double method_5707(class_243 point) {
		return pos.method_1025(point);
	}

	public boolean method_5805() {
		return !removed;
	}

	public boolean method_31481() {
		return removed;
	}

	public void method_31472() {
		removed = true;
	}

	public boolean method_16914() {
		return customName != null;
	}

	public class_2561 method_5797() {
		return customName;
	}

	public void method_5665(class_2561 name) {
		this.customName = name;
	}

	public class_2561 method_5477() {
		return customName != null ? customName : class_2561.method_43470(type.name());
	}

	public class_1299<?> method_5864() {
		return type;
	}

	public class_1937 method_37908() {
		return world;
	}

	public class_5819 method_59922() {
		return random;
	}

	/**
	 * One game tick of this entity.
	 */
	public void method_5773() {
	}

	/**
	 * Writes the common data, then the subclass's own through method_5652.
	 */
	public class_2487 method_5647(class_2487 nbt) {
		// Writes X, Y, Z and a plain-text CustomName, unlike Minecraft, which stores position as a
		// Pos list and the name as serialized text.
		nbt.method_10582("id", class_7923.field_41177.method_10221(type).toString());
		nbt.method_25927("UUID", uuid);
		nbt.method_10549("X", pos.field_1352);
		nbt.method_10549("Y", pos.field_1351);
		nbt.method_10549("Z", pos.field_1350);
		if (customName != null) {
			nbt.method_10582("CustomName", customName.getString());
		}
		method_5652(nbt);
		return nbt;
	}

	public void method_5651(class_2487 nbt) {
		uuid = nbt.method_25926("UUID");
		method_5814(nbt.method_10574("X"), nbt.method_10574("Y"), nbt.method_10574("Z"));
		customName = nbt.method_10545("CustomName") ? class_2561.method_43470(nbt.method_10558("CustomName")) : null;
		method_5749(nbt);
	}

	protected abstract void method_5652(class_2487 nbt);

	protected abstract void method_5749(class_2487 nbt);
}
