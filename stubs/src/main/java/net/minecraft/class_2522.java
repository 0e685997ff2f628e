// Stand-in for Minecraft's StringNbtReader: reads the SNBT text that class_2487.toString writes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_2522 {
	private final String text;
	private int position;

	private class_2522(String text) {
		this.text = text;
	}

	public static class_2487 method_10718(String text) {
		class_2522 reader = new class_2522(text.trim());
		if (!(reader.value() instanceof class_2487 compound) || reader.position != reader.text.length()) {
			// This throws IllegalArgumentException, where Minecraft's reader throws a
			// CommandSyntaxException.
			throw new IllegalArgumentException("Not an SNBT compound at " + reader.position);
		}
		return compound;
	}

	static String quote(String value) {
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	static String write(Object value) {
		if (value instanceof String text) {
			return quote(text);
		}
		if (value instanceof int[] array) {
			StringBuilder builder = new StringBuilder("[I;");
			for (int i = 0; i < array.length; i++) {
				builder.append(i == 0 ? "" : ",").append(array[i]);
			}
			return builder.append(']').toString();
		}
		return value + (value instanceof Long ? "L" : value instanceof Byte ? "b" : value instanceof Double ? "d" : "");
	}

	private Object value() {
		// Unlike Minecraft's reader, this accepts no whitespace between tokens, no single-quoted
		// or bare strings, no true or false, no byte or long arrays, and no number suffixes but L,
		// d and b in that case.
		char first = text.charAt(position);
		if (first == '{') {
			class_2487 compound = new class_2487();
			position++;
			while (text.charAt(position) != '}') {
				String key = string();
				expect(':');
				compound.entries.put(key, value());
				if (text.charAt(position) == ',') {
					position++;
				}
			}
			position++;
			return compound;
		}
		if (text.startsWith("[I;", position)) {
			position += 3;
			List<Integer> ints = new ArrayList<>();
			while (text.charAt(position) != ']') {
				ints.add(((Number) number()).intValue());
				if (text.charAt(position) == ',') {
					position++;
				}
			}
			position++;
			return ints.stream().mapToInt(Integer::intValue).toArray();
		}
		if (first == '[') {
			class_2499 list = new class_2499();
			position++;
			while (text.charAt(position) != ']') {
				list.add(value());
				if (text.charAt(position) == ',') {
					position++;
				}
			}
			position++;
			return list;
		}
		return first == '"' ? string() : number();
	}

	private Object number() {
		int start = position;
		while (position < text.length() && "-0123456789.E".indexOf(text.charAt(position)) >= 0) {
			position++;
		}
		String digits = text.substring(start, position);
		char suffix = position < text.length() ? text.charAt(position) : ' ';
		if (suffix == 'L') {
			position++;
			return Long.parseLong(digits);
		}
		if (suffix == 'd') {
			position++;
			return Double.parseDouble(digits);
		}
		if (suffix == 'b') {
			position++;
			return Byte.parseByte(digits);
		}
		return Integer.parseInt(digits);
	}

	private String string() {
		expect('"');
		StringBuilder builder = new StringBuilder();
		while (text.charAt(position) != '"') {
			char c = text.charAt(position++);
			builder.append(c == '\\' ? text.charAt(position++) : c);
		}
		position++;
		return builder.toString();
	}

	private void expect(char c) {
		if (text.charAt(position++) != c) {
			throw new IllegalArgumentException("Expected '" + c + "' at " + (position - 1));
		}
	}
}
