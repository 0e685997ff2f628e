// Stand-in for the VillagerAI mod's movement API: how urgent a movement request is.
package com.talvito.villagerai.api;

public enum MovementPriority {
	NORMAL
}
