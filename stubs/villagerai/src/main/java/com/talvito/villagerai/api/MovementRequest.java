// Stand-in for the VillagerAI mod's movement API: one request to walk a villager somewhere.
package com.talvito.villagerai.api;

import net.minecraft.class_2338;

public record MovementRequest(String sourceModId, MovementTargetType targetType, class_2338 target, MovementPriority priority,
		int durationTicks, boolean replaceExisting, boolean cancelOnDanger, float speed, int completionRange, String reason) {
}
