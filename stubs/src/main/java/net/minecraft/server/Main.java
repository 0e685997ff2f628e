// Stand-in for Minecraft's dedicated server entry point: starts the stand-in server and reads
// console lines from standard input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
	private Main() {
	}

	/**
	 * Options: --dir <run directory> (default run), --seed <world seed> (default 20261218).
	 */
	public static void main(String[] args) throws IOException {
		Path runDir = Path.of("run");
		long seed = 20261218L;
		for (int i = 0; i < args.length; i += 2) {
			switch (args[i]) {
				case "--dir" -> runDir = Path.of(value(args, i));
				case "--seed" -> seed = Long.parseLong(value(args, i));
				default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		MinecraftServer server = new MinecraftServer(runDir, seed, System.out);
		server.start();
		boolean echo = System.console() == null;
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); ; line = input.readLine()) {
			if (line == null) {
				line = "stop";
			}
			if (echo && !line.isBlank()) {
				System.out.println("> " + line);
			}
			if (!server.runLine(line)) {
				break;
			}
		}
	}

	private static String value(String[] args, int i) {
		if (i + 1 == args.length) {
			throw new IllegalArgumentException("Option " + args[i] + " needs a value");
		}
		return args[i + 1];
	}
}
