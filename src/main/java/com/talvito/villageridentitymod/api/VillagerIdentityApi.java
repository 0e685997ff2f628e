/*
 * Static, read-only queries about a villager's identity. Profile lookups go through the villager's
 * type. Personal trust and the owned home come from the villager itself through its
 * IdentityVillagerData view. Village trust and family links come from per-level states. Alarm,
 * danger and gift-table answers are passed to the coordinator. Methods that take the server level
 * need it because the state they read is stored per level.
 */
package com.talvito.villageridentitymod.api;

import com.talvito.villageridentitymod.behavior.VillagerIdentityCoordinator;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfile;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfiles;
import com.talvito.villageridentitymod.state.FamilyState;
import com.talvito.villageridentitymod.state.VillageIdentityState;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.tracking.TrustTier;
import com.talvito.villageridentitymod.village.VillageKeyResult;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4208;

public final class VillagerIdentityApi {
	/**
	 * The private constructor keeps this class a holder of static methods only.
	 */
	private VillagerIdentityApi() {
	}

	/**
	 * Both type lookups pass the same type key to VillageBehaviorProfiles, so the id and the
	 * profile always agree.
	 */
	public static class_2960 getVillagerTypeId(class_1646 villager) {
		return VillageBehaviorProfiles.idOf(villager.method_7231().method_16919());
	}

	public static VillageBehaviorProfile getBehaviorProfile(class_1646 villager) {
		return VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
	}

	public static String getProfileDisplayName(class_1646 villager) {
		return getBehaviorProfile(villager).displayName();
	}

	public static String getDialogueVoice(class_1646 villager) {
		return getBehaviorProfile(villager).dialogueVoice();
	}

	/**
	 * Empty when the villager has no owned home recorded, since the getter's null becomes
	 * Optional.empty().
	 */
	public static Optional<class_4208> getOwnedHome(class_1646 villager) {
		return Optional.ofNullable(((IdentityVillagerData) villager).villageridentity$getOwnedHome());
	}

	/**
	 * The cast requires every villager passed here to implement IdentityVillagerData, or a
	 * ClassCastException is thrown; trust is kept per player UUID.
	 */
	public static int getTrust(class_1646 villager, UUID playerUuid) {
		return ((IdentityVillagerData) villager).villageridentity$getTrust(playerUuid);
	}

	public static TrustTier getTrustTier(class_1646 villager, UUID playerUuid) {
		return TrustTier.fromTrust(getTrust(villager, playerUuid));
	}

	public static VillageKeyResult getVillageKey(class_3218 level, class_1646 villager) {
		return VillagerIdentityCoordinator.villageKey(level, villager);
	}

	/**
	 * Resolves the village key first and then reads that village's trust for the player, so
	 * villagers with the same key share this value.
	 */
	public static int getVillageTrust(class_3218 level, class_1646 villager, UUID playerUuid) {
		return VillageIdentityState.get(level).getTrust(getVillageKey(level, villager).key(), playerUuid);
	}

	/**
	 * Weights personal trust at three quarters and village trust at one quarter, rounded to the
	 * nearest int; personal 40 and village 80 give 30 + 20 = 50.
	 */
	public static int getEffectiveTrust(class_3218 level, class_1646 villager, UUID playerUuid) {
		int personalTrust = getTrust(villager, playerUuid);
		int villageTrust = getVillageTrust(level, villager, playerUuid);
		return Math.round(personalTrust * 0.75F + villageTrust * 0.25F);
	}

	public static TrustTier getEffectiveTrustTier(class_3218 level, class_1646 villager, UUID playerUuid) {
		return TrustTier.fromTrust(getEffectiveTrust(level, villager, playerUuid));
	}

	/**
	 * The child record is checked first, so a villager that is both a child and a guardian reports
	 * "child"; "guardian" needs at least one child and no child record.
	 */
	public static String getFamilyRole(class_3218 level, class_1646 villager) {
		FamilyState state = FamilyState.get(level);
		if (state.getChildRecord(villager.method_5667()).isPresent()) {
			return "child";
		}
		if (!state.childrenOf(villager.method_5667()).isEmpty()) {
			return "guardian";
		}
		return "none";
	}

	public static List<UUID> getGuardians(class_3218 level, class_1646 villager) {
		return FamilyState.get(level).guardiansOf(villager.method_5667());
	}

	public static List<UUID> getChildren(class_3218 level, class_1646 villager) {
		return FamilyState.get(level).childrenOf(villager.method_5667());
	}

	public static long getChildGrowthRemaining(class_3218 level, class_1646 villager) {
		return FamilyState.get(level).getGrowthRemaining(villager.method_5667());
	}

	public static boolean hasRecentAlarm(class_3218 level, class_1646 villager) {
		return VillagerIdentityCoordinator.hasRecentAlarm(level, villager);
	}

	public static boolean isDangerous(class_3218 level, class_1646 villager) {
		return VillagerIdentityCoordinator.isDangerous(level, villager);
	}

	public static class_2960 getSelectedGiftTableId(class_1646 villager) {
		return VillagerIdentityCoordinator.selectedGiftTableId(villager);
	}
}
