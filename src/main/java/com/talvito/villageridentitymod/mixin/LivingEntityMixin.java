package com.talvito.villageridentitymod.mixin;

import com.talvito.villageridentitymod.behavior.VillagerIdentityCoordinator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(net.minecraft.class_1309.class)
public abstract class LivingEntityMixin {
    /**
     * Runs at the tail of method_6078, and only for class_3218 worlds.
     */
    @Inject(method = "method_6078", at = @At("TAIL"))
    private void villageridentity$afterDeath(net.minecraft.class_1282 damageSource, CallbackInfo ci) {
        net.minecraft.class_1309 self = (net.minecraft.class_1309) (Object) this;
        if (!(self.method_37908() instanceof net.minecraft.class_3218 world)) {
            return;
        }

        if (self instanceof net.minecraft.class_1646 villager) {
            VillagerIdentityCoordinator.onVillagerDeath(world, villager);
        }
        // Independent of the villager check above. A hostile kill is reported only when
        // method_5529 returns a class_3222; all other attackers are ignored.
        if (self instanceof net.minecraft.class_1588 hostile) {
            net.minecraft.class_1297 attacker = damageSource.method_5529();
            if (attacker instanceof net.minecraft.class_3222 player) {
                VillagerIdentityCoordinator.onHostileKilled(world, hostile, player);
            }
        }
    }
}
