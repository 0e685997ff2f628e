/*
 * Loads mod settings from a key = value text file in the Fabric config directory into static
 * volatile fields that the rest of the mod reads through getters. load first calls ensureFile,
 * which writes a default file when none exists or appends missing keys to an existing one, then
 * parses the file into local variables and assigns them to the fields at the end. Integers are
 * clamped to fixed ranges and booleans accept only true or false, with defaults standing in for
 * unparsable text. File errors are logged and not propagated, and values not yet parsed stay at
 * their defaults.
 */
package com.talvito.villageridentitymod.config;

import com.talvito.villageridentitymod.VillagerIdentityMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class VillagerIdentityConfig {
	/**
	 * Growth length in days, clamped to [MIN, MAX]; at 24000 ticks per day the maximum of 100 days
	 * is 2400000 ticks, well within int range for childGrowthTicks.
	 */
	public static final int DEFAULT_CHILD_GROWTH_DAYS = 21;
	public static final int MIN_CHILD_GROWTH_DAYS = 1;
	public static final int MAX_CHILD_GROWTH_DAYS = 100;
	public static final int TICKS_PER_MINECRAFT_DAY = 24_000;
	/**
	 * Defaults for cooldowns and scan radius; load clamps configured cooldowns to [200, 240000]
	 * ticks and the radius to [4, 12].
	 */
	public static final int DEFAULT_CULTURE_COOLDOWN_TICKS = 2_400;
	public static final int DEFAULT_ANIMAL_OBSERVATION_COOLDOWN_TICKS = 3_600;
	public static final int DEFAULT_GUARDIAN_ESCORT_COOLDOWN_TICKS = 4_800;
	public static final int DEFAULT_MAX_CULTURE_SCAN_RADIUS = 8;

	/**
	 * Resolved once at class initialization against the loader's config directory.
	 */
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("villageridentitymod.txt");

	/**
	 * Volatile so values assigned by load are visible to threads using the getters; each field is
	 * written separately, so a read during load can see a mix of old and new values.
	 */
	private static volatile int childGrowthDays = DEFAULT_CHILD_GROWTH_DAYS;
	private static volatile boolean cultureRoutinesEnabled = true;
	private static volatile boolean foragingEnabled = true;
	private static volatile boolean animalObservationEnabled = true;
	private static volatile boolean guardianEscortEnabled = true;
	private static volatile boolean adultHuntingEnabled = false;
	private static volatile boolean childGuardianForagingEnabled = true;
	private static volatile int cultureBehaviorCooldownTicks = DEFAULT_CULTURE_COOLDOWN_TICKS;
	private static volatile int animalObservationCooldownTicks = DEFAULT_ANIMAL_OBSERVATION_COOLDOWN_TICKS;
	private static volatile int guardianEscortCooldownTicks = DEFAULT_GUARDIAN_ESCORT_COOLDOWN_TICKS;
	private static volatile int maxCultureScanRadius = DEFAULT_MAX_CULTURE_SCAN_RADIUS;
	private static volatile boolean debugMode = false;

	private VillagerIdentityConfig() {
	}

	public static void load() {
		// Runs before reading so a fresh install gets a full default file and an older file gains
		// missing keys before parsing.
		ensureFile();
		// Locals start at the defaults, so a key absent from the file keeps its default.
		int loadedGrowthDays = DEFAULT_CHILD_GROWTH_DAYS;
		boolean loadedCultureRoutines = true;
		boolean loadedForaging = true;
		boolean loadedAnimalObservation = true;
		boolean loadedGuardianEscort = true;
		boolean loadedAdultHunting = false;
		boolean loadedChildGuardianForaging = true;
		int loadedCultureCooldown = DEFAULT_CULTURE_COOLDOWN_TICKS;
		int loadedAnimalCooldown = DEFAULT_ANIMAL_OBSERVATION_COOLDOWN_TICKS;
		int loadedGuardianCooldown = DEFAULT_GUARDIAN_ESCORT_COOLDOWN_TICKS;
		int loadedScanRadius = DEFAULT_MAX_CULTURE_SCAN_RADIUS;
		boolean loadedDebugMode = false;

		try {
			for (String rawLine : Files.readAllLines(CONFIG_PATH, StandardCharsets.UTF_8)) {
				// Lines are trimmed, and blanks, # comments and lines without '=' are skipped. The
				// split is at the first '=', so "a = b = c" yields key a and value "b = c".
				// Unknown keys are ignored and a repeated key keeps its last value.
				String line = rawLine.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}

				int separator = line.indexOf('=');
				if (separator < 0) {
					continue;
				}

				String key = line.substring(0, separator).trim();
				String value = line.substring(separator + 1).trim();
				if ("child_growth_days".equals(key)) {
					// The two-argument overload clamps to the growth-day range: 0 becomes 1, 250
					// becomes 100, and non-numeric text becomes 21.
					loadedGrowthDays = parseClampedInt(value, DEFAULT_CHILD_GROWTH_DAYS);
				} else if ("enable_culture_routines".equals(key)) {
					loadedCultureRoutines = parseBoolean(value, true);
				} else if ("enable_foraging".equals(key)) {
					loadedForaging = parseBoolean(value, true);
				} else if ("enable_animal_observation".equals(key)) {
					loadedAnimalObservation = parseBoolean(value, true);
				} else if ("enable_guardian_escort".equals(key)) {
					loadedGuardianEscort = parseBoolean(value, true);
				} else if ("allow_adult_hunting".equals(key)) {
					loadedAdultHunting = parseBoolean(value, false);
				} else if ("allow_child_guardian_foraging".equals(key)) {
					loadedChildGuardianForaging = parseBoolean(value, true);
				} else if ("culture_behavior_cooldown_ticks".equals(key)) {
					// Out-of-range cooldowns are pulled to the nearest bound, so 50 becomes 200;
					// only unparsable text uses the default.
					loadedCultureCooldown = parseClampedInt(value, DEFAULT_CULTURE_COOLDOWN_TICKS, 200, 240_000);
				} else if ("animal_observation_cooldown_ticks".equals(key)) {
					loadedAnimalCooldown = parseClampedInt(value, DEFAULT_ANIMAL_OBSERVATION_COOLDOWN_TICKS, 200, 240_000);
				} else if ("guardian_escort_cooldown_ticks".equals(key)) {
					loadedGuardianCooldown = parseClampedInt(value, DEFAULT_GUARDIAN_ESCORT_COOLDOWN_TICKS, 200, 240_000);
				} else if ("max_culture_scan_radius".equals(key)) {
					loadedScanRadius = parseClampedInt(value, DEFAULT_MAX_CULTURE_SCAN_RADIUS, 4, 12);
				} else if ("debug_mode".equals(key)) {
					loadedDebugMode = parseBoolean(value, false);
				}
			}
		} catch (IOException | RuntimeException exception) {
			// A read error, such as the file still missing because ensureFile could not create it,
			// is logged with the path.
			VillagerIdentityMod.LOGGER.warn(
				"Failed to read villager identity config {}; using defaults: {}",
				CONFIG_PATH,
				exception.toString()
			);
			loadedGrowthDays = DEFAULT_CHILD_GROWTH_DAYS;
		}

		// Fields are assigned only after the loop, so every value comes from the same pass over
		// the file.
		childGrowthDays = loadedGrowthDays;
		cultureRoutinesEnabled = loadedCultureRoutines;
		foragingEnabled = loadedForaging;
		animalObservationEnabled = loadedAnimalObservation;
		guardianEscortEnabled = loadedGuardianEscort;
		adultHuntingEnabled = loadedAdultHunting;
		childGuardianForagingEnabled = loadedChildGuardianForaging;
		cultureBehaviorCooldownTicks = loadedCultureCooldown;
		animalObservationCooldownTicks = loadedAnimalCooldown;
		guardianEscortCooldownTicks = loadedGuardianCooldown;
		maxCultureScanRadius = loadedScanRadius;
		debugMode = loadedDebugMode;
		// The summary log leaves out the cooldowns, scan radius and debug flag.
		VillagerIdentityMod.LOGGER.info(
			"Villager Identity config loaded: child_growth_days={}, culture={}, foraging={}, animal_observation={}, guardian_escort={}, hunting={}",
			childGrowthDays,
			cultureRoutinesEnabled,
			foragingEnabled,
			animalObservationEnabled,
			guardianEscortEnabled,
			adultHuntingEnabled
		);
	}

	public static int childGrowthDays() {
		return childGrowthDays;
	}

	/**
	 * Converts days to ticks: the default 21 days gives 21 × 24000 = 504000 ticks.
	 */
	public static int childGrowthTicks() {
		return childGrowthDays * TICKS_PER_MINECRAFT_DAY;
	}

	public static boolean cultureRoutinesEnabled() {
		return cultureRoutinesEnabled;
	}

	public static boolean foragingEnabled() {
		return foragingEnabled;
	}

	public static boolean animalObservationEnabled() {
		return animalObservationEnabled;
	}

	public static boolean guardianEscortEnabled() {
		return guardianEscortEnabled;
	}

	public static boolean adultHuntingEnabled() {
		return adultHuntingEnabled;
	}

	public static boolean childGuardianForagingEnabled() {
		return childGuardianForagingEnabled;
	}

	public static int cultureBehaviorCooldownTicks() {
		return cultureBehaviorCooldownTicks;
	}

	public static int animalObservationCooldownTicks() {
		return animalObservationCooldownTicks;
	}

	public static int guardianEscortCooldownTicks() {
		return guardianEscortCooldownTicks;
	}

	public static int maxCultureScanRadius() {
		return maxCultureScanRadius;
	}

	public static boolean debugMode() {
		return debugMode;
	}

	public static Path path() {
		return CONFIG_PATH;
	}

	private static void ensureFile() {
		// An existing file is never replaced with defaults; it is only extended with keys it
		// lacks.
		if (Files.exists(CONFIG_PATH)) {
			appendMissingOptions();
			return;
		}

		try {
			// Creates the config directory first so the write can succeed on a fresh instance; a
			// failure is only logged, and the read in load then falls back to defaults.
			Files.createDirectories(CONFIG_PATH.getParent());
			Files.write(
				CONFIG_PATH,
				List.of(
					"# Villager Identity Mod config",
					"# Child growth is measured in Minecraft days. 1 day = 24000 ticks.",
					"# Invalid or missing values fall back to 21.",
					"child_growth_days = 21",
					"",
					"# Lightweight culture behavior. Hunting is only a disabled foundation; no combat loop is implemented.",
					"enable_culture_routines = true",
					"enable_foraging = true",
					"enable_animal_observation = true",
					"enable_guardian_escort = true",
					"allow_adult_hunting = false",
					"allow_child_guardian_foraging = true",
					"culture_behavior_cooldown_ticks = 2400",
					"animal_observation_cooldown_ticks = 3600",
					"guardian_escort_cooldown_ticks = 4800",
					"max_culture_scan_radius = 8",
					"debug_mode = false"
				),
				StandardCharsets.UTF_8
			);
		} catch (IOException exception) {
			VillagerIdentityMod.LOGGER.warn(
				"Failed to create villager identity config {}: {}",
				CONFIG_PATH,
				exception.toString()
			);
		}
	}

	private static void appendMissingOptions() {
		try {
			// Copied into a mutable list so additions can be appended and the whole file rewritten
			// with its original lines, comments and order kept.
			List<String> lines = new ArrayList<>(Files.readAllLines(CONFIG_PATH, StandardCharsets.UTF_8));
			Set<String> keys = new HashSet<>();
			for (String rawLine : lines) {
				String line = rawLine.trim();
				int separator = line.indexOf('=');
				// Collects existing keys with the same trim and comment rules as load, except that
				// a line starting with '=' is not counted as a key.
				if (!line.isEmpty() && !line.startsWith("#") && separator > 0) {
					keys.add(line.substring(0, separator).trim());
				}
			}

			List<String> additions = new ArrayList<>();
			// Each absent key is appended as "key = default", in this fixed order.
			addIfMissing(keys, additions, "enable_culture_routines", "true");
			addIfMissing(keys, additions, "enable_foraging", "true");
			addIfMissing(keys, additions, "enable_animal_observation", "true");
			addIfMissing(keys, additions, "enable_guardian_escort", "true");
			addIfMissing(keys, additions, "allow_adult_hunting", "false");
			addIfMissing(keys, additions, "allow_child_guardian_foraging", "true");
			addIfMissing(keys, additions, "culture_behavior_cooldown_ticks", Integer.toString(DEFAULT_CULTURE_COOLDOWN_TICKS));
			addIfMissing(keys, additions, "animal_observation_cooldown_ticks", Integer.toString(DEFAULT_ANIMAL_OBSERVATION_COOLDOWN_TICKS));
			addIfMissing(keys, additions, "guardian_escort_cooldown_ticks", Integer.toString(DEFAULT_GUARDIAN_ESCORT_COOLDOWN_TICKS));
			addIfMissing(keys, additions, "max_culture_scan_radius", Integer.toString(DEFAULT_MAX_CULTURE_SCAN_RADIUS));
			addIfMissing(keys, additions, "debug_mode", "false");
			// With nothing to add the file is left untouched, so repeated loads do not keep
			// growing it.
			if (additions.isEmpty()) {
				return;
			}

			lines.add("");
			lines.add("# Culture behavior options added by a newer Villager Identity version.");
			lines.addAll(additions);
			// Rewrites the whole file; a failure is logged and load continues with its own read.
			Files.write(CONFIG_PATH, lines, StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException exception) {
			VillagerIdentityMod.LOGGER.warn(
				"Failed to migrate villager identity config {}: {}",
				CONFIG_PATH,
				exception.toString()
			);
		}
	}

	private static void addIfMissing(Set<String> keys, List<String> additions, String key, String value) {
		if (!keys.contains(key)) {
			additions.add(key + " = " + value);
		}
	}

	private static int parseClampedInt(String value, int fallback) {
		return parseClampedInt(value, fallback, MIN_CHILD_GROWTH_DAYS, MAX_CHILD_GROWTH_DAYS);
	}

	/**
	 * Clamps into [minimum, maximum]: with 200 to 240000, "150" gives 200 and "500000" gives
	 * 240000. The fallback is returned unclamped when Integer.parseInt rejects the text, including
	 * numbers beyond int range.
	 */
	private static int parseClampedInt(String value, int fallback, int minimum, int maximum) {
		try {
			int parsed = Integer.parseInt(value);
			return Math.max(minimum, Math.min(maximum, parsed));
		} catch (NumberFormatException exception) {
			return fallback;
		}
	}

	/**
	 * Accepts only true or false in any letter case; anything else, such as yes or 1, returns the
	 * fallback.
	 */
	private static boolean parseBoolean(String value, boolean fallback) {
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return fallback;
	}
}
