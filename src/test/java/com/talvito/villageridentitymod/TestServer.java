package com.talvito.villageridentitymod;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * The stand-in server started in-process, as the start command runs it, with its console output
 * captured. Each test class runs in its own JVM, so the mod is initialised once per class.
 */
public final class TestServer {
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	public final Path dir;
	public final MinecraftServer server;

	public TestServer(Path dir) {
		this.dir = dir;
		this.server = new MinecraftServer(dir, 42L, new PrintStream(output, true, StandardCharsets.UTF_8));
		server.start();
	}

	/** Runs console lines ("<player>: <command>" runs as that player) and returns what they printed. */
	public String run(String... lines) {
		output.reset();
		for (String line : lines) {
			server.runLine(line);
		}
		return output.toString(StandardCharsets.UTF_8);
	}

	public class_3218 world() {
		return server.getOverworld();
	}

	public class_1646 villager(String name) {
		return (class_1646) server.findEntity(name);
	}
}
