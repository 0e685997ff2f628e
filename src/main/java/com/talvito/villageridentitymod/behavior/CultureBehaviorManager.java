/*
 * Decides whether a villager starts a short culture routine and submits the walk. The routines are
 * walking to a preferred resource block, walking toward one nearby preferred animal, or, for a
 * child, a walk led by a guardian. Movement goes through the VillagerIdentityCompat API when it is
 * loaded, or otherwise into a brain walk-target memory. Per-villager timing and debug text live in
 * the static STATES map keyed by UUID: state() creates and touches entries, blocked() and
 * completed() record outcomes, and cleanup() drops stale ones. tick() is the gated, randomized
 * entry, force() skips the retry delay and rolls, and debug() and recentDialogueGroup() only read.
 */
package com.talvito.villageridentitymod.behavior;

import com.talvito.villageridentitymod.compat.VillagerIdentityCompat;
import com.talvito.villageridentitymod.config.VillagerIdentityConfig;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfile;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfiles;
import com.talvito.villageridentitymod.state.FamilyState;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.util.BrainMemory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1321;
import net.minecraft.class_1429;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_4208;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class CultureBehaviorManager {
	/**
	 * Written into nextAttemptTick after a failed random roll or after any attempted routine, so
	 * tick returns early until it has elapsed.
	 */
	private static final long RETRY_DELAY_TICKS = 400L;
	/**
	 * How long after a completed routine recentDialogueGroup still reports that routine's dialogue
	 * group.
	 */
	private static final long RECENT_ROUTINE_TICKS = 1200L;
	/**
	 * cleanup removes entries whose lastTouchedTick is more than this many ticks behind the given
	 * time.
	 */
	private static final long STALE_STATE_TICKS = 48000L;
	/**
	 * Number of random positions probed per sampleResourceTarget call; if none matches, the call
	 * yields null even when matching blocks exist nearby.
	 */
	private static final int RESOURCE_SAMPLE_COUNT = 14;
	/**
	 * If more qualifying animals than this are in range, observation refuses entirely rather than
	 * picking one.
	 */
	private static final int MAX_SAFE_ANIMAL_CLUSTER = 5;
	/**
	 * Compared against squared distances, so a guardian must be within 8 blocks of the child.
	 */
	private static final double GUARDIAN_START_DISTANCE_SQUARED = 8.0D * 8.0D;
	/**
	 * Shared across all worlds and keyed only by villager UUID; entries are added by state() and
	 * removed only by cleanup().
	 */
	private static final Map<UUID, RoutineState> STATES = new HashMap<>();

	private CultureBehaviorManager() {
	}

	/**
	 * Returns true only when a routine's movement was accepted. Checks run in a fixed order:
	 * config switch, retry delay, child branch, movement safety, per-routine cooldowns, random
	 * roll, then weighted routine choice.
	 */
	public static boolean tick(class_3218 world, class_1646 villager, IdentityVillagerData data, long time) {
		RoutineState state = state(villager, time);
		if (!VillagerIdentityConfig.cultureRoutinesEnabled()) {
			return blocked(state, "culture_disabled");
		}
		// nextAttemptTick starts at 0, so a villager's first call always passes this check.
		if (time < state.nextAttemptTick) {
			state.lastBlockReason = "retry_cooldown";
			return false;
		}

		VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
		// Children skip every adult check below; tryGuardianEscort applies its own config,
		// cooldown and safety checks.
		if (villager.method_6109()) {
			return tryGuardianEscort(world, villager, data, profile, state, time, false);
		}

		VillagerIdentityCompat.SocialMovementStatus safety = VillagerIdentityCompat.socialMovementStatus(world, villager, data, time);
		if (!safety.allowed()) {
			return blocked(state, safety.reason());
		}

		// The effective cooldown is the longer of the profile and config values; for example,
		// profile 600 and config 1200 give 1200.
		long cultureCooldown = Math.max(profile.cultureBehaviorCooldownTicks(), VillagerIdentityConfig.cultureBehaviorCooldownTicks());
		long observationCooldown = Math.max(profile.animalObservationCooldownTicks(), VillagerIdentityConfig.animalObservationCooldownTicks());
		// lastCultureTick starts at 0, so once the world time reaches the cooldown, a villager
		// without history may forage at once.
		boolean canForage = VillagerIdentityConfig.foragingEnabled()
				&& profile.foragingWeight() > 0.0F
				&& time - state.lastCultureTick >= cultureCooldown;
		boolean canObserve = VillagerIdentityConfig.animalObservationEnabled()
				&& profile.animalObservationWeight() > 0.0F
				&& time - state.lastObservationTick >= observationCooldown;
		if (!canForage && !canObserve) {
			return blocked(state, "routine_cooldown");
		}

		// With routine weight 1.0 and multiplier 1.0 the chance is 0.055, so a roll above that
		// blocks the attempt about 94.5% of the time.
		float chance = 0.055F * profile.cultureRoutineWeight() * VillagerIdentityCompat.socialNudgeChanceMultiplier();
		if (villager.method_59922().method_43057() > chance) {
			// Scheduling a retry makes a failed roll cost RETRY_DELAY_TICKS instead of being
			// rerolled every tick.
			state.nextAttemptTick = time + RETRY_DELAY_TICKS;
			return blocked(state, "random_sample");
		}

		float totalWeight = (canForage ? profile.foragingWeight() : 0.0F)
				+ (canObserve ? profile.animalObservationWeight() : 0.0F);
		// Observation goes first with probability observationWeight / totalWeight. For example,
		// foraging 3 and observation 1 give a total of 4, and roll × 4 < 1 happens 25% of the
		// time. If only one routine is allowed, that one is chosen.
		boolean observationFirst = canObserve
				&& (!canForage || villager.method_59922().method_43057() * totalWeight < profile.animalObservationWeight());
		// Whichever routine fails first, the other is still tried below, so the roll only sets
		// preference, not exclusivity.
		if (observationFirst && tryAnimalObservation(world, villager, profile, state, time)) {
			return true;
		}
		if (canForage && tryForaging(world, villager, profile, state, time, false)) {
			return true;
		}
		if (!observationFirst && canObserve && tryAnimalObservation(world, villager, profile, state, time)) {
			return true;
		}

		// Both eligible routines found no target or had movement rejected; back off before trying
		// again.
		state.nextAttemptTick = time + RETRY_DELAY_TICKS;
		return false;
	}

	/**
	 * Runs a routine now, bypassing the retry delay, cooldowns and random rolls. Config switches
	 * and movement safety still apply, and foraging is always tried before observation. The cast
	 * requires the villager to implement IdentityVillagerData, or a ClassCastException is thrown.
	 */
	public static boolean force(class_3218 world, class_1646 villager) {
		IdentityVillagerData data = (IdentityVillagerData) villager;
		VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
		RoutineState state = state(villager, world.method_8510());
		// Clears the retry delay so the next regular tick is not held back by an earlier attempt.
		state.nextAttemptTick = 0L;

		if (villager.method_6109()) {
			return tryGuardianEscort(world, villager, data, profile, state, world.method_8510(), true);
		}

		VillagerIdentityCompat.SocialMovementStatus safety = VillagerIdentityCompat.socialMovementStatus(world, villager, data, world.method_8510());
		if (!safety.allowed()) {
			return blocked(state, safety.reason());
		}
		if (VillagerIdentityConfig.foragingEnabled()
				&& profile.foragingWeight() > 0.0F
				&& tryForaging(world, villager, profile, state, world.method_8510(), true)) {
			return true;
		}
		return VillagerIdentityConfig.animalObservationEnabled()
				&& profile.animalObservationWeight() > 0.0F
				&& tryAnimalObservation(world, villager, profile, state, world.method_8510());
	}

	/**
	 * Chooses where a villager heads for a meeting. Snowy, dark_forest and lush_cave voices prefer
	 * the owned home and fall back to the meeting point. Other voices prefer the meeting point,
	 * jittered for some voices, and fall back to home. Returns null when neither is in this world.
	 */
	public static class_2338 chooseMeetingTarget(class_3218 world, class_1646 villager, VillageBehaviorProfile profile) {
		Optional<class_4208> meetingPoint = BrainMemory.optional(villager.method_18868(), class_4140.field_18440);
		// A meeting point recorded in another dimension is dropped by comparing its dimension key
		// with this world's.
		class_2338 meeting = meetingPoint
				.filter(point -> point.comp_2207().equals(world.method_27983()))
				.map(class_4208::comp_2208)
				.orElse(null);
		class_4208 home = ((IdentityVillagerData) villager).villageridentity$getOwnedHome();
		class_2338 homePos = home != null && home.comp_2207().equals(world.method_27983()) ? home.comp_2208() : null;

		String voice = profile.dialogueVoice();
		if ("snowy".equals(voice) || "dark_forest".equals(voice) || "lush_cave".equals(voice)) {
			return homePos != null ? homePos : meeting;
		}
		if (meeting == null) {
			return homePos;
		}
		if ("swamp".equals(voice) || "mangrove".equals(voice)) {
			// Spreads swamp and mangrove villagers around the meeting point by random x and z
			// offsets from -2 to 2, with y unchanged.
			return meeting.method_10069(villager.method_59922().method_39332(-2, 2), 0, villager.method_59922().method_39332(-2, 2));
		}
		if ("cherry".equals(voice) || "savanna".equals(voice)) {
			// Cherry and savanna use a wider spread of -3 to 3 on x and z.
			return meeting.method_10069(villager.method_59922().method_39332(-3, 3), 0, villager.method_59922().method_39332(-3, 3));
		}
		return meeting;
	}

	/**
	 * Returns null when no state exists or the last completed routine is too old. For example, a
	 * routine completed at 1000 is still reported at 2200 (difference 1200, not greater), but not
	 * at 2201.
	 */
	public static String recentDialogueGroup(class_1646 villager, long time) {
		RoutineState state = STATES.get(villager.method_5667());
		if (state == null || time - state.recentRoutineTick > RECENT_ROUTINE_TICKS) {
			return null;
		}
		return state.dialogueGroup;
	}

	/**
	 * Read-only: it does not call state(), so it neither creates an entry nor refreshes
	 * lastTouchedTick, and a villager with no entry is shown with RoutineState defaults.
	 */
	public static String debug(class_3218 world, class_1646 villager) {
		long time = world.method_8510();
		VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
		RoutineState state = STATES.get(villager.method_5667());
		if (state == null) {
			state = new RoutineState();
		}
		long cultureCooldown = Math.max(profile.cultureBehaviorCooldownTicks(), VillagerIdentityConfig.cultureBehaviorCooldownTicks());
		long observationCooldown = Math.max(profile.animalObservationCooldownTicks(), VillagerIdentityConfig.animalObservationCooldownTicks());
		long escortCooldown = Math.max(profile.guardianEscortCooldownTicks(), VillagerIdentityConfig.guardianEscortCooldownTicks());
		// The configured route, shown only until a movement has actually been submitted and
		// recorded in state.movementRoute.
		String movementRoute = VillagerIdentityCompat.isVillagerAiLoaded() ? "villager_ai_api" : "vanilla_walk_target";
		// Guardian validity is only evaluated for children; adults always report false.
		Optional<class_1646> guardian = villager.method_6109() ? validGuardian(world, villager, time) : Optional.empty();
		return "culture routine=" + state.lastRoutine
				+ ", blocked=" + state.lastBlockReason
				+ ", target=" + (state.lastTarget == null ? "none" : state.lastTarget)
				+ ", movement=" + (state.movementRoute.isEmpty() ? movementRoute : state.movementRoute)
				+ ", foragingEnabled=" + (VillagerIdentityConfig.foragingEnabled() && profile.foragingWeight() > 0.0F)
				+ ", animalObservationEnabled=" + (VillagerIdentityConfig.animalObservationEnabled() && profile.animalObservationWeight() > 0.0F)
				+ ", cultureReadyIn=" + remaining(time, state.lastCultureTick, cultureCooldown) + "t"
				+ ", observationReadyIn=" + remaining(time, state.lastObservationTick, observationCooldown) + "t"
				+ ", escortReadyIn=" + remaining(time, state.lastEscortTick, escortCooldown) + "t"
				+ ", guardianValid=" + guardian.isPresent()
				+ ", recentHook=" + (recentDialogueGroup(villager, time) == null ? "none" : recentDialogueGroup(villager, time));
	}

	public static int stateCount() {
		return STATES.size();
	}

	/**
	 * Returns how many entries were removed. The comparison is strict, so an entry touched exactly
	 * STALE_STATE_TICKS ago survives.
	 */
	public static int cleanup(long time) {
		int before = STATES.size();
		STATES.entrySet().removeIf(entry -> time - entry.getValue().lastTouchedTick > STALE_STATE_TICKS);
		return before - STATES.size();
	}

	/**
	 * Records the culture cooldown and retry delay only after the walk is accepted, so a failed
	 * sample or a rejected movement leaves the cooldown untouched.
	 */
	private static boolean tryForaging(
			class_3218 world,
			class_1646 villager,
			VillageBehaviorProfile profile,
			RoutineState state,
			long time,
			boolean forced) {
		class_2338 target = sampleResourceTarget(world, villager, profile);
		if (target == null) {
			return blocked(state, "no_preferred_resource_sampled");
		}
		// No blocked() call here: submitMovement already stored the API's rejection reason, and
		// its vanilla path never fails.
		if (!submitMovement(villager, target, profile, "FORAGING_INTENT", "identity culture foraging", state)) {
			return false;
		}
		state.lastCultureTick = time;
		state.nextAttemptTick = time + RETRY_DELAY_TICKS;
		completed(state, "foraging", target, "foraging", time);
		return true;
	}

	/**
	 * Scans a box grown by the scan radius around the villager's bounding box. It blocks on zero
	 * matches or on more than MAX_SAFE_ANIMAL_CLUSTER matches, and otherwise walks to the nearest
	 * animal by squared distance.
	 */
	private static boolean tryAnimalObservation(class_3218 world, class_1646 villager, VillageBehaviorProfile profile, RoutineState state, long time) {
		int radius = VillagerIdentityConfig.maxCultureScanRadius();
		class_238 box = villager.method_5829().method_1014(radius);
		List<class_1429> animals = world.method_8390(class_1429.class, box, animal -> safeObservationAnimal(animal, profile));
		if (animals.isEmpty()) {
			return blocked(state, "no_safe_preferred_animal");
		}
		if (animals.size() > MAX_SAFE_ANIMAL_CLUSTER) {
			return blocked(state, "animal_cluster_protected");
		}
		class_1429 animal = animals.stream()
				.min(Comparator.comparingDouble(candidate -> candidate.method_5858(villager)))
				.orElse(null);
		if (animal == null) {
			return blocked(state, "no_safe_preferred_animal");
		}
		if (!submitMovement(villager, animal.method_24515(), profile, "ANIMAL_OBSERVATION", "identity passive animal observation", state)) {
			return false;
		}
		state.lastObservationTick = time;
		state.nextAttemptTick = time + RETRY_DELAY_TICKS;
		completed(state, "animal_observation", animal.method_24515(), "animal_observation", time);
		return true;
	}

	/**
	 * Moves the guardian toward a target and the child toward the guardian's current position. The
	 * guardian's target is a resource first, with an animal as fallback only if the guardian's
	 * profile has observation weight. Both states are marked completed only when both movements
	 * are accepted.
	 */
	private static boolean tryGuardianEscort(
			class_3218 world,
			class_1646 child,
			IdentityVillagerData childData,
			VillageBehaviorProfile profile,
			RoutineState state,
			long time,
			boolean forced) {
		if (!VillagerIdentityConfig.guardianEscortEnabled() || !VillagerIdentityConfig.childGuardianForagingEnabled()
				|| !profile.allowChildGuardianForaging() || profile.guardianEscortWeight() <= 0.0F) {
			return blocked(state, "guardian_escort_disabled");
		}
		long cooldown = Math.max(profile.guardianEscortCooldownTicks(), VillagerIdentityConfig.guardianEscortCooldownTicks());
		// forced bypasses only this cooldown and the random roll below; config, safety and
		// guardian checks still apply.
		if (!forced && time - state.lastEscortTick < cooldown) {
			return blocked(state, "guardian_escort_cooldown");
		}
		VillagerIdentityCompat.SocialMovementStatus childSafety = VillagerIdentityCompat.socialMovementStatus(world, child, childData, time);
		if (!childSafety.allowed()) {
			return blocked(state, "child_" + childSafety.reason());
		}
		Optional<class_1646> guardianResult = validGuardian(world, child, time);
		if (guardianResult.isEmpty()) {
			return blocked(state, "guardian_missing_or_busy");
		}
		// The pass chance is 0.025 × escort weight; for example, weight 2 gives 5%.
		if (!forced && child.method_59922().method_43057() > 0.025F * profile.guardianEscortWeight()) {
			state.nextAttemptTick = time + RETRY_DELAY_TICKS;
			return blocked(state, "guardian_random_sample");
		}
		class_1646 guardian = guardianResult.get();
		VillageBehaviorProfile guardianProfile = VillageBehaviorProfiles.fromVillagerType(guardian.method_7231().method_16919());
		// The target is sampled around the guardian using the guardian's own profile, not the
		// child's.
		class_2338 observationTarget = sampleResourceTarget(world, guardian, guardianProfile);
		String guardianRoutine = "guardian_foraging";
		if (observationTarget == null && guardianProfile.animalObservationWeight() > 0.0F) {
			observationTarget = sampleSafeAnimalTarget(world, guardian, guardianProfile);
			guardianRoutine = "guardian_observation";
		}
		if (observationTarget == null) {
			return blocked(state, "guardian_no_safe_observation_target");
		}

		// state() also creates or refreshes the guardian's own entry, so it is kept from cleanup.
		RoutineState guardianState = state(guardian, time);
		if (!submitMovement(guardian, observationTarget, guardianProfile, "FORAGING_INTENT", "identity guardian foraging walk", guardianState)) {
			return blocked(state, "guardian_movement_rejected");
		}
		// If this is rejected, the guardian's walk has already been submitted, while its
		// lastCultureTick and routine stay unrecorded.
		if (!submitMovement(child, guardian.method_24515(), profile, "GUARDIAN_FORAGING_WALK", "identity child stays with guardian", state)) {
			return blocked(state, "child_movement_rejected");
		}
		guardianState.lastCultureTick = time;
		// The guardian's nextAttemptTick is not changed, so its own tick schedule is unaffected
		// apart from lastCultureTick.
		completed(guardianState, guardianRoutine, observationTarget, "culture_routine", time);
		state.lastEscortTick = time;
		state.nextAttemptTick = time + RETRY_DELAY_TICKS;
		completed(state, "guardian_escort", guardian.method_24515(), "guardian_escort", time);
		return true;
	}

	/**
	 * Resolves each entry of FamilyState.guardiansOf through the world lookup and keeps living
	 * villagers that fail method_6109, lie within 8 blocks and pass the movement-safety check. The
	 * nearest one wins; the result is empty if none remain.
	 */
	private static Optional<class_1646> validGuardian(class_3218 world, class_1646 child, long time) {
		FamilyState familyState = FamilyState.get(world);
		return familyState.guardiansOf(child.method_5667()).stream()
				.map(world::method_14190)
				.filter(class_1646.class::isInstance)
				.map(class_1646.class::cast)
				.filter(class_1297::method_5805)
				.filter(guardian -> !guardian.method_6109())
				.filter(guardian -> guardian.method_5858(child) <= GUARDIAN_START_DISTANCE_SQUARED)
				.filter(guardian -> VillagerIdentityCompat.socialMovementStatus(world, guardian, (IdentityVillagerData) guardian, time).allowed())
				.min(Comparator.comparingDouble(guardian -> guardian.method_5858(child)));
	}

	/**
	 * Tries up to RESOURCE_SAMPLE_COUNT random positions within the scan radius on x and z and
	 * within 2 blocks on y, and returns the first match. Returns null immediately when the profile
	 * lists no resources.
	 */
	private static class_2338 sampleResourceTarget(class_3218 world, class_1646 villager, VillageBehaviorProfile profile) {
		if (profile.preferredResourceTags().isEmpty()) {
			return null;
		}
		int radius = VillagerIdentityConfig.maxCultureScanRadius();
		class_2338 origin = villager.method_24515();
		for (int sample = 0; sample < RESOURCE_SAMPLE_COUNT; sample++) {
			class_2338 candidate = origin.method_10069(
					villager.method_59922().method_39332(-radius, radius),
					villager.method_59922().method_39332(-2, 2),
					villager.method_59922().method_39332(-radius, radius));
			class_2680 state = world.method_8320(candidate);
			if (!matchesPreferredResource(state, profile.preferredResourceTags())) {
				continue;
			}
			// For lush_cave, a candidate is skipped when world.method_8311 holds for the block
			// above it.
			if ("lush_cave".equals(profile.dialogueVoice()) && world.method_8311(candidate.method_10084())) {
				continue;
			}
			// For snowy, the same skip applies only while world.method_8419 holds.
			if ("snowy".equals(profile.dialogueVoice()) && world.method_8419() && world.method_8311(candidate.method_10084())) {
				continue;
			}
			return candidate.method_10062();
		}
		return null;
	}

	/**
	 * Entries starting with "#" are treated as block tag ids, and others as exact block ids. For
	 * example, "#minecraft:logs" tests tag membership, while "minecraft:sweet_berry_bush" compares
	 * registry ids. Entries that fail to parse are skipped.
	 */
	private static boolean matchesPreferredResource(class_2680 state, List<String> resources) {
		class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
		for (String raw : resources) {
			if (raw.startsWith("#")) {
				class_2960 tagId = class_2960.method_12829(raw.substring(1));
				if (tagId != null && state.method_26164(class_6862.method_40092(class_7924.field_41254, tagId))) {
					return true;
				}
				continue;
			}
			class_2960 preferredId = class_2960.method_12829(raw);
			if (preferredId != null && preferredId.equals(blockId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rejects an animal if it is not alive, if method_6109, method_16914 or method_60953 holds, or
	 * if it is a class_1321 with method_6181 true. An empty preferred list admits no animal.
	 * Matching uses the same "#" tag versus exact-id rule as resources, but against entity type
	 * ids and tags.
	 */
	private static boolean safeObservationAnimal(class_1429 animal, VillageBehaviorProfile profile) {
		if (!animal.method_5805() || animal.method_6109() || animal.method_16914() || animal.method_60953()) {
			return false;
		}
		if (animal instanceof class_1321 tameable && tameable.method_6181()) {
			return false;
		}
		if (profile.preferredAnimalTags().isEmpty()) {
			return false;
		}
		class_2960 entityTypeId = class_7923.field_41177.method_10221(animal.method_5864());
		for (String raw : profile.preferredAnimalTags()) {
			if (raw.startsWith("#")) {
				class_2960 tagId = class_2960.method_12829(raw.substring(1));
				if (tagId != null && animal.method_5864().method_20210(class_6862.method_40092(class_7924.field_41266, tagId))) {
					return true;
				}
				continue;
			}
			class_2960 preferredId = class_2960.method_12829(raw);
			if (preferredId != null && preferredId.equals(entityTypeId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same filter and cluster limit as tryAnimalObservation, but it only returns the nearest
	 * animal's position and records nothing in any state.
	 */
	private static class_2338 sampleSafeAnimalTarget(class_3218 world, class_1646 villager, VillageBehaviorProfile profile) {
		int radius = VillagerIdentityConfig.maxCultureScanRadius();
		List<class_1429> animals = world.method_8390(class_1429.class, villager.method_5829().method_1014(radius), animal -> safeObservationAnimal(animal, profile));
		if (animals.isEmpty() || animals.size() > MAX_SAFE_ANIMAL_CLUSTER) {
			return null;
		}
		return animals.stream()
				.min(Comparator.comparingDouble(candidate -> candidate.method_5858(villager)))
				.map(class_1297::method_24515)
				.orElse(null);
	}

	/**
	 * Speed is 0.46 × movementWeight clamped to [0.35, 0.60]: weight 1.0 gives 0.46, 2.0 gives
	 * 0.92 clamped to 0.60, and 0.5 gives 0.23 raised to 0.35. Both paths use completion range 2
	 * and a 240-tick lifetime.
	 */
	private static boolean submitMovement(class_1646 villager, class_2338 target, VillageBehaviorProfile profile, String targetType, String reason, RoutineState state) {
		float speed = Math.max(0.35F, Math.min(0.60F, 0.46F * profile.movementWeight()));
		if (VillagerIdentityCompat.isVillagerAiLoaded()) {
			VillagerIdentityCompat.SocialMovementStatus result = VillagerIdentityCompat.submitSocialMovement(villager, target, speed, 2, 240, targetType, "NORMAL", reason);
			// The API's reason is recorded even on success, so debug shows which answer the API
			// gave.
			state.movementRoute = "villager_ai_api:" + result.reason();
			if (!result.allowed()) {
				state.lastBlockReason = result.reason();
				return false;
			}
			return true;
		}

		// The fallback path writes a walk-target memory and always reports success.
		BrainMemory.remember(villager.method_18868(), class_4140.field_18445, new class_4142(target, speed, 2), 240L);
		state.movementRoute = "vanilla_walk_target";
		return true;
	}

	/**
	 * Every call refreshes lastTouchedTick, which is what keeps active villagers out of cleanup().
	 */
	private static RoutineState state(class_1646 villager, long time) {
		RoutineState state = STATES.computeIfAbsent(villager.method_5667(), ignored -> new RoutineState());
		state.lastTouchedTick = time;
		return state;
	}

	/**
	 * Always returns false, so callers can return it directly as a failed attempt.
	 */
	private static boolean blocked(RoutineState state, String reason) {
		state.lastBlockReason = reason;
		return false;
	}

	/**
	 * Resets the block reason and stamps recentRoutineTick, which recentDialogueGroup measures
	 * against.
	 */
	private static void completed(RoutineState state, String routine, class_2338 target, String dialogueGroup, long time) {
		state.lastRoutine = routine;
		state.lastBlockReason = "none";
		state.lastTarget = target.method_10062();
		state.dialogueGroup = dialogueGroup;
		state.recentRoutineTick = time;
	}

	/**
	 * Returns 0 when the routine never ran (lastTick 0) or the clock is behind lastTick. For
	 * example, cooldown 1200, last run 1000 and time 1500 give 700.
	 */
	private static long remaining(long time, long lastTick, long cooldown) {
		if (lastTick <= 0L || time < lastTick) {
			return 0L;
		}
		return Math.max(0L, cooldown - (time - lastTick));
	}

	/**
	 * Tick fields default to 0, which the code treats as "never happened"; the string defaults are
	 * what debug shows before any attempt.
	 */
	private static final class RoutineState {
		private long lastCultureTick;
		private long lastObservationTick;
		private long lastEscortTick;
		private long nextAttemptTick;
		private long recentRoutineTick;
		private long lastTouchedTick;
		private String lastRoutine = "none";
		private String lastBlockReason = "not_checked";
		private String movementRoute = "";
		private String dialogueGroup;
		private class_2338 lastTarget;
	}
}
