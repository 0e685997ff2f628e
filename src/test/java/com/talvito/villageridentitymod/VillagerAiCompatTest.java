package com.talvito.villageridentitymod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 19: with the VillagerAI mod loaded (its stand-in is on this class's classpath), walks go
 * through its movement API.
 */
class VillagerAiCompatTest {
	@TempDir
	static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() {
		server = new TestServer(dir);
		server.run("tick 2400");
	}

	/**
	 * Job 19: compat reports VillagerAI and the conservative policy; culture and social walks are
	 * submitted through its API.
	 */
	@Test
	void walksGoThroughTheVillagerAiApi() {
		String out = server.run("villageridentity compat");
		assertTrue(out.contains("villageraimod=loaded") && out.contains("movementPolicy=ai-safe-conservative"), out);
		server.run("time set 0", "join Cue 34 64 32", "op Cue", "summon minecraft:villager 32 64 32 name=Cob");
		server.fill(32, 64, 32, "minecraft:hay_block");
		out = server.run("Cue: villageridentity culture test_nearest", "Cue: villageridentity debug nearest", "list");
		assertTrue(out.contains("culture routine=foraging, blocked=none") && out.contains("movement=villager_ai_api:ai_api_accepted_foraging_intent"), out);
		assertTrue(out.matches("(?s).*\"Cob\" [^\n]* walk=\\d+,6\\d,\\d+ speed=0.46 range=2.*"), out);
		out = server.run("summon minecraft:villager 160 64 32 name=Sa", "summon minecraft:villager 163 64 32 name=Sb", "tick 100", "list");
		assertTrue(out.matches("(?s).*\"Sa\" [^\n]* walk=163,64,32 .*") && out.matches("(?s).*\"Sb\" [^\n]* walk=160,64,32 .*"), out);
	}

	/**
	 * Job 19: with VillagerAI, a villager woken by an alarm takes no walk for 400 ticks.
	 */
	@Test
	void walksPauseAfterAnAlarm() {
		server.run("time set 13000", "setblock 291 64 35 minecraft:red_bed", "summon minecraft:villager 288 64 32 name=Src",
				"summon minecraft:villager 290 64 32 name=Zed home=291,64,35", "join Eve 290 64 31", "op Eve", "tick 1");
		assertTrue(server.run("villageridentity alarm test Src", "time set 0", "tick 300").contains("Soft alarm woke 1 nearby villagers."));
		String out = server.run("Eve: villageridentity culture test_nearest", "Eve: villageridentity debug nearest");
		assertTrue(out.contains("blocked=ai_safe_recent_alarm") && out.contains("socialMovement allowed=false, reason=ai_safe_recent_alarm"), out);
		out = server.run("tick 100", "Eve: villageridentity debug nearest");
		assertTrue(out.contains("socialMovement allowed=true"), out);
	}
}
