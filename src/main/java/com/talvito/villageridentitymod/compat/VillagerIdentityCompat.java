/*
 * Decides whether a villager may take a social walk and, when the villageraimod mod is present,
 * hands the walk to that mod's movement API through reflection, so this code runs without that mod
 * on the classpath. socialMovementStatus applies local gates in a fixed order and reports the
 * first one that blocks. submitSocialMovement checks mod presence, time window and target, then
 * builds and submits a request. The reflective handles are resolved once and cached in static
 * volatile fields shared by all callers, and both decision methods report a SocialMovementStatus
 * with a short reason string, turning reflective failures into a blocked status.
 */
package com.talvito.villageridentitymod.compat;

import com.talvito.villageridentitymod.config.VillagerIdentityConfig;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.util.BrainMemory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_4140;

public final class VillagerIdentityCompat {
	public static final String VILLAGER_AI_MOD_ID = "villageraimod";
	public static final String VILLAGER_TYPES_MOD_ID = "villagertypesmod";
	public static final String DEFENSIVE_VILLAGERS_MOD_ID = "defensivevillagersmod";

	/**
	 * Minimum gap in ticks between a villager's last alarm tick and the current time before social
	 * movement passes while villageraimod is loaded.
	 */
	private static final long AI_SAFE_RECENT_ALARM_TICKS = 400L;
	/**
	 * Bounds of the two windows used by isIdentitySocialWindow, in ticks within one day: [0,
	 * EARLY_SOCIAL_END) and [MEETING_START, MEETING_END].
	 */
	private static final long EARLY_SOCIAL_END = 2000L;
	private static final long MEETING_START = 10000L;
	private static final long MEETING_END = 13000L;
	/**
	 * Cached bridge and a sticky failure flag, both volatile so the unlocked fast path in
	 * aiMovementBridge sees values written inside the synchronized block; the flag is only ever
	 * set, so a failed lookup is not retried.
	 */
	private static volatile AiMovementBridge aiMovementBridge;
	private static volatile boolean aiMovementBridgeUnavailable;

	private VillagerIdentityCompat() {
	}

	public static boolean isVillagerAiLoaded() {
		return FabricLoader.getInstance().isModLoaded(VILLAGER_AI_MOD_ID);
	}

	public static boolean isVillagerTypesLoaded() {
		return FabricLoader.getInstance().isModLoaded(VILLAGER_TYPES_MOD_ID);
	}

	public static boolean isDefensiveVillagersLoaded() {
		return FabricLoader.getInstance().isModLoaded(DEFENSIVE_VILLAGERS_MOD_ID);
	}

	/**
	 * Movement policy label: conservative when VillagerAI is loaded,
	 * vanilla-soft otherwise.
	 */
	public static String movementPolicy() {
		return isVillagerAiLoaded() ? "ai-safe-conservative" : "vanilla-soft";
	}

	/** Fewer social walks when VillagerAI is present. */
	public static float socialNudgeChanceMultiplier() {
		return isVillagerAiLoaded() ? 0.45F : 1.0F;
	}

	public static boolean isIdentitySocialWindow(class_3218 world) {
		// The world value is reduced modulo 24000; for example 34500 becomes 10500, inside the
		// meeting window, while 2000 is outside because the early end is exclusive and 13000 is
		// inside because the meeting end is inclusive.
		long timeOfDay = world.method_8532() % VillagerIdentityConfig.TICKS_PER_MINECRAFT_DAY;
		return (timeOfDay >= 0L && timeOfDay < EARLY_SOCIAL_END)
			|| (timeOfDay >= MEETING_START && timeOfDay <= MEETING_END);
	}

	public static SocialMovementStatus submitSocialMovement(
		class_1646 villager,
		class_2338 target,
		float speed,
		int completionRange,
		int durationTicks,
		String targetTypeName,
		String priorityName,
		String reason
	) {
		// Gates run in order and return the first failing reason; without villageraimod nothing
		// reflective is touched.
		if (!isVillagerAiLoaded()) {
			return SocialMovementStatus.blocked("ai_mod_missing");
		}

		// The pattern binds world only when the villager's world is a class_3218; any other world
		// is also reported as outside_social_window.
		if (!(villager.method_37908() instanceof class_3218 world) || !isIdentitySocialWindow(world)) {
			return SocialMovementStatus.blocked("outside_social_window");
		}

		if (target == null) {
			return SocialMovementStatus.blocked("missing_target");
		}

		try {
			// Null here means an earlier lookup failed, reported the same way as an exception
			// during the call.
			AiMovementBridge bridge = aiMovementBridge();
			if (bridge == null) {
				return SocialMovementStatus.blocked("ai_api_unavailable");
			}

			// Unknown enum names fall back to CUSTOM_POINT and NORMAL instead of failing the
			// request.
			Object targetType = enumValue(bridge.targetTypeClass(), targetTypeName, "CUSTOM_POINT");
			Object priority = enumValue(bridge.priorityClass(), priorityName, "NORMAL");
			// Arguments are positional and must match the parameter types given to getConstructor
			// in aiMovementBridge; reordering either side breaks the lookup or swaps values. The
			// id string and both boolean flags are fixed for every request.
			Object request = bridge.requestConstructor().newInstance(
				"villageridentitymod",
				targetType,
				target.method_10062(),
				priority,
				durationTicks,
				false,
				true,
				speed,
				completionRange,
				reason
			);

			// submit is resolved as a static method, hence the null receiver. The API's reason is
			// prefixed, so a reason r comes back as ai_api_r whether accepted or not.
			Object result = bridge.submitMethod().invoke(null, villager, request);
			boolean accepted = (boolean) bridge.acceptedMethod().invoke(result);
			String resultReason = (String) bridge.reasonMethod().invoke(result);
			return accepted
				? SocialMovementStatus.allowed("ai_api_" + resultReason)
				: SocialMovementStatus.blocked("ai_api_" + resultReason);
		} catch (ReflectiveOperationException | LinkageError exception) {
			// Missing or incompatible VillagerAI API: fall back.
			return SocialMovementStatus.blocked("ai_api_unavailable");
		}
	}

	public static SocialMovementStatus socialMovementStatus(
		class_3218 world,
		class_1646 villager,
		IdentityVillagerData data,
		long time
	) {
		// Checks are ordered and the first match wins; a villager that is both sleeping and
		// trading reports sleeping.
		if (!isIdentitySocialWindow(world)) {
			return SocialMovementStatus.blocked("outside_social_window");
		}

		if (villager.method_6113()) {
			return SocialMovementStatus.blocked("sleeping");
		}

		if (villager.method_18009()) {
			return SocialMovementStatus.blocked("trading");
		}

		// Presence alone blocks, whatever the memory holds; the next memory is read as a flag that
		// counts as false when absent.
		if (BrainMemory.optional(villager.method_18868(), class_4140.field_18445).isPresent()) {
			return SocialMovementStatus.blocked("existing_walk_target");
		}

		if (BrainMemory.optional(villager.method_18868(), class_4140.field_47762).orElse(false)) {
			return SocialMovementStatus.blocked("danger_memory");
		}

		// Applied only with villageraimod loaded: at time 10300 with last alarm 10000 the gap is
		// 300, below 400, so the walk is blocked; from 10400 on it passes.
		if (isVillagerAiLoaded()
			&& time - data.villageridentity$getLastAlarmTick() < AI_SAFE_RECENT_ALARM_TICKS) {
			return SocialMovementStatus.blocked("ai_safe_recent_alarm");
		}

		// When allowed, the reason carries the active movement policy label rather than a cause.
		return SocialMovementStatus.allowed(movementPolicy());
	}

	public static String summary() {
		// Unlike the other two mods, the defensive-villagers entry uses its own labels for loaded
		// and missing.
		return VILLAGER_AI_MOD_ID + "=" + loadedLabel(isVillagerAiLoaded())
			+ ", " + VILLAGER_TYPES_MOD_ID + "=" + loadedLabel(isVillagerTypesLoaded())
			+ ", " + DEFENSIVE_VILLAGERS_MOD_ID + "="
			+ (isDefensiveVillagersLoaded() ? "loaded-unintegrated" : "missing-future")
			+ ", movementPolicy=" + movementPolicy();
	}

	private static String loadedLabel(boolean loaded) {
		return loaded ? "loaded" : "missing";
	}

	/**
	 * Double-checked lazy resolution: the unlocked read returns the cached bridge, or null once
	 * failure is recorded, and the synchronized block re-checks so only one thread performs the
	 * lookups.
	 */
	private static AiMovementBridge aiMovementBridge() {
		AiMovementBridge current = aiMovementBridge;
		if (current != null || aiMovementBridgeUnavailable) {
			return current;
		}
		synchronized (VillagerIdentityCompat.class) {
			current = aiMovementBridge;
			if (current != null || aiMovementBridgeUnavailable) {
				return current;
			}
			try {
				// Any missing class or member raises a ReflectiveOperationException or
				// LinkageError, which marks the bridge unavailable.
				Class<?> targetTypeClass = Class.forName("com.talvito.villagerai.api.MovementTargetType");
				Class<?> priorityClass = Class.forName("com.talvito.villagerai.api.MovementPriority");
				Class<?> requestClass = Class.forName("com.talvito.villagerai.api.MovementRequest");
				Class<?> resultClass = Class.forName("com.talvito.villagerai.api.MovementRequestResult");
				Class<?> apiClass = Class.forName("com.talvito.villagerai.api.VillagerAIMovementApi");
				Constructor<?> constructor = requestClass.getConstructor(
					String.class, targetTypeClass, class_2338.class, priorityClass, int.class,
					boolean.class, boolean.class, float.class, int.class, String.class
				);
				current = new AiMovementBridge(
					targetTypeClass,
					priorityClass,
					constructor,
					apiClass.getMethod("submit", class_1646.class, requestClass),
					resultClass.getMethod("accepted"),
					resultClass.getMethod("reason")
				);
				// Assigned only after every handle resolved, so readers never see a partly built
				// bridge.
				aiMovementBridge = current;
				return current;
			} catch (ReflectiveOperationException | LinkageError exception) {
				aiMovementBridgeUnavailable = true;
				return null;
			}
		}
	}

	/**
	 * Resolves a constant by name on an enum known only at runtime; a name absent from the enum
	 * throws IllegalArgumentException and the fallback name, which must exist, is used instead.
	 */
	private static Object enumValue(Class<?> enumClass, String requested, String fallback) {
		try {
			return Enum.valueOf(enumClass.asSubclass(Enum.class), requested);
		} catch (IllegalArgumentException exception) {
			return Enum.valueOf(enumClass.asSubclass(Enum.class), fallback);
		}
	}

	/**
	 * Result of both movement checks: the reason is the blocking cause, or when allowed a policy
	 * label or prefixed API reason.
	 */
	public record SocialMovementStatus(boolean allowed, String reason) {
		public static SocialMovementStatus allowed(String reason) {
			return new SocialMovementStatus(true, reason);
		}

		public static SocialMovementStatus blocked(String reason) {
			return new SocialMovementStatus(false, reason);
		}
	}

	/**
	 * Handles for the external movement API, resolved once by aiMovementBridge and reused for
	 * every submission.
	 */
	private record AiMovementBridge(
		Class<?> targetTypeClass,
		Class<?> priorityClass,
		Constructor<?> requestConstructor,
		Method submitMethod,
		Method acceptedMethod,
		Method reasonMethod
	) {
	}
}
