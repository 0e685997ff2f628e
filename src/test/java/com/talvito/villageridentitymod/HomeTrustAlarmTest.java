package com.talvito.villageridentitymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villageridentitymod.behavior.VillageTrustManager;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.tracking.TrustTier;
import com.talvito.villageridentitymod.village.VillageKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.class_1646;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 5 to 9: home claims, personal and village trust, trade discounts and the soft alarm. Each
 * scene has its own place and names.
 */
class HomeTrustAlarmTest {
	@TempDir
	static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() {
		server = new TestServer(dir);
		server.run("join Alex 0 64 0", "op Alex");
	}

	/**
	 * Job 5: a villager claims its HOME bed once, refreshes it on every home check, keeps it from a
	 * second villager, and loses it to clear_nearest, a missing bed and death.
	 */
	@Test
	void homeClaims() throws Exception {
		int base = claims();
		server.run("tp Alex 2 64 -300", "setblock 3 64 -297 minecraft:red_bed", "summon minecraft:villager 1 64 -300 name=Hana home=3,64,-297", "tick 40");
		assertEquals(base + 1, claims());
		server.run("summon minecraft:villager 1 64 -295 name=Ivo home=3,64,-297", "tick 80", "save");
		assertEquals(base + 1, claims());
		assertNotNull(owned("Hana"));
		assertNull(owned("Ivo"));
		long time = server.world().method_8510();
		String saved = Files.readString(dir.resolve("world/data/villageridentitymod_home_claims.dat"));
		Matcher lastSeen = Pattern.compile("\"x\":3,\"y\":64,\"z\":-297},\"owner\":\\[[^]]*],\"lastSeen\":(\\d+)L").matcher(saved);
		assertTrue(lastSeen.find(), saved);
		assertEquals(time - Math.floorMod(time + server.villager("Hana").method_5628(), 40), Long.parseLong(lastSeen.group(1)));

		assertTrue(server.run("Alex: villageridentity home clear_nearest").contains("Cleared villager home claim."));
		assertEquals(base, claims());
		server.run("tick 40");
		assertNull(owned("Hana"));
		assertNotNull(owned("Ivo"));
		server.run("setblock 3 64 -297 minecraft:air", "tick 40");
		assertEquals(base, claims());
		assertNull(owned("Ivo"));
		server.run("setblock 3 64 -297 minecraft:red_bed", "tick 40");
		assertEquals(base + 1, claims());
		assertTrue(server.run("damage Ivo 100").contains("which died"));
		assertEquals(base, claims());
	}

	/**
	 * Job 6: a trade raises personal trust by 2, a player's hit lowers it by 12 once within its
	 * cooldown; trust get/set and their nearest forms.
	 */
	@Test
	void personalTrust() {
		server.run("tp Alex 102 64 -300", "summon minecraft:villager 100 64 -300 name=Kai profession=minecraft:farmer", "trade Alex Kai 1", "trade Alex Kai 1");
		assertTrue(server.run("Alex: villageridentity trust get_nearest").contains("Trust: 4 (neutral)"));
		server.run("damage Kai 1 by Alex", "damage Kai 1 by Alex");
		assertTrue(server.run("villageridentity trust get Kai Alex").contains("Trust: -8 (neutral)"));
		assertTrue(server.run("villageridentity trust set Kai Alex 70").contains("Set trust to 70 for Alex on villager"));
		assertTrue(server.run("Alex: villageridentity trust get_nearest").contains("Trust: 70 (trusted)"));
		server.run("Alex: villageridentity trust set_nearest -30");
		assertTrue(server.run("villageridentity trust get Kai Alex").contains("Trust: -30 (wary)"));
	}

	/**
	 * Job 7: the key comes from the nearest bell; trades (+1), hits (-8) and a player's hostile
	 * kill near the village (+3) move village trust.
	 */
	@Test
	void villageTrustAndKey() {
		String key = "key=minecraft:overworld|205,64,-300|minecraft:plains, source=nearest_bell";
		server.run("tp Alex 202 64 -300", "setblock 205 64 -300 minecraft:bell", "summon minecraft:villager 201 64 -299 name=Vic profession=minecraft:farmer");
		assertTrue(server.run("Alex: villageridentity village key_nearest").contains(key));
		server.run("trade Alex Vic 1", "trade Alex Vic 1", "damage Vic 1 by Alex", "damage Vic 1 by Alex");
		assertTrue(server.run("Alex: villageridentity village trust get_nearest").contains("Village trust: -7 (neutral), " + key));
		server.run("summon minecraft:zombie 206 64 -295 name=Zoe", "damage Zoe 100", "summon minecraft:zombie 205 64 -262 name=Zak", "damage Zak 100 by Alex");
		assertTrue(server.run("Alex: villageridentity village trust get_nearest").contains("Village trust: -7 (neutral)"));
		server.run("summon minecraft:zombie 206 64 -296 name=Zed", "damage Zed 100 by Alex");
		assertTrue(server.run("Alex: villageridentity village trust get_nearest").contains("Village trust: -4 (neutral)"));
		assertTrue(server.run("Alex: villageridentity village trust set_nearest 50").contains("Set village trust to 50, " + key));
		assertTrue(server.run("Alex: villageridentity village trust get_nearest").contains("Village trust: 50 (familiar)"));
	}

	/**
	 * Job 8: while Alex trades, the discount check lowers special prices by the tier of the
	 * effective trust, without stacking.
	 */
	@Test
	void tradeDiscounts() {
		server.run("tp Alex 302 64 -300", "summon minecraft:villager 300 64 -300 name=Wes profession=minecraft:weaponsmith",
				"Alex: villageridentity trust set_nearest 80", "trade Alex Wes", "tick 40");
		String offers = server.run("trade Alex Wes");
		assertTrue(offers.contains("offer 1: 14 minecraft:coal (base 15, special -1)") && offers.contains("(base 3, special -1)"), offers);
		// The villager clears special prices when a trade ends; the next session gets the same
		// discount.
		server.run("trade close Alex", "trade Alex Wes", "tick 80");
		offers = server.run("trade Alex Wes");
		assertTrue(offers.contains("(base 15, special -1)") && offers.contains("(base 3, special -1)"), offers);
		// Neutral trust gives no discount. A later session's own special price, -1 as the game's
		// reputation pricing may give, equals the one last written and stays as it is.
		setTrust(0, 0);
		server.run("trade close Alex", "tick 1", "trade Alex Wes");
		server.villager("Wes").method_8264().forEach(offer -> offer.method_19273(-1));
		server.run("tick 80");
		offers = server.run("trade Alex Wes");
		assertTrue(offers.contains("(base 15, special -1)") && offers.contains("(base 3, special -1)"), offers);
	}

	/**
	 * Job 9: a hurt villager at night wakes its family, then the nearest sleepers, 3 at most within
	 * 12 blocks; cooldowns hold a repeat back, a test alarm only the 600-tick one.
	 */
	@Test
	void softAlarm() {
		String villager = "summon minecraft:villager %d 64 %d name=%s home=-100,64,-280";
		server.run("tp Alex -98 64 -300", "tick 600", villager.formatted(-100, -300, "Pa"), villager.formatted(-92, -300, "Ma"));
		Matcher born = Pattern.compile("uuid=(\\S+)").matcher(server.run("breed Pa Ma"));
		assertTrue(born.find());
		String kid = born.group(1);
		server.run(villager.formatted(-98, -298, "N1"), villager.formatted(-98, -297, "N2"), villager.formatted(-98, -296, "N3"),
				villager.formatted(-100, -286, "Far"), "summon minecraft:villager -99 64 -299 name=Owl", "time set 14000", "tick 1");
		assertEquals("Pa Ma N1 N2 N3 Far", asleep());
		server.run("damage " + kid + " 1", "tick 1");
		assertEquals("N2 N3 Far", asleep());
		server.run("tick 300", "damage " + kid + " 1", "tick 1");
		assertEquals("Pa Ma N1 N2 N3 Far", asleep());
		assertTrue(server.run("Alex: villageridentity alarm test_nearest").contains("Soft alarm woke 3 nearby villagers."));
		assertEquals("N2 N3 Far", asleep());
		server.run("tick 150");
		assertTrue(server.run("Alex: villageridentity alarm test_nearest").contains("Soft alarm woke 0 nearby villagers."));
		server.run("time set 1000", "tick 1");
	}

	/**
	 * Jobs 6-8 rules: tier bounds, trust clamped to [-100, 100] per villager and per village, and
	 * the 75/25 blend.
	 */
	@Test
	void trustTiersClampAndBlend() {
		assertEquals("HOSTILE WARY WARY NEUTRAL NEUTRAL FAMILIAR FAMILIAR TRUSTED TRUSTED CHERISHED",
				IntStream.of(-60, -59, -20, -19, 19, 20, 59, 60, 99, 100).mapToObj(t -> TrustTier.fromTrust(t).name()).collect(Collectors.joining(" ")));
		server.run("tp Alex 2 64 -150", "summon minecraft:villager 0 64 -150 name=Ada profession=minecraft:farmer");
		setTrust(100, 100);
		server.run("trade Alex Ada 1");
		assertEquals("100 100", trust("Ada"));
		setTrust(-100, -100);
		server.run("damage Ada 1 by Alex");
		assertEquals("-100 -100", trust("Ada"));
		setTrust(100, 20);
		assertTrue(server.run("Alex: villageridentity debug nearest").contains("effectiveTrust=80 (trusted)"));
		setTrust(2, 0);
		assertTrue(server.run("Alex: villageridentity debug nearest").contains("effectiveTrust=2 (neutral)"));
	}

	/**
	 * Job 7 rules: VillageKey.parse reverses asString and refuses malformed keys; the key goes
	 * meeting bell, nearest bell, home, region, and a removed bell is not served from the cache.
	 */
	@Test
	void villageKeyParseAndPrecedence() {
		assertEquals("minecraft:overworld|1,-2,3|minecraft:plains", VillageKey.parse("minecraft:overworld|1,-2,3|minecraft:plains").asString());
		for (String bad : List.of("minecraft:overworld|1,2,3", "minecraft:overworld|1,2,3|minecraft:plains|", "Over World|1,2,3|minecraft:plains",
				"minecraft:overworld|1,2,3,|minecraft:plains", "minecraft:overworld|1,x,3|minecraft:plains")) {
			assertNull(VillageKey.parse(bad), bad);
		}
		server.run("tp Alex 102 64 -150", "setblock 100 64 -147 minecraft:red_bed", "setblock 100 64 -140 minecraft:bell", "setblock 103 64 -147 minecraft:bell",
				"setblock 110 64 -147 minecraft:bell", "summon minecraft:villager 100 64 -150 name=Mo home=100,64,-147 meeting=100,64,-140", "tick 40");
		assertTrue(key().contains("|100,64,-140|minecraft:plains, source=meeting_bell"));
		assertTrue(key().contains("|100,64,-140|minecraft:plains, source=meeting_bell, cache=hit"));
		server.run("setblock 100 64 -140 minecraft:air");
		assertTrue(key().contains("|103,64,-147|minecraft:plains, source=nearest_bell, cache=miss"));
		server.run("setblock 103 64 -147 minecraft:air");
		assertTrue(key().contains("|110,64,-147|minecraft:plains, source=nearest_bell, cache=miss"));
		server.run("setblock 110 64 -147 minecraft:air");
		assertTrue(key().contains("|100,64,-147|minecraft:plains, source=home_fallback"));
		server.run("villageridentity home clear Mo", "tick 40");
		assertTrue(key().contains("key=minecraft:overworld|64,0,-192|minecraft:plains, source=region_fallback"));
	}

	/**
	 * Jobs 6-7 rules: a player's hit counts once per 160 ticks, village trust from trades once per
	 * 2400 ticks and from defense once per 4800.
	 */
	@Test
	void eventCooldowns() {
		server.run("tp Alex 202 64 -150", "summon minecraft:villager 200 64 -150 name=Cy profession=minecraft:farmer",
				"trade Alex Cy 1", "damage Cy 1 by Alex", "summon minecraft:zombie 204 64 -150 name=Z1", "damage Z1 100 by Alex");
		assertEquals("-10 -4", trust("Cy"));
		server.run("tick 159", "damage Cy 1 by Alex");
		assertEquals("-10 -4", trust("Cy"));
		server.run("tick 1", "damage Cy 1 by Alex");
		assertEquals("-22 -12", trust("Cy"));
		server.run("tick 2239", "trade Alex Cy 1");
		assertEquals("-20 -12", trust("Cy"));
		server.run("tick 1", "trade Alex Cy 1");
		assertEquals("-18 -11", trust("Cy"));
		server.run("tick 2399", "summon minecraft:zombie 204 64 -150 name=Z2", "damage Z2 100 by Alex");
		assertEquals("-18 -11", trust("Cy"));
		server.run("tick 1", "summon minecraft:zombie 204 64 -150 name=Z3", "damage Z3 100 by Alex");
		assertEquals("-18 -8", trust("Cy"));
	}

	/**
	 * Job 8 rules: a discount never takes a price below 1, keeps the vanilla special price apart,
	 * and is lifted when the tier drops.
	 */
	@Test
	void discountFloorAndNoStacking() {
		server.run("tp Alex 302 64 -150", "summon minecraft:villager 300 64 -150 name=Uma profession=minecraft:weaponsmith", "trade Alex Uma");
		setTrust(100, 100);
		server.villager("Uma").method_8264().get(1).method_19273(-1);
		server.run("tick 80");
		String offers = server.run("trade Alex Uma");
		assertTrue(offers.contains("(base 15, special -2)") && offers.contains("offer 2: 1 minecraft:emerald (base 3, special -2)"), offers);
		setTrust(0, 0);
		server.run("tick 40");
		offers = server.run("trade Alex Uma");
		assertTrue(offers.contains("(base 15, special 0)") && offers.contains("(base 3, special -1)"), offers);
	}

	private static int claims() {
		Matcher matcher = Pattern.compile("homeClaims=(\\d+)").matcher(server.run("villageridentity stats"));
		assertTrue(matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	private static Object owned(String name) {
		return ((IdentityVillagerData) server.villager(name)).villageridentity$getOwnedHome();
	}

	private static String asleep() {
		return Stream.of("Pa", "Ma", "N1", "N2", "N3", "Far").filter(name -> server.villager(name).method_6113()).collect(Collectors.joining(" "));
	}

	/**
	 * Sets Alex's personal and village trust with the nearest villager.
	 */
	private static void setTrust(int personal, int village) {
		server.run("Alex: villageridentity trust set_nearest " + personal, "Alex: villageridentity village trust set_nearest " + village);
	}

	/**
	 * Alex's personal and village trust with the villager.
	 */
	private static String trust(String name) {
		class_1646 villager = server.villager(name);
		class_3222 alex = (class_3222) server.server.findEntity("Alex");
		return ((IdentityVillagerData) villager).villageridentity$getTrust(alex.method_5667()) + " " + VillageTrustManager.villageTrust(server.world(), villager, alex);
	}

	private static String key() {
		return server.run("Alex: villageridentity village key_nearest");
	}
}
