// Stand-in for Minecraft's Identifier: a namespace and a path.
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static class_2960 method_60655(String namespace, String path) {
		class_2960 id = method_12829(namespace + ":" + path);
		if (id == null) {
			throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
		}
		return id;
	}

	public static class_2960 method_60654(String id) {
		class_2960 parsed = method_12829(id);
		if (parsed == null) {
			throw new IllegalArgumentException("Invalid identifier: " + id);
		}
		return parsed;
	}

	/**
	 * Null when the text is not a valid id; a missing namespace means "minecraft".
	 */
	public static class_2960 method_12829(String id) {
		int colon = id.indexOf(':');
		String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
		String path = colon < 0 ? id : id.substring(colon + 1);
		// A leading colon leaves an empty namespace and gives null here, unlike Minecraft, which
		// reads ":path" as minecraft:path.
		if (namespace.isEmpty() || !namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]*")) {
			return null;
		}
		return new class_2960(namespace, path);
	}

	public String method_12836() {
		return namespace;
	}

	public String method_12832() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(class_2960 other) {
		// Orders by the whole namespace:path text, whereas Minecraft compares paths first and
		// namespaces only on a tie.
		return toString().compareTo(other.toString());
	}
}
