package com.talvito.villageridentitymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;

class ModLoadTest {
	@TempDir
	static Path dir;

	/** Job 1: the loader runs the main entrypoint, which writes the config and registers the rest. */
	@Test
	void serverStartInitialisesTheMod() throws Exception {
		TestServer server = new TestServer(dir);
		String config = Files.readString(dir.resolve("config/villageridentitymod.txt"));
		assertTrue(config.contains("child_growth_days = 21"), config);
		assertTrue(FabricLoader.getInstance().isModLoaded("villageridentitymod"));
		assertEquals(false, FabricLoader.getInstance().isModLoaded("villageraimod"));
		assertTrue(server.run("villageridentity compat").contains("villageraimod=missing"));
	}
}
