// Stand-in for the VillagerAI mod's movement API: what kind of place a villager is sent to.
package com.talvito.villagerai.api;

public enum MovementTargetType {
	CUSTOM_POINT,
	HOME,
	SOCIAL_TARGET,
	FORAGING_INTENT,
	ANIMAL_OBSERVATION,
	GUARDIAN_FORAGING_WALK
}
