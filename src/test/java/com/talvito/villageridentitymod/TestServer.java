package com.talvito.villageridentitymod;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * Runs console lines ("<player>: <command>" runs as that player) and returns what they printed.
	 */
	public String run(String... lines) {
		output.reset();
		for (String line : lines) {
			server.runLine(line);
		}
		return output.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Runs the action and returns what was logged meanwhile (the mod's logger writes to standard
	 * error).
	 */
	public static String logged(Runnable action) {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return log.toString(StandardCharsets.UTF_8);
	}

	public class_3218 world() {
		return server.getOverworld();
	}

	public class_1646 villager(String name) {
		return (class_1646) server.findEntity(name);
	}

	/**
	 * Sets a block in a 17x17 square at three heights around x,y,z.
	 */
	public void fill(int x, int y, int z, String block) {
		List<String> lines = new ArrayList<>();
		for (int dx = -8; dx <= 8; dx++) {
			for (int dz = -8; dz <= 8; dz++) {
				for (int dy = -1; dy <= 1; dy++) {
					lines.add("setblock " + (x + dx) + " " + (y + dy) + " " + (z + dz) + " " + block);
				}
			}
		}
		run(lines.toArray(String[]::new));
	}
}
