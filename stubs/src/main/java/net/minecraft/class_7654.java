// Stand-in for Minecraft's ResourceFinder: files of one kind in one data directory.
package net.minecraft;

import java.util.Map;

public class class_7654 {
	private final String directoryName;
	private final String fileExtension;

	public class_7654(String directoryName, String fileExtension) {
		this.directoryName = directoryName;
		this.fileExtension = fileExtension;
	}

	public static class_7654 method_45114(String directoryName) {
		return new class_7654(directoryName, ".json");
	}

	public Map<class_2960, class_3298> method_45113(class_3300 manager) {
		return manager.method_14488(directoryName, id -> id.method_12832().endsWith(fileExtension));
	}

	/**
	 * data/ns/dir/name.json's id ns:dir/name.json becomes ns:name.
	 */
	public class_2960 method_45115(class_2960 path) {
		String name = path.method_12832().substring(directoryName.length() + 1, path.method_12832().length() - fileExtension.length());
		return class_2960.method_60655(path.method_12836(), name);
	}
}
