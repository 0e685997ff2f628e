package com.talvito.villageridentitymod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 15 and 16: stopping and starting again on the same world, and the end-of-tick maintenance.
 */
class PersistenceTest {
	@TempDir
	static Path dir;

	/**
	 * Job 15: the villager's VillagerIdentity NBT and the four saved states are written on stop and
	 * read back on start.
	 */
	@Test
	void identitySurvivesRestart() throws Exception {
		Path run = dir.resolve("restart");
		new TestServer(run).run("join Alex 2 64 0", "op Alex", "setblock 5 64 0 minecraft:bell", "setblock 3 64 3 minecraft:red_bed",
				"summon minecraft:villager 1 64 1 name=Bob profession=minecraft:farmer home=3,64,3", "summon minecraft:villager 9 64 9 name=Tim baby",
				"summon minecraft:villager 40 64 40 name=Ann", "tp Alex 40 64 41", "Alex: villageridentity trust set_nearest 70", "damage Ann 100",
				"tp Alex 2 64 0", "trade Alex Bob 1", "tick 40", "Alex: villageridentity trust set_nearest 55",
				"Alex: villageridentity village trust set_nearest 30", "stop");
		String level = Files.readString(run.resolve("world/level.dat"));
		assertTrue(level.contains("\"VillagerIdentity\":{\"OwnedHome\":{\"dimension\":\"minecraft:overworld\",\"x\":3,\"y\":64,\"z\":3}")
				&& level.contains("\"Trust\":55}"), level);
		for (String state : List.of("trust", "villages", "families", "home_claims")) {
			assertTrue(Files.exists(run.resolve("world/data/villageridentitymod_" + state + ".dat")), state);
		}

		// Ann died, so her trust record comes only from the saved trust state.
		String out = new TestServer(run).run("join Alex 2 64 0", "villageridentity stats", "Alex: villageridentity debug nearest",
				"Alex: villageridentity village trust get_nearest", "tp Alex 9 64 9", "Alex: villageridentity family nearest", "stop");
		assertTrue(out.contains("homeClaims=1, personalTrustVillagers=2, personalTrustEntries=2, giftCooldownEntries=0\n"
				+ "villageRecords=1, villageTrustEntries=1, villageCooldowns=1\nfamilyRecords=1, guardianLinks=1,"), out);
		assertTrue(out.contains("personalTrust=55 (familiar), entityLocal=55, worldState=55,"), out);
		assertTrue(out.contains("home=minecraft:overworld BlockPos{x=3, y=64, z=3}\n"), out);
		assertTrue(out.contains("Village trust: 30 (familiar), key=minecraft:overworld|5,64,0|minecraft:plains"), out);
		assertTrue(out.contains("familyRole=child, guardians=1, children=0, inferred=true, familyVillageKey=minecraft:overworld|5,64,0|minecraft:plains"), out);

		// Without the saved trust state, the trust read from the villager's NBT is merged back into
		// it.
		Files.delete(run.resolve("world/data/villageridentitymod_trust.dat"));
		out = new TestServer(run).run("join Alex 2 64 0", "Alex: villageridentity debug nearest");
		assertTrue(out.contains("personalTrust=55 (familiar), entityLocal=55, worldState=55, worldRecord=true"), out);
	}

	/**
	 * Job 16: the end-of-tick maintenance drops a claim on a removed bed and an old attack
	 * cooldown.
	 */
	@Test
	void worldTickMaintenanceCleansUp() {
		Path run = dir.resolve("maintenance");
		// Entities get the same UUIDs in every new world of this JVM: another 64-block region keeps
		// the village key cache apart.
		new TestServer(run).run("join Eve 102 64 100", "op Eve", "setblock 103 64 103 minecraft:red_bed",
				"summon minecraft:villager 101 64 101 name=Bob home=103,64,103", "tick 40", "setblock 103 64 103 minecraft:air", "stop");
		TestServer server = new TestServer(run);
		assertTrue(server.run("villageridentity stats").contains("homeClaims=1,"));
		// The new world's first tick runs the maintenance; the villager's own 40-tick home check
		// has not yet seen the bed gone.
		String out = server.run("join Eve 102 64 100", "tick 1", "villageridentity stats", "Eve: villageridentity debug nearest");
		assertTrue(out.contains("homeClaims=0,") && out.contains("home=minecraft:overworld BlockPos{x=103, y=64, z=103}\n"), out);
		out = server.run("damage Bob 1 by Eve", "Eve: villageridentity trust get_nearest", "tick 3400", "villageridentity cleanup run");
		assertTrue(out.contains("Trust: -12 (neutral)") && out.contains("temporaryAttackCooldownsRemoved=0,"), out);
	}

	/**
	 * Jobs 15 and 17: saved states load by their rules (bad entries skipped, trust clamped) and
	 * only a real cleanup run removes.
	 */
	@Test
	void savedStatesLoadAndClean() throws Exception {
		Path data = dir.resolve("states/world/data");
		Files.createDirectories(data);
		String player = "\"player\":[I;0,0,0,9]";
		Files.writeString(data.resolve("villageridentitymod_trust.dat"), "{\"data\":{\"villagers\":[{\"villager\":[I;0,0,0,1],"
				+ "\"trusts\":[{\"trust\":5}],\"gifts\":[{" + player + ",\"tick\":5L}]},{\"trusts\":[{" + player + ",\"trust\":7}]}]}}");
		Files.writeString(data.resolve("villageridentitymod_villages.dat"), "{\"data\":{\"villages\":[{\"key\":\"minecraft:overworld|0,64,0|minecraft:plains\","
				+ "\"trusts\":[{" + player + ",\"trust\":150}],\"cooldowns\":[{\"event\":\"e\",\"tick\":-800000L}]},{\"key\":\"bad\"},"
				+ "{\"key\":\"minecraft:overworld|64,0,64|minecraft:plains\",\"trusts\":[],\"cooldowns\":[]}]}}");
		Files.writeString(data.resolve("villageridentitymod_families.dat"), "{\"data\":{\"children\":[{\"child\":[I;0,0,0,3],\"villageKey\":\"\","
				+ "\"growthRemaining\":0L,\"inferred\":1b,\"guardians\":[]},{\"child\":[I;0,0,0,4],\"villageKey\":\"k\",\"growthRemaining\":5L,"
				+ "\"inferred\":0b,\"guardians\":[{\"guardian\":[I;0,0,0,1]},{}]}]}}");
		Files.writeString(data.resolve("villageridentitymod_home_claims.dat"), "{\"data\":{\"claims\":[{\"home\":{\"dimension\":\"minecraft:overworld\","
				+ "\"x\":3,\"y\":64,\"z\":3},\"lastSeen\":0L}]}}");
		TestServer server = new TestServer(dir.resolve("states"));
		String counts = "homeClaimsRemoved=0, neutralPersonalTrustEntries=0, emptyPersonalTrustRecords=0\n"
				+ "neutralVillageTrustEntries=0, expiredVillageCooldowns=1, emptyVillageRecords=1\nemptyFamilyRecords=1,";
		String dry = server.run("villageridentity cleanup dry_run", "villageridentity stats");
		assertTrue(dry.contains(counts) && dry.contains("homeClaims=0, personalTrustVillagers=1, personalTrustEntries=0, giftCooldownEntries=1\n"
				+ "villageRecords=2, villageTrustEntries=1, villageCooldowns=1\nfamilyRecords=2, guardianLinks=1,"), dry);
		String run = server.run("villageridentity cleanup run", "villageridentity stats", "stop");
		assertTrue(run.contains(counts) && run.contains("homeClaims=0, personalTrustVillagers=1, personalTrustEntries=0, giftCooldownEntries=1\n"
				+ "villageRecords=1, villageTrustEntries=1, villageCooldowns=0\nfamilyRecords=1, guardianLinks=1,"), run);
		String villages = Files.readString(data.resolve("villageridentitymod_villages.dat"));
		assertTrue(villages.contains("\"trust\":100}") && !villages.contains("bad") && !villages.contains("64,0,64"), villages);
	}
}
