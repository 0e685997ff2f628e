// Stand-in for Minecraft's NbtCompound: named NBT values, written as SNBT text by toString.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_2487 implements class_2520 {
	final Map<String, Object> entries = new LinkedHashMap<>();

	@Override
	public byte method_10711() {
		return 10;
	}

	/**
	 * NBT type of a stored value: 1 byte, 3 int, 4 long, 8 string, 9 list, 10 compound, 11 int
	 * array.
	 */
	static byte typeOf(Object value) {
		if (value instanceof class_2520 element) {
			return element.method_10711();
		}
		return value instanceof Byte ? 1 : value instanceof Integer ? 3 : value instanceof Long ? 4 : value instanceof Double ? 6
				: value instanceof String ? 8 : (byte) 11;
	}

	public void method_10566(String key, class_2520 value) {
		entries.put(key, value);
	}

	public void method_10582(String key, String value) {
		entries.put(key, value);
	}

	public void method_10569(String key, int value) {
		entries.put(key, value);
	}

	public void method_10544(String key, long value) {
		entries.put(key, value);
	}

	public void method_10549(String key, double value) {
		entries.put(key, value);
	}

	public double method_10574(String key) {
		return entries.get(key) instanceof Number number ? number.doubleValue() : 0.0D;
	}

	public void method_10556(String key, boolean value) {
		entries.put(key, (byte) (value ? 1 : 0));
	}

	public void method_25927(String key, UUID uuid) {
		long most = uuid.getMostSignificantBits();
		long least = uuid.getLeastSignificantBits();
		entries.put(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
	}

	public boolean method_25928(String key) {
		return entries.get(key) instanceof int[] array && array.length == 4;
	}

	public UUID method_25926(String key) {
		int[] array = (int[]) entries.get(key);
		return new UUID((long) array[0] << 32 | array[1] & 0xFFFFFFFFL, (long) array[2] << 32 | array[3] & 0xFFFFFFFFL);
	}

	public boolean method_10573(String key, int type) {
		Object value = entries.get(key);
		// There is no special case for type 99, which Minecraft accepts as any numeric type; here
		// a 99 never matches.
		return value != null && typeOf(value) == type;
	}

	public boolean method_10545(String key) {
		return entries.containsKey(key);
	}

	/**
	 * Getters return an empty or zero value when the key is missing or holds another type.
	 */
	public class_2487 method_10562(String key) {
		return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
	}

	public String method_10558(String key) {
		return entries.get(key) instanceof String text ? text : "";
	}

	public int method_10550(String key) {
		return entries.get(key) instanceof Number number ? number.intValue() : 0;
	}

	public long method_10537(String key) {
		return entries.get(key) instanceof Number number ? number.longValue() : 0L;
	}

	public boolean method_10577(String key) {
		return entries.get(key) instanceof Byte value && value != 0;
	}

	public class_2499 method_10554(String key, int type) {
		return entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.elementType() == type) ? list : new class_2499();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			if (builder.length() > 1) {
				builder.append(',');
			}
			// Keys are always wrapped in double quotes; Minecraft leaves plain keys bare, so the
			// text can differ from Minecraft's even where both read back the same.
			builder.append(class_2522.quote(entry.getKey())).append(':').append(class_2522.write(entry.getValue()));
		}
		return builder.append('}').toString();
	}
}
