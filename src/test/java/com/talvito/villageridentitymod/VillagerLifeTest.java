package com.talvito.villageridentitymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvito.villageridentitymod.api.VillagerIdentityApi;
import com.talvito.villageridentitymod.state.FamilyState;
import com.talvito.villageridentitymod.tracking.TrustTier;
import com.talvito.villageridentitymod.village.VillageKeyResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1296;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 10-14 and 20: dialogue, gifts, culture routines, social movement, family and the public API
 * on one running server.
 */
class VillagerLifeTest {
	@TempDir
	static Path dir;
	static TestServer server;
	/**
	 * Every player message heard while ticking, as "<world time> <message>".
	 */
	static final List<String> log = new ArrayList<>();

	@BeforeAll
	static void start() {
		server = new TestServer(dir);
		// Past the first personal dialogue cooldown and culture cooldown of a new world.
		server.run("tick 2400");
	}

	static String run(String... lines) {
		return server.run(lines);
	}

	/**
	 * Ticks one tick at a time, keeping the day time in the morning social window, and logs the
	 * player messages.
	 */
	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			if (server.world().method_8532() % 24000 >= 1990) {
				run("time set 0");
			}
			for (String line : run("tick 1").split("\n")) {
				if (line.startsWith("[")) {
					log.add(server.world().method_8510() + " " + line);
				}
			}
		}
	}

	static List<String> heard(String player) {
		return log.stream().filter(line -> line.contains(" [" + player + " ")).toList();
	}

	static boolean heard(String player, String regex) {
		return heard(player).stream().anyMatch(line -> line.matches(".*" + regex));
	}

	/**
	 * Breeds two villagers and returns the child's UUID.
	 */
	static String breed(String parent, String mate) {
		String out = run("breed " + parent + " " + mate);
		return out.substring(out.indexOf("uuid=") + 5).trim();
	}

	static UUID uuid(String name) {
		return server.server.findEntity(name).method_5667();
	}

	/**
	 * Job 10: near a player in the social window villagers speak by trust tier, tier lines in chat
	 * and the rest on the action bar; none outside it.
	 */
	@Test
	void villagersSpeakByTrustTier() {
		run("join Tia 34 64 32", "summon minecraft:villager 30 64 30 name=Hob", "summon minecraft:villager 30 64 34 name=War",
				"summon minecraft:villager 38 64 30 name=Che", "villageridentity trust set Hob Tia -100", "villageridentity trust set War Tia -40",
				"villageridentity trust set Che Tia 100", "join Tod 34 64 54", "summon minecraft:villager 30 64 54 name=Tru profession=minecraft:farmer",
				"summon minecraft:villager 38 64 54 name=Fam", "villageridentity trust set Tru Tod 70", "villageridentity trust set Fam Tod 40");
		tick(3000);
		assertTrue(heard("Tia", "\\[Tia chat\\] Hob: Keep your distance."), heard("Tia")::toString);
		assertTrue(heard("Tia", "\\[Tia chat\\] War: I remember what happened."), heard("Tia")::toString);
		assertTrue(heard("Tia", "\\[Tia chat\\] Che: It feels better when you're around."), heard("Tia")::toString);
		assertTrue(heard("Tod", "\\[Tod chat\\] Tru: (Crops are holding well today|The soil tells you more than people think)\\."), heard("Tod")::toString);
		assertTrue(heard("Tod", "\\[Tod action bar\\] Fam: Morning comes quick around here."), heard("Tod")::toString);
		run("time set 5000");
		assertFalse(run("tick 2000").contains("[T"));
	}

	/**
	 * Job 10: one line per player per 360+ ticks, never the same villager twice in a row or within
	 * 1800 ticks; 80 quiet ticks after > 240 away, then the return greeting.
	 */
	@Test
	void dialogueLimits() {
		run("join Lia 162 64 32", "summon minecraft:villager 160 64 30 name=La", "summon minecraft:villager 160 64 34 name=Lb",
				"summon minecraft:villager 164 64 32 name=Lc");
		tick(6000);
		List<String> heard = heard("Lia");
		assertTrue(heard.size() >= 6, heard::toString);
		Map<String, Long> spoke = new HashMap<>();
		long last = Long.MIN_VALUE / 2;
		String lastSpeaker = "";
		for (String line : heard) {
			long time = Long.parseLong(line.substring(0, line.indexOf(' ')));
			String speaker = line.replaceAll(".*\\] (\\w+): .*", "$1");
			assertTrue(time - last >= 360 && !speaker.equals(lastSpeaker), heard::toString);
			assertTrue(time - spoke.getOrDefault(speaker, Long.MIN_VALUE / 2) >= 1800, heard::toString);
			last = time;
			lastSpeaker = speaker;
			spoke.put(speaker, time);
		}
		run("villageridentity trust set La Lia 40", "villageridentity trust set Lb Lia 40", "villageridentity trust set Lc Lia 40", "tp Lia 162 64 96");
		tick(2000);
		run("tp Lia 162 64 32");
		tick(80);
		assertEquals(heard.size(), heard("Lia").size());
		tick(80);
		assertEquals(heard.size() + 1, heard("Lia").size());
		assertTrue(heard("Lia").get(heard.size()).matches(".*\\[Lia chat\\] L.: Back already\\? Welcome\\."), heard("Lia")::toString);
	}

	/**
	 * Job 10: a hurt villager warns a nearby player at once, even outside the social window, within
	 * the player's area limit.
	 */
	@Test
	void dangerLine() {
		run("join Dia 34 64 160", "summon minecraft:villager 32 64 160 name=Bea", "summon minecraft:villager 36 64 160 name=Cyd", "time set 5000");
		assertFalse(run("tick 200").contains("[Dia"));
		run("damage Bea 1");
		assertTrue(run("tick 1").contains("[Dia chat] Bea: Danger. Get clear."));
		run("damage Cyd 1");
		assertFalse(run("tick 40").contains("[Dia"));
	}

	/**
	 * Job 10: everyday lines follow rain (tier lines still win), night, a recent culture routine,
	 * family and village trust.
	 */
	@Test
	void dialogueContext() {
		run("join Rae 290 64 32", "summon minecraft:villager 288 64 30 name=Ron", "summon minecraft:villager 288 64 34 name=Rex",
				"villageridentity trust set Rex Rae 100", "weather rain");
		tick(1600);
		run("weather clear");
		assertTrue(heard("Rae", "\\[Rae action bar\\] Ron: Rain again. The paths will be soft by morning."), heard("Rae")::toString);
		assertTrue(heard("Rae", "\\[Rae chat\\] Rex: It feels better when you're around."), heard("Rae")::toString);

		run("summon minecraft:villager 416 64 32 name=Ned", "join Nia 418 64 32");
		// The day time reaches 13000 (night, last tick of the social window) on Ned's dialogue
		// check.
		long wait = Math.floorMod(-(server.world().method_8510() + server.villager("Ned").method_5628()), 80);
		wait = wait == 0 ? 80 : wait;
		run("time set " + (13000 - wait));
		assertTrue(run("tick " + wait).contains("[Nia action bar] Ned: Best not wander too far tonight."));

		run("join Uma -96 64 32", "op Uma", "summon minecraft:villager -98 64 32 name=Una", "summon minecraft:villager -94 64 32 name=Uno");
		server.fill(-96, 64, 32, "minecraft:hay_block");
		run("join Fay -222 64 32", "summon minecraft:villager -224 64 32 name=Fox", "summon minecraft:villager -224 64 34 name=Fin");
		breed("Fox", "Fin");
		breed("Fox", "Fin");
		run("join Wes -350 64 32", "op Wes", "summon minecraft:villager -352 64 30 name=Wa", "summon minecraft:villager -352 64 34 name=Wb",
				"summon minecraft:villager -348 64 32 name=Wc", "Wes: villageridentity village trust set_nearest 100");
		run("join Col -478 64 32", "op Col", "summon minecraft:villager -480 64 30 name=Ca", "summon minecraft:villager -480 64 34 name=Cb",
				"summon minecraft:villager -476 64 32 name=Cc", "Col: villageridentity village trust set_nearest -100");
		// Una and Uno (a villager never speaks twice in a row) each start a routine every 1000
		// ticks; it counts for 1200.
		long[] forced = {-1000, -1000};
		for (int t = 0; t < 16000; t++) {
			int v = t / 500 % 2;
			if (t - forced[v] >= 1000 && run("tp Uma " + (v == 0 ? -97 : -95) + " 64 32", "Uma: villageridentity culture test_nearest").contains("started=true")) {
				forced[v] = t;
			}
			tick(1);
		}
		assertTrue(heard("Uma", "\\[Uma action bar\\] Un.: There is always something useful along the path."), heard("Uma")::toString);
		assertTrue(heard("Fay", "\\[Fay action bar\\] \\w+: (Stay close where we can see you|Little ones wander fast when the day is bright)\\."),
				heard("Fay")::toString);
		assertTrue(heard("Wes", "\\[Wes action bar\\] W.: People speak well of you here."), heard("Wes")::toString);
		assertTrue(heard("Col", "\\[Col action bar\\] C.: People remember what happens in this village."), heard("Col")::toString);
	}

	/**
	 * Job 11: gift checks give a cherished player (trust 100) an item and a chat line, once per
	 * cooldown; not at 99 or while trading.
	 */
	@Test
	void giftsOnTicks() {
		run("join Gia 162 64 160");
		for (int i = 0; i < 6; i++) {
			run("summon minecraft:villager " + (160 + i) + " 64 161 name=G" + i, "villageridentity trust set G" + i + " Gia " + (i == 3 || i == 4 ? 99 : 100));
		}
		run("trade Gia G5");
		tick(16000);
		List<String> gifts = heard("Gia").stream().filter(line -> line.contains(": Here. I saved this for you.")).toList();
		assertFalse(gifts.isEmpty());
		assertTrue(gifts.stream().allMatch(line -> line.matches(".*\\[Gia chat\\] G[0-2]: .*")), gifts::toString);
		assertEquals(gifts.size(), gifts.stream().map(line -> line.replaceAll(".*\\] (G\\d).*", "$1")).distinct().count());
		assertEquals(gifts.size(), run("list").lines().filter(line -> line.matches(".* at 16[0-5],64,161 item=\\d+ minecraft:(bread|wheat|apple)")).count());
	}

	/**
	 * Job 11: gift test_nearest drops items from the villager's voice table (adult or child), sends
	 * its gift line and starts the 72000-tick cooldown.
	 */
	@Test
	void forcedGiftsUseTheVoiceTable() {
		run("join Pia 321 64 160", "op Pia", "summon minecraft:villager 320 64 160 name=Dez type=minecraft:desert",
				"summon minecraft:villager 352 64 160 name=Kit baby", "time set 5000");
		String out = run("Pia: villageridentity gift test_nearest", "list");
		assertTrue(out.contains("[Pia chat] Dez: Take this. Supplies matter.\nForced nearest villager gift; dropped 1 stack(s)."), out);
		assertTrue(out.matches("(?s).* at 320,64,160 item=\\d+ minecraft:(baked_potato|rabbit_stew|sandstone)\n.*"), out);
		out = run("tp Pia 353 64 160", "Pia: villageridentity gift test_nearest", "list", "Pia: villageridentity debug nearest");
		assertTrue(out.contains("[Pia chat] Kit: I found this. It is for you."), out);
		assertTrue(out.matches("(?s).* at 352,64,160 item=\\d+ minecraft:(apple|dandelion)\n.*"), out);
		assertTrue(out.contains("gift eligible=false, cooldown=3d 0m, table=villageridentitymod:gameplay/gifts/plains_child"), out);
		run("villageridentity trust set Kit Pia 100", "tick 71999");
		assertTrue(run("Pia: villageridentity debug nearest").contains("gift eligible=false, cooldown=0s,"));
		run("tick 1");
		assertTrue(run("Pia: villageridentity debug nearest").contains("gift eligible=true, cooldown=ready,"));
	}

	/**
	 * Job 12: culture test_nearest walks a villager to a preferred block, to a preferred animal,
	 * and a child along with its guardian.
	 */
	@Test
	void cultureRoutines() {
		run("time set 0", "join Cue 34 64 288", "op Cue", "summon minecraft:villager 32 64 288 name=Cob");
		server.fill(32, 64, 288, "minecraft:hay_block");
		String out = run("Cue: villageridentity culture test_nearest", "Cue: villageridentity debug nearest", "list");
		Matcher target = Pattern.compile("culture routine=foraging, blocked=none, target=BlockPos\\{x=(-?\\d+), y=(\\d+), z=(\\d+)\\}").matcher(out);
		assertTrue(out.contains("Culture routine started=true") && target.find(), out);
		assertTrue(out.contains("\"Cob\"") && out.contains(" walk=" + target.group(1) + "," + target.group(2) + "," + target.group(3) + " "), out);

		run("join Sue 162 64 288", "op Sue", "summon minecraft:villager 160 64 288 name=Sam type=minecraft:swamp", "summon minecraft:frog 163 64 290");
		out = run("Sue: villageridentity culture test_nearest", "Sue: villageridentity debug nearest", "list");
		assertTrue(out.contains("culture routine=animal_observation, blocked=none, target=BlockPos{x=163, y=64, z=290}"), out);
		assertTrue(out.matches("(?s).*\"Sam\" [^\n]* walk=163,64,290 .*"), out);

		run("summon minecraft:villager 288 64 288 name=Gus", "summon minecraft:villager 288 64 290 name=Gwen", "join Ged 289 64 288", "op Ged");
		server.fill(288, 64, 288, "minecraft:hay_block");
		String kid = breed("Gus", "Gwen");
		out = run("Ged: villageridentity culture test_nearest", "Ged: villageridentity debug nearest", "list");
		assertTrue(out.contains("culture routine=guardian_escort, blocked=none, target=BlockPos{x=288, y=64, z=288}"), out);
		assertTrue(out.matches("(?s).*\"Gus\" [^\n]* walk=\\d+,6\\d,\\d+ .*") && out.matches("(?s).*" + kid + " [^\n]* baby [^\n]* walk=288,64,288 .*"), out);
	}

	static void assertCultureBlocked(String player, String reason) {
		String out = run(player + ": villageridentity culture test_nearest", player + ": villageridentity debug nearest");
		assertTrue(out.contains("started=false") && out.contains(", blocked=" + reason + ","), out);
	}

	/**
	 * Job 12: culture routines report why they did not start.
	 */
	@Test
	void cultureBlockReasons() {
		run("join Bo 418 64 288", "op Bo", "summon minecraft:villager 416 64 288 name=Plo", "time set 5000");
		assertCultureBlocked("Bo", "outside_social_window");
		run("time set 0");
		assertCultureBlocked("Bo", "no_preferred_resource_sampled");
		server.fill(416, 64, 288, "minecraft:hay_block");
		assertTrue(run("Bo: villageridentity culture test_nearest").contains("started=true"));
		assertCultureBlocked("Bo", "existing_walk_target");

		// Named and baby animals are not observed; more than five preferred animals are left alone.
		run("join Sy -94 64 288", "op Sy", "summon minecraft:villager -96 64 288 name=Swa type=minecraft:swamp",
				"summon minecraft:frog -93 64 288 name=Fred", "summon minecraft:frog -93 64 290 baby", "summon minecraft:cow -93 64 286");
		assertCultureBlocked("Sy", "no_safe_preferred_animal");
		for (int i = 0; i < 6; i++) {
			run("summon minecraft:frog -99 64 " + (285 + i));
		}
		assertCultureBlocked("Sy", "animal_cluster_protected");

		run("join Toby -222 64 288", "op Toby", "summon minecraft:villager -224 64 288 name=Tot baby");
		assertCultureBlocked("Toby", "guardian_missing_or_busy");
	}

	/**
	 * Job 13: in the social window idle villagers get walk targets (here toward each other);
	 * outside it none.
	 */
	@Test
	void socialWalksOnlyInTheSocialWindow() {
		run("summon minecraft:villager 32 64 416 name=Sa", "summon minecraft:villager 35 64 416 name=Sb", "time set 5000");
		assertFalse(run("tick 200", "list").matches("(?s).*\"S[ab]\" [^\n]* walk=.*"), "no walk outside the window");
		tick(100);
		String list = run("list");
		assertTrue(list.matches("(?s).*\"Sa\" [^\n]* walk=35,64,416 .*") && list.matches("(?s).*\"Sb\" [^\n]* walk=32,64,416 .*"), list);
	}

	/**
	 * Job 13: walk targets by profile: home before the meeting point for shelter-leaning types,
	 * meeting point, wander within 4, distant child.
	 */
	@Test
	void socialWalkTargets() {
		run("setblock 163 64 419 minecraft:red_bed", "summon minecraft:villager 160 64 416 name=Des type=minecraft:desert home=163,64,419 meeting=155,64,411",
				"summon minecraft:villager 288 64 416 name=Mee meeting=293,64,421", "summon minecraft:villager 416 64 416 name=Sav type=minecraft:savanna",
				"summon minecraft:villager -96 64 416 name=Pop", "summon minecraft:villager -96 64 418 name=Mom");
		String kid = breed("Pop", "Mom");
		run("tp " + kid + " -76 64 416");
		tick(100);
		String list = run("list");
		assertTrue(list.matches("(?s).*\"Des\" [^\n]* walk=163,64,419 .*"), list);
		assertTrue(list.matches("(?s).*\"Mee\" [^\n]* walk=293,64,421 .*"), list);
		assertTrue(list.matches("(?s).*\"Sav\" [^\n]* walk=(41[2-9]|420),64,(41[2-9]|420) .*"), list);
		assertTrue(list.matches("(?s).*\"Pop\" [^\n]* walk=-76,64,416 .*") && list.matches("(?s).*\"Mom\" [^\n]* walk=-76,64,416 .*"), list);
		assertTrue(list.matches("(?s).*" + kid + " [^\n]* walk=-96,64,416 .*"), list);
	}

	/**
	 * Job 14: breeding records the child with both parents as guardians (not inferred) and drives
	 * its age by the 21-day growth countdown.
	 */
	@Test
	void breedingRecordsTheFamily() {
		run("summon minecraft:villager 32 64 -96 name=Bob", "summon minecraft:villager 32 64 -94 name=Ann", "join Fio 33 64 -96", "op Fio");
		String kid = breed("Bob", "Ann");
		class_1296 child = (class_1296) server.server.findEntity(kid);
		assertEquals(-21 * 24000, child.method_5618());
		assertTrue(run("Fio: villageridentity family nearest").contains("familyRole=child, guardians=2, children=0, inferred=false"));
		assertTrue(run("tp Fio 31 64 -96", "Fio: villageridentity family nearest").contains("familyRole=guardian, guardians=0, children=1"));
		run("tick 200");
		// Each family check (every 20 ticks) sets the age; the host ages the baby by one tick in
		// between.
		assertTrue(child.method_5618() + (21 * 24000 - 200) >= 0 && child.method_5618() + (21 * 24000 - 200) < 20, "age " + child.method_5618());
		String out = run("tp Fio 33 64 -96", "Fio: villageridentity family nearest");
		assertTrue(out.contains("guardians=2, children=0, inferred=false") && out.contains("childGrowthRemaining=20d 19m"), out);
	}

	/**
	 * Job 14: a baby without a birth record gets up to two nearest adults of its village as
	 * inferred guardians; growth keeps it a baby until done.
	 */
	@Test
	void inferredGuardiansAndGrowth() {
		run("summon minecraft:villager 160 64 -96 name=Kid baby", "summon minecraft:villager 161 64 -96 name=A1", "summon minecraft:villager 160 64 -94 name=A2",
				"summon minecraft:villager 163 64 -96 name=A3", "summon minecraft:villager 160 64 -97 name=Dsr type=minecraft:desert",
				"summon minecraft:pig 288 64 -96", "summon minecraft:villager 289 64 -96 name=Hog");
		String piglet = breed("Hog", "Pig");
		class_3218 world = server.world();
		assertEquals("none", VillagerIdentityApi.getFamilyRole(world, server.villager(piglet)));
		run("tick 20");
		assertEquals(List.of(uuid("A1"), uuid("A2")), VillagerIdentityApi.getGuardians(world, server.villager("Kid")));
		assertTrue(FamilyState.get(world).getChildRecord(uuid("Kid")).orElseThrow().inferred());
		assertEquals(List.of(uuid("Hog")), VillagerIdentityApi.getGuardians(world, server.villager(piglet)));
		assertTrue(FamilyState.get(world).getChildRecord(UUID.fromString(piglet)).orElseThrow().inferred());
		long age = server.villager("Kid").method_5618() + VillagerIdentityApi.getChildGrowthRemaining(world, server.villager("Kid"));
		assertTrue(age >= 0 && age < 20 && server.villager("Kid").method_5618() < -21 * 24000 + 40, "age " + server.villager("Kid").method_5618());
		// A summoned baby would grow up after 24000 ticks; the mod's countdown keeps it a baby.
		assertTrue(run("tick 24000", "list").matches("(?s).*\"Kid\" [^\n]* baby .*"));
		FamilyState.get(world).setGrowthRemaining(uuid("Kid"), 40);
		assertTrue(run("tick 40", "list").matches("(?s).*\"Kid\" [^\n]* at 160,64,-96 type=.*"));
	}

	/**
	 * Job 20: another mod reads profile, trust, tiers, village key and trust, effective trust,
	 * family, growth, alarm, danger and gift table.
	 */
	@Test
	void publicApi() {
		run("setblock 40 64 -224 minecraft:bell", "setblock 35 64 -222 minecraft:red_bed", "setblock 29 64 -226 minecraft:red_bed",
				"summon minecraft:villager 32 64 -224 name=Ada type=minecraft:desert profession=minecraft:farmer home=35,64,-222",
				"summon minecraft:villager 32 64 -226 name=Abe type=minecraft:desert home=29,64,-226", "join Pam 33 64 -224", "op Pam",
				"villageridentity trust set Ada Pam 70", "Pam: villageridentity village trust set_nearest -100", "tick 40");
		class_3218 world = server.world();
		class_1646 ada = server.villager("Ada");
		UUID pam = uuid("Pam");
		assertEquals("minecraft:desert", VillagerIdentityApi.getVillagerTypeId(ada).toString());
		assertEquals("Desert", VillagerIdentityApi.getProfileDisplayName(ada));
		assertEquals("desert", VillagerIdentityApi.getDialogueVoice(ada));
		assertEquals(new class_2338(35, 64, -222), VillagerIdentityApi.getOwnedHome(ada).orElseThrow().comp_2208());
		assertEquals(70, VillagerIdentityApi.getTrust(ada, pam));
		assertEquals(TrustTier.TRUSTED, VillagerIdentityApi.getTrustTier(ada, pam));
		VillageKeyResult key = VillagerIdentityApi.getVillageKey(world, ada);
		assertEquals("nearest_bell", key.source());
		assertEquals(new class_2338(40, 64, -224), key.key().anchor());
		assertEquals(-100, VillagerIdentityApi.getVillageTrust(world, server.villager("Abe"), pam));
		// 70 * 0.75 - 100 * 0.25 = 27.5, rounded half up.
		assertEquals(28, VillagerIdentityApi.getEffectiveTrust(world, ada, pam));
		assertEquals(TrustTier.FAMILIAR, VillagerIdentityApi.getEffectiveTrustTier(world, ada, pam));

		assertEquals("none", VillagerIdentityApi.getFamilyRole(world, ada));
		class_1646 child = server.villager(breed("Ada", "Abe"));
		assertEquals("child", VillagerIdentityApi.getFamilyRole(world, child));
		assertEquals("guardian", VillagerIdentityApi.getFamilyRole(world, ada));
		assertEquals(List.of(ada.method_5667(), uuid("Abe")), VillagerIdentityApi.getGuardians(world, child));
		assertEquals(List.of(child.method_5667()), VillagerIdentityApi.getChildren(world, ada));
		assertEquals(21 * 24000, VillagerIdentityApi.getChildGrowthRemaining(world, child));
		assertEquals("villageridentitymod:gameplay/gifts/desert_adult", VillagerIdentityApi.getSelectedGiftTableId(ada).toString());
		assertEquals("villageridentitymod:gameplay/gifts/desert_child", VillagerIdentityApi.getSelectedGiftTableId(child).toString());

		assertTrue(run("time set 13000", "tick 1", "villageridentity alarm test Ada").contains("Soft alarm woke 1 nearby villagers."));
		assertTrue(VillagerIdentityApi.hasRecentAlarm(world, server.villager("Abe")));
		assertFalse(VillagerIdentityApi.hasRecentAlarm(world, ada));
		assertFalse(VillagerIdentityApi.isDangerous(world, ada));
		run("damage Ada 1");
		assertTrue(VillagerIdentityApi.isDangerous(world, ada));
	}
}
