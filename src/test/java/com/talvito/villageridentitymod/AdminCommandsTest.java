/*
 * Drives one shared TestServer with scripted command lines and checks the text it returns. The
 * server is built once for the class, so every test sees the world the others left behind. Each
 * scene therefore uses its own coordinates and names, and compares stats counters against a
 * reading taken before the scene rather than against fixed totals. count pulls one counter out of
 * that output.
 */
package com.talvito.villageridentitymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 17 and 18 and the command errors, typed by players and the console.
 */
class AdminCommandsTest {
	@TempDir
	static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() {
		server = new TestServer(dir);
	}

	/**
	 * Finds the first "key=" followed by a signed integer, e.g. "homeClaims=3, ..." with key
	 * homeClaims gives 3. The key goes into the regex unescaped, and a missing key fails the test
	 * with the output shown.
	 */
	static int count(String out, String key) {
		Matcher matcher = Pattern.compile(key + "=(-?\\d+)").matcher(out);
		assertTrue(matcher.find(), key + " in " + out);
		return Integer.parseInt(matcher.group(1));
	}

	/**
	 * Job 18: stats, debug nearest, debug nearby and compat report the live state of a scene.
	 */
	@Test
	void inspectionCommandsReportLiveState() {
		// Baseline taken before the scene, so leftovers from other tests cancel out.
		String before = server.run("villageridentity stats");
		// Lines prefixed "Ida: " run as that player, the others as the console. The 40 ticks come
		// before the stats read so that Bob's bed claim is already counted.
		String out = server.run("join Ida 2 64 0", "op Ida", "setblock 5 64 0 minecraft:bell", "setblock 3 64 3 minecraft:red_bed",
				"summon minecraft:villager 1 64 1 name=Bob profession=minecraft:farmer home=3,64,3", "summon minecraft:villager 2 64 4 name=Nan",
				"trade Ida Bob 1", "tick 40", "villageridentity stats", "villageridentity compat",
				"Ida: villageridentity debug nearest", "Ida: villageridentity debug nearby");
		// This one scene adds exactly one of each: Bob's bed claim, his trust record and its one
		// entry, the village found from the bell, its trust entry and one cooldown.
		for (String key : List.of("homeClaims", "personalTrustVillagers", "personalTrustEntries", "villageRecords", "villageTrustEntries", "villageCooldowns")) {
			assertEquals(count(before, key) + 1, count(out, key), key);
		}
		assertTrue(out.contains("profileDefaults=13, profileOverrides=0, dialogueOverrides=0, vanillaFallback=true\nfutureDefenseIntegration=waiting-for-mod"), out);
		// One trade gives Bob personal trust 2 and the village 1, and the key comes from the bell
		// at 5,64,0.
		assertTrue(out.contains("type=minecraft:plains, profile=Plains, voice=plains, profession=farmer\n"
				+ "personalTrust=2 (neutral), entityLocal=2, worldState=2, worldRecord=true, trustEntries=1\n"
				+ "villageTrust=1 (neutral), worldState=1, effectiveTrust=2 (neutral)\n"
				+ "villageKey=minecraft:overworld|5,64,0|minecraft:plains, villageKeySource=nearest_bell"), out);
		assertTrue(out.contains("home=minecraft:overworld BlockPos{x=3, y=64, z=3}\n"), out);
		// Bob is listed first and Nan second.
		assertTrue(out.contains("Nearby Villagers (2)\n#1 entityId=" + server.villager("Bob").method_5628()), out);
		assertTrue(out.contains("profession=farmer, personal=2, village=1, effective=2, keySource=nearest_bell, world=2\n#2 entityId="
				+ server.villager("Nan").method_5628()), out);
		// Nan has no trade, so personal trust is 0 and there is no world record. She still shares
		// the village trust of 1 because her key comes from the same bell.
		assertTrue(out.contains("profession=none, personal=0, village=1, effective=0, keySource=nearest_bell, world=missing\n"), out);
	}

	/**
	 * Job 17: cleanup dry_run counts what cleanup run removes from the saved states and removes
	 * nothing itself.
	 */
	@Test
	void cleanupDryRunCountsAndRunRemoves() {
		// The first cleanup run clears what earlier tests left, so the dry run below counts only
		// this scene. The scene then sets both trusts to 0 and removes the claimed bed.
		server.run("join Cleo 200 64 0", "op Cleo", "setblock 202 64 2 minecraft:red_bed", "summon minecraft:villager 201 64 1 name=Clem home=202,64,2",
				"tick 40", "villageridentity cleanup run", "Cleo: villageridentity trust set_nearest 0",
				"Cleo: villageridentity village trust set_nearest 0", "setblock 202 64 2 minecraft:air");
		String stats = server.run("villageridentity stats");
		String dry = server.run("villageridentity cleanup dry_run", "villageridentity stats", "Cleo: villageridentity debug nearest");
		// Appending the earlier stats text checks that the stats printed right after the dry run
		// are unchanged, so the dry run removed nothing.
		assertTrue(dry.contains("Villager Identity Cleanup Dry Run\n"
				+ "homeClaimsRemoved=1, neutralPersonalTrustEntries=1, emptyPersonalTrustRecords=0\n"
				+ "neutralVillageTrustEntries=1, expiredVillageCooldowns=0, emptyVillageRecords=0\n"
				+ "emptyFamilyRecords=0, cacheRemoved=0, temporaryAttackCooldownsRemoved=0, cultureStatesRemoved=0\n" + stats), dry);
		assertTrue(dry.contains("worldState=0, worldRecord=true") && dry.contains("villageTrust=0 (neutral), worldState=0,"), dry);

		String run = server.run("villageridentity cleanup run", "villageridentity stats", "Cleo: villageridentity debug nearest");
		// The empty-record counts become 1 only in the real run. In the dry run they stay 0,
		// because the neutral entries were still there when the empty records were counted.
		assertTrue(run.contains("Villager Identity Cleanup Run\n"
				+ "homeClaimsRemoved=1, neutralPersonalTrustEntries=1, emptyPersonalTrustRecords=1\n"
				+ "neutralVillageTrustEntries=1, expiredVillageCooldowns=0, emptyVillageRecords=1\n"), run);
		// Both counters drop by exactly the one claim and the one villager record removed.
		assertEquals(count(stats, "homeClaims") - 1, count(run, "homeClaims"));
		assertEquals(count(stats, "personalTrustVillagers") - 1, count(run, "personalTrustVillagers"));
		assertTrue(run.contains("worldState=missing, worldRecord=false") && run.contains("villageTrust=0 (neutral), worldState=missing,"), run);
	}

	/**
	 * Jobs 6 and 18, command errors: a console on a player shortcut, no villager near, a
	 * non-villager, a value out of range, no permission.
	 */
	@Test
	void commandsRefuseWithErrors() {
		// Far stands 59 blocks from Vic, Max is not op, and Zed is a zombie, so each line below
		// hits a different refusal.
		server.run("join Al 300 64 0", "op Al", "join Far 300 64 60", "op Far", "join Max 301 64 0",
				"summon minecraft:villager 301 64 1 name=Vic", "summon minecraft:zombie 302 64 1 name=Zed");
		// A console has no position, so the nearest shortcut refuses before any search.
		assertEquals("Error: This shortcut must be run by a player.\n", server.run("villageridentity trust get_nearest"));
		// Vic is past the 12-block search radius from Far.
		assertEquals("Error: No villager found within 12 blocks.\n", server.run("Far: villageridentity trust get_nearest"));
		assertEquals("Error: No villager found within 12 blocks.\n", server.run("Far: villageridentity debug nearby"));
		assertEquals("Error: Selected entity is not a villager.\n", server.run("Al: villageridentity trust get Zed Al"));
		// The argument parser rejects 150 against the 100 upper bound before the command runs.
		assertTrue(server.run("Al: villageridentity trust set_nearest 150").contains("Error: Integer must not be more than 100, found 150"));
		String denied = server.run("Max: villageridentity stats");
		// The denied output must hold no stats line, so the refusal happens before anything is
		// printed.
		assertTrue(denied.startsWith("Error: ") && !denied.contains("homeClaims="), denied);
		// None of the refused commands changed Al's trust with Vic, which stays 0.
		assertEquals("Trust: 0 (neutral)\n", server.run("Al: villageridentity trust get_nearest"));
	}
}
