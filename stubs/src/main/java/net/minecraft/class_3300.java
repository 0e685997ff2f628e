// Stand-in for Minecraft's ResourceManager: the data/ folders of the loaded packs, later packs
// winning.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Unlike Minecraft, where ResourceManager is an interface backed by loaded resource packs, this
 * stub is a concrete class that reads plain pack folders from disk.
 */
public class class_3300 {
	private final List<Path> packRoots;

	public class_3300(List<Path> packRoots) {
		this.packRoots = List.copyOf(packRoots);
	}

	/**
	 * Every file under data/<namespace>/<startingPath>/ whose id the filter accepts.
	 */
	public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> filter) {
		Map<class_2960, class_3298> found = new TreeMap<>();
		for (Path root : packRoots) {
			Path data = root.resolve("data");
			if (!Files.isDirectory(data)) {
				continue;
			}
			try (Stream<Path> namespaces = Files.list(data)) {
				for (Path namespace : namespaces.toList()) {
					Path start = namespace.resolve(startingPath);
					if (!Files.isDirectory(start)) {
						continue;
					}
					try (Stream<Path> files = Files.walk(start)) {
						for (Path file : files.filter(Files::isRegularFile).toList()) {
							String path = startingPath + "/" + start.relativize(file).toString().replace('\\', '/');
							class_2960 id = class_2960.method_12829(namespace.getFileName().toString().replace("/", "") + ":" + path);
							if (id != null && filter.test(id)) {
								found.put(id, new class_3298(file));
							}
						}
					}
				}
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}
		return found;
	}
}
