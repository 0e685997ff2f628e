package com.talvito.villageridentitymod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLoadTest {
	@TempDir
	static Path dir;

	/**
	 * Job 1: the loader runs the main entrypoint, which writes the config, registers the rest and
	 * logs that it is initialized.
	 */
	@Test
	void serverStartInitialisesTheMod() throws Exception {
		TestServer[] server = new TestServer[1];
		String log = TestServer.logged(() -> server[0] = new TestServer(dir));
		assertTrue(log.contains("Villager Identity behavior core initialized."), log);
		String config = Files.readString(dir.resolve("config/villageridentitymod.txt"));
		assertTrue(config.contains("child_growth_days = 21"), config);
		assertTrue(server[0].run("villageridentity compat").contains("villageraimod=missing"));
	}
}
