/*
 * Checks config reload and data-pack loading against one shared server. Pack files are written
 * into the world's datapacks folder before the server is built, so they load at start. config
 * overwrites the whole config file and runs the reload command, so any key a call leaves out is
 * read with its default. profile places a fresh player and villager at a distinct x and returns
 * the profile report for the nearest villager. Scenes sit at separate x values so the nearest
 * villager is always the one just spawned.
 */
package com.talvito.villageridentitymod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 2, 3 and 4: the config file and the profile and dialogue data packs.
 */
class ConfigDataPackTest {
	@TempDir
	static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// Each weight and cooldown is out of range; the report later shows them clamped, e.g.
		// movement 9 to 4.0, social -1 to 0.05, cooldown 0 to 200t and 9999999 to 240000t.
		pack("test", "profiles/observer.json", "{\"villager_type\": \"test:observer\", \"display_name\": \"Watcher\", \"movement_weight\": 9,"
				+ " \"social_weight\": -1, \"foraging_weight\": -2, \"animal_observation_weight\": 1, \"animal_observation_cooldown_ticks\": 0,"
				+ " \"guardian_escort_cooldown_ticks\": 9999999, \"preferred_animal_tags\": [\"minecraft:pig\"]}");
		// Replaces only the danger group for plains; the other plains groups keep their base
		// lines.
		pack("test", "dialogue/plains.json", "{\"danger\": [\"Override danger!\"]}");
		// The trusted group holds only a blank string and an object, so it has no usable line and
		// the base trusted lines stay. The file names the desert voice itself.
		pack("test", "dialogue/sandy.json", "{\"voice\": \"desert\", \"cherished\": [\"Desert love\"], \"trusted\": [\" \", {}]}");
		// Built after the pack files so they are read on the first load.
		server = new TestServer(dir);
		// A villager's first line waits out the 1800-tick personal cooldown from tick 0.
		server.run("tick 1800");
	}

	static void pack(String namespace, String file, String json) throws Exception {
		Path path = dir.resolve("world/datapacks/p/data/" + namespace + "/villager_identity/" + file);
		Files.createDirectories(path.getParent());
		Files.writeString(path, json);
	}

	static String config(String text) throws Exception {
		Files.writeString(dir.resolve("config/villageridentitymod.txt"), text);
		return server.run("villageridentity config reload");
	}

	static String profile(String type, int x) {
		// The player stands one block from the villager, and the x differs per call, so "nearest"
		// finds this villager.
		return server.run("join P" + x + " " + x + " 64 0", "op P" + x, "summon minecraft:villager " + x + " 64 1 type=" + type,
				"P" + x + ": villageridentity profile nearest");
	}

	/**
	 * Job 2: config reload parses, clamps and falls back, echoes the values, and only appends
	 * missing keys.
	 */
	@Test
	void configReloadParsesClampsAndMigrates() throws Exception {
		Path file = dir.resolve("config/villageridentitymod.txt");
		// "yes" and "TRUE" both read as true. "false # note" still echoes guardianEscort=true,
		// because the trailing note leaves the value unreadable and the default holds.
		String echo = config("# kept\nenable_foraging = yes\nallow_adult_hunting = TRUE\nenable_guardian_escort = false # note\n");
		assertTrue(echo.contains("child_growth_days=21, culture=true, foraging=true, animalObservation=true, guardianEscort=true,"
				+ " hunting=true, file=" + file), echo);
		String text = Files.readString(file);
		// The user's lines stay first, and some missing keys are appended with their defaults.
		assertTrue(text.startsWith("# kept\nenable_foraging = yes\n") && text.contains("\nenable_culture_routines = true\n")
				&& text.contains("\nmax_culture_scan_radius = 8\n"), text);
		// child_growth_days is not written back, and the existing enable_foraging line is not
		// duplicated.
		assertFalse(text.contains("child_growth_days") || text.indexOf("enable_foraging") != text.lastIndexOf("enable_foraging"), text);
		// Out-of-range days clamp to 1..100, and unparsable text falls back to 21.
		for (String[] days : new String[][] {{"0", "1"}, {"500", "100"}, {"ten", "21"}}) {
			assertTrue(config("child_growth_days = " + days[0] + "\n").contains("child_growth_days=" + days[1] + ","), days[0]);
		}

		// The scan radius (4..12) as a forced routine uses it.
		server.run("join Obi 200 64 0", "op Obi", "summon minecraft:villager 201 64 0 type=test:observer", "summon minecraft:pig 221 64 0",
				"time set 1000");
		// 99 clamps to 12, which is still short of the pig, so the forced routine reports no
		// preferred animal.
		config("max_culture_scan_radius = 99\n");
		String out = server.run("Obi: villageridentity culture test_nearest", "Obi: villageridentity debug nearest");
		assertTrue(out.contains("started=false") && out.contains("blocked=no_safe_preferred_animal,"), out);
		// 1 clamps to 4, and the pig moved 3 blocks away is now inside it.
		config("max_culture_scan_radius = 1\n");
		server.run("tp Pig 204 64 0");
		assertTrue(server.run("Obi: villageridentity culture test_nearest").contains("started=true"));
	}

	/**
	 * Job 3: profile files load at start and on reload, bad JSON is logged and skipped, values
	 * clamp, types guess by path.
	 */
	@Test
	void profileOverridesLoadAndApply() throws Exception {
		// Only the observer file is present at start.
		assertTrue(server.run("villageridentity stats").contains("profileOverrides=1,"));
		pack("mymod", "profiles/snowy_hills.json", "{\"display_name\": \"Hills\"}");
		pack("test", "profiles/broken.json", "{ broken");
		// Runs the game's reload command while capturing the log.
		String log = TestServer.logged(() -> server.run("reload"));
		assertTrue(log.contains("Failed to load villager identity profile test:broken"), log);
		// Two overrides: the broken file is skipped, not counted.
		assertTrue(server.run("villageridentity stats").contains("profileOverrides=2,"));

		String hills = profile("mymod:snowy_hills", 300);
		// The file sets only the display name, so the voice and weights come from the type guessed
		// from its path.
		assertTrue(hills.contains("type=mymod:snowy_hills\ndisplay=Hills, voice=snowy") && hills.contains("movement=0.9, social=0.75,"), hills);
		String observer = profile("test:observer", 400);
		assertTrue(observer.contains("display=Watcher, voice=balanced") && observer.contains("movement=4.0, social=0.05,")
				&& observer.contains("foraging=0.0,") && observer.contains("animalCooldown=200t, guardianCooldown=240000t"), observer);
		// No file exists for darkwood, yet its path alone gives the Dark Forest profile.
		assertTrue(profile("mymod:darkwood", 500).contains("display=Dark Forest, voice=dark_forest"));
	}

	/**
	 * Job 4: villagers speak pack lines; a group without usable lines keeps the base, a file
	 * without "voice" names it.
	 */
	@Test
	void dialogueOverridesAreSpoken() {
		// The plains and sandy dialogue files.
		assertTrue(server.run("villageridentity compat").contains("dialogueOverrides=2,"));
		// Vera is hurt with no attacker. Her type is plains, so she speaks the pack's danger line;
		// the 1800 ticks from start already let her personal cooldown pass.
		String danger = server.run("join Dana 100 64 0", "summon minecraft:villager 101 64 1 name=Vera", "damage Vera 1", "tick 1");
		assertTrue(danger.contains("[Dana chat] Vera: Override danger!"), danger);
		String tiers = server.run("join Cher 120 64 0", "op Cher", "summon minecraft:villager 121 64 1 type=minecraft:desert",
				"Cher: villageridentity trust set_nearest 100", "join Kim 140 64 0", "op Kim", "summon minecraft:villager 141 64 1 type=minecraft:desert",
				"Kim: villageridentity trust set_nearest 70", "time set 1000", "tick 80");
		// Trust 100 reaches the cherished tier and speaks the pack line.
		assertTrue(tiers.contains("[Cher chat] Villager: Desert love"), tiers);
		// Trust 70 is the trusted tier, whose pack group had no usable line, so Kim hears the base
		// desert line.
		assertTrue(tiers.contains("[Kim chat] Villager: Walk in the shade when you can."), tiers);
	}
}
