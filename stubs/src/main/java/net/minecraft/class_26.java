// Stand-in for Minecraft's PersistentStateManager: loads states from world/data/<id>.dat (SNBT
// text) and saves the dirty ones.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
	/**
	 * The lookup given to each deserializer and writer holds no registries, unlike Minecraft,
	 * which passes the world's registry lookup.
	 */
	private static final class_7225.class_7874 REGISTRIES = new class_7225.class_7874() {
	};
	private final Path directory;
	private final Map<String, class_18> loaded = new LinkedHashMap<>();

	public class_26(Path directory) {
		this.directory = directory;
	}

	@SuppressWarnings("unchecked")
	public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
		return (T) loaded.computeIfAbsent(id, key -> {
			Path file = directory.resolve(key + ".dat");
			if (!Files.exists(file)) {
				return type.constructor().get();
			}
			try {
				class_2487 nbt = class_2522.method_10718(Files.readString(file, StandardCharsets.UTF_8));
				return type.deserializer().apply(nbt.method_10562("data"), REGISTRIES);
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		});
	}

	public void method_125() {
		try {
			Files.createDirectories(directory);
			for (Map.Entry<String, class_18> entry : loaded.entrySet()) {
				if (entry.getValue().method_79()) {
					class_2487 root = new class_2487();
					root.method_10566("data", entry.getValue().method_75(new class_2487(), REGISTRIES));
					Files.writeString(directory.resolve(entry.getKey() + ".dat"), root.toString(), StandardCharsets.UTF_8);
					entry.getValue().setDirty(false);
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}
