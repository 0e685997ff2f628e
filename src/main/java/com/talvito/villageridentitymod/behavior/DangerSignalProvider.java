/*
 * Contract for deciding whether a villager in a world faces danger.
 */
package com.talvito.villageridentitymod.behavior;

import net.minecraft.class_1646;
import net.minecraft.class_3218;

public interface DangerSignalProvider {
	boolean isDangerous(class_3218 world, class_1646 villager);
}
