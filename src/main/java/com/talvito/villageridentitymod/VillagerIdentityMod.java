/*
 * Sets up the mod when the loader initializes it. It loads the config, then registers reload
 * listeners for behavior profiles and dialogue. It also hooks the identity coordinator into the
 * end of every world tick and registers the commands.
 */
package com.talvito.villageridentitymod;

import com.talvito.villageridentitymod.behavior.VillagerIdentityCoordinator;
import com.talvito.villageridentitymod.command.VillagerIdentityCommands;
import com.talvito.villageridentitymod.config.VillagerIdentityConfig;
import com.talvito.villageridentitymod.dialogue.VillagerDialogueReloadListener;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfileReloadListener;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_2960;
import net.minecraft.class_3264;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VillagerIdentityMod implements ModInitializer {
	public static final String MOD_ID = "villageridentitymod";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// Config is loaded before anything else is registered, so it is in place ahead of the
		// first reload or tick.
		VillagerIdentityConfig.load();
		ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(new VillageBehaviorProfileReloadListener());
		ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(new VillagerDialogueReloadListener());
		// Runs after each world tick, and the coordinator receives the world that just ticked.
		ServerTickEvents.END_WORLD_TICK.register(VillagerIdentityCoordinator::tickWorld);
		VillagerIdentityCommands.register();
		LOGGER.info("Villager Identity behavior core initialized.");
	}

	/**
	 * Builds an id in this mod's namespace: MOD_ID is the namespace and the argument is the path,
	 * so id("x") pairs MOD_ID with "x".
	 */
	public static class_2960 id(String path) {
		return class_2960.method_60655(MOD_ID, path);
	}
}
