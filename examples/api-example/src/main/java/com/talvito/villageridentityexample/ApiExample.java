/*
 * Adds a server command that takes a villager and a player and reports what each
 * VillagerIdentityApi query returns for that pair. The registration callback builds the command
 * tree and resolves both arguments. show checks that the entity is a villager, then calls print
 * once per query, so each query's result becomes one name=value feedback line. The world taken
 * from the command source is passed to the queries that need it.
 */
package com.talvito.villageridentityexample;

import com.talvito.villageridentitymod.api.VillagerIdentityApi;

import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

/**
 * Another mod's view of Villager Identity: "/identityexample <villager> <player>" prints what each
 * VillagerIdentityApi call returns for that villager and player.
 */
public final class ApiExample implements ModInitializer {
	@Override
	public void onInitialize() {
		// executes is attached only under the player argument, so the command runs once both
		// arguments are given; the player is reduced to its UUID (method_5667) because the trust
		// queries take a UUID.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
				class_2170.method_9247("identityexample").requires(source -> source.method_9259(2))
						.then(class_2170.method_9244("villager", class_2186.method_9309())
								.then(class_2170.method_9244("player", class_2186.method_9305())
										.executes(context -> show(context.getSource(), class_2186.method_9313(context, "villager"),
												class_2186.method_9315(context, "player").method_5667()))))));
	}

	/**
	 * Returns the command result: 0 when the entity is refused, 1 after all lines are printed.
	 */
	private static int show(class_2168 source, class_1297 entity, UUID player) {
		if (!(entity instanceof class_1646 villager)) {
			source.method_9213(class_2561.method_43470("Not a villager."));
			return 0;
		}
		// The first five queries read only the villager; the village, family, alarm and danger
		// queries below also need this world.
		class_3218 world = source.method_9225();
		print(source, "villagerType", VillagerIdentityApi.getVillagerTypeId(villager));
		print(source, "profile", VillagerIdentityApi.getBehaviorProfile(villager).villagerType());
		print(source, "displayName", VillagerIdentityApi.getProfileDisplayName(villager));
		print(source, "voice", VillagerIdentityApi.getDialogueVoice(villager));
		// Prints the position text when a home is owned and "none" when the result is empty.
		print(source, "home", VillagerIdentityApi.getOwnedHome(villager).map(home -> home.comp_2208().toString()).orElse("none"));
		// Personal trust and its tier, joined by a space.
		print(source, "trust", VillagerIdentityApi.getTrust(villager, player) + " " + VillagerIdentityApi.getTrustTier(villager, player));
		print(source, "villageKey", VillagerIdentityApi.getVillageKey(world, villager).key().asString());
		print(source, "villageTrust", VillagerIdentityApi.getVillageTrust(world, villager, player));
		print(source, "effectiveTrust", VillagerIdentityApi.getEffectiveTrust(world, villager, player) + " "
				+ VillagerIdentityApi.getEffectiveTrustTier(world, villager, player));
		print(source, "familyRole", VillagerIdentityApi.getFamilyRole(world, villager));
		print(source, "guardians", VillagerIdentityApi.getGuardians(world, villager));
		print(source, "children", VillagerIdentityApi.getChildren(world, villager));
		print(source, "growthRemaining", VillagerIdentityApi.getChildGrowthRemaining(world, villager));
		print(source, "recentAlarm", VillagerIdentityApi.hasRecentAlarm(world, villager));
		print(source, "dangerous", VillagerIdentityApi.isDangerous(world, villager));
		print(source, "giftTable", VillagerIdentityApi.getSelectedGiftTableId(villager));
		return 1;
	}

	private static void print(class_2168 source, String name, Object value) {
		// The value goes through string concatenation, so a null result prints as "null" instead
		// of failing.
		source.method_9226(() -> class_2561.method_43470(name + "=" + value), false);
	}
}
