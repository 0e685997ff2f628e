/*
 * Hooks the end of method_6078 on every class_1309 and forwards deaths in class_3218 worlds to
 * VillagerIdentityCoordinator.
 */
package com.talvito.villageridentitymod.mixin;

import com.talvito.villageridentitymod.behavior.VillagerIdentityCoordinator;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class LivingEntityMixin {
    @Inject(method = "method_6078", at = @At("TAIL"))
    private void villageridentity$afterDeath(class_1282 damageSource, CallbackInfo ci) {
        class_1309 self = (class_1309) (Object) this;
        // Worlds other than class_3218 are ignored, so the coordinator is only ever given a
        // class_3218.
        if (!(self.method_37908() instanceof class_3218 world)) {
            return;
        }

        // The two checks are independent: a villager death and a hostile kill are reported
        // separately.
        if (self instanceof class_1646 villager) {
            VillagerIdentityCoordinator.onVillagerDeath(world, villager);
        }
        if (self instanceof class_1588 hostile) {
            class_1297 attacker = damageSource.method_5529();
            // A kill counts only when method_5529 of the damage source is a class_3222; other
            // attackers and deaths without one are ignored.
            if (attacker instanceof class_3222 player) {
                VillagerIdentityCoordinator.onHostileKilled(world, hostile, player);
            }
        }
    }
}
