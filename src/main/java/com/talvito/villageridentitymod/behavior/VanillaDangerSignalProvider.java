/*
 * Reports danger for a villager from its brain memories alone: four memories count when they are
 * merely present, and a fifth, boolean one counts only when it holds true, so an absent value
 * reads as false.
 */
package com.talvito.villageridentitymod.behavior;

import com.talvito.villageridentitymod.util.BrainMemory;

import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.class_4095;
import net.minecraft.class_4140;

public final class VanillaDangerSignalProvider implements DangerSignalProvider {
    @Override
    public boolean isDangerous(class_3218 world, class_1646 villager) {
        class_4095<class_1646> brain = villager.method_18868();
        return BrainMemory.optional(brain, class_4140.field_18453).isPresent()
                || BrainMemory.optional(brain, class_4140.field_18451).isPresent()
                || BrainMemory.optional(brain, class_4140.field_18452).isPresent()
                || BrainMemory.optional(brain, class_4140.field_22357).isPresent()
                || BrainMemory.optional(brain, class_4140.field_47762).orElse(false);
    }
}
