// Stand-in for Minecraft's Resource: one file in a data pack.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class class_3298 {
	private final Path file;

	public class_3298(Path file) {
		this.file = file;
	}

	public BufferedReader method_43039() throws IOException {
		return Files.newBufferedReader(file, StandardCharsets.UTF_8);
	}
}
