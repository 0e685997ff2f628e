/*
 * Gives each class_1646 persistent identity data and forwards its tick, trade, attacker and
 * child-creation events to the mod's coordinators. The owned home and three cooldown ticks live
 * only in entity fields saved under the VillagerIdentity NBT compound. Trust and last-gift ticks
 * are kept twice: in local maps written to NBT, and in the world's TrustState, which reads prefer
 * and writes update together. Loading NBT resets every field first, then passes the loaded maps to
 * TrustState's merge methods.
 */
package com.talvito.villageridentitymod.mixin;

import com.talvito.villageridentitymod.behavior.VillagerIdentityCoordinator;
import com.talvito.villageridentitymod.family.FamilyManager;
import com.talvito.villageridentitymod.state.TrustState;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.util.GlobalPosNbt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1296;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1914;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_3988;
import net.minecraft.class_4208;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1646.class)
public abstract class VillagerEntityMixin implements IdentityVillagerData {
    /**
     * Saved layout: a compound under ROOT_KEY holding an optional OwnedHome position, three long
     * ticks, and the Trusts and Gifts lists. Each list entry pairs a Player UUID with a Trust int
     * or a Tick long.
     */
    @Unique
    private static final String ROOT_KEY = "VillagerIdentity";
    @Unique
    private static final String OWNED_HOME_KEY = "OwnedHome";
    @Unique
    private static final String LAST_ALARM_KEY = "LastAlarmTick";
    @Unique
    private static final String LAST_SOCIAL_KEY = "LastSocialTick";
    @Unique
    private static final String LAST_DIALOGUE_KEY = "LastDialogueTick";
    @Unique
    private static final String TRUSTS_KEY = "Trusts";
    @Unique
    private static final String GIFTS_KEY = "Gifts";
    @Unique
    private static final String PLAYER_KEY = "Player";
    @Unique
    private static final String TRUST_KEY = "Trust";
    @Unique
    private static final String TICK_KEY = "Tick";

    @Unique
    private class_4208 villageridentity$ownedHome;
    @Unique
    private long villageridentity$lastAlarmTick;
    @Unique
    private long villageridentity$lastSocialTick;
    @Unique
    private long villageridentity$lastDialogueTick;
    /**
     * Local per-player trust, also the fallback when no class_3218 world is available. getTrust
     * refreshes it from TrustState so saves carry the latest value.
     */
    @Unique
    private final Map<UUID, Integer> villageridentity$trust = new HashMap<>();
    /**
     * Local per-player last-gift ticks, mirrored into TrustState the same way as trust.
     */
    @Unique
    private final Map<UUID, Long> villageridentity$lastGiftTicks = new HashMap<>();

    @Inject(method = "method_5958", at = @At("TAIL"))
    private void villageridentity$tick(class_3218 world, CallbackInfo ci) {
        // Runs after the villager's own method_5958 logic, each time it is called with a
        // class_3218 world.
        VillagerIdentityCoordinator.tick(world, (class_1646) (Object) this);
    }

    @Inject(method = "method_18008", at = @At("TAIL"))
    private void villageridentity$afterUsingTrade(class_1914 offer, CallbackInfo ci) {
        // method_8257 is read once method_18008 has finished; a null customer means nothing is
        // reported.
        class_1657 customer = ((class_3988) (Object) this).method_8257();
        if (customer != null) {
            VillagerIdentityCoordinator.onTrade((class_1646) (Object) this, customer);
        }
    }

    @Inject(method = "method_6015", at = @At("TAIL"))
    private void villageridentity$afterSetAttacker(class_1309 attacker, CallbackInfo ci) {
        // A null attacker is ignored, so only a real attacker reaches onAttacked.
        if (attacker != null) {
            VillagerIdentityCoordinator.onAttacked((class_1646) (Object) this, attacker);
        }
    }

    @Inject(method = "method_7225", at = @At("RETURN"))
    private void villageridentity$afterCreateChild(class_3218 world, class_1296 mate,
            CallbackInfoReturnable<class_1646> cir) {
        // Reads the value method_7225 is returning; when no child was made, nothing is registered.
        class_1646 child = cir.getReturnValue();
        if (child != null) {
            FamilyManager.registerBirth(world, (class_1646) (Object) this, mate, child);
        }
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void villageridentity$writeNbt(class_2487 nbt, CallbackInfo ci) {
        class_2487 identity = new class_2487();
        // The home key is left out when no home is owned, and readNbt turns that back into null.
        if (villageridentity$ownedHome != null) {
            identity.method_10566(OWNED_HOME_KEY, GlobalPosNbt.write(villageridentity$ownedHome));
        }
        identity.method_10544(LAST_ALARM_KEY, villageridentity$lastAlarmTick);
        identity.method_10544(LAST_SOCIAL_KEY, villageridentity$lastSocialTick);
        identity.method_10544(LAST_DIALOGUE_KEY, villageridentity$lastDialogueTick);
        class_2499 trusts = new class_2499();
        // Both lists are rebuilt from the local maps on every save, so only entries present in
        // those maps are written.
        for (Map.Entry<UUID, Integer> entry : villageridentity$trust.entrySet()) {
            class_2487 trustNbt = new class_2487();
            trustNbt.method_25927(PLAYER_KEY, entry.getKey());
            trustNbt.method_10569(TRUST_KEY, entry.getValue());
            trusts.add(trustNbt);
        }
        identity.method_10566(TRUSTS_KEY, trusts);
        class_2499 gifts = new class_2499();
        for (Map.Entry<UUID, Long> entry : villageridentity$lastGiftTicks.entrySet()) {
            class_2487 giftNbt = new class_2487();
            giftNbt.method_25927(PLAYER_KEY, entry.getKey());
            giftNbt.method_10544(TICK_KEY, entry.getValue());
            gifts.add(giftNbt);
        }
        identity.method_10566(GIFTS_KEY, gifts);
        nbt.method_10566(ROOT_KEY, identity);
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void villageridentity$readNbt(class_2487 nbt, CallbackInfo ci) {
        // All fields are reset before reading, so an entity read again keeps no earlier values. A
        // tag without ROOT_KEY leaves null, 0 and empty maps.
        villageridentity$ownedHome = null;
        villageridentity$lastAlarmTick = 0L;
        villageridentity$lastSocialTick = 0L;
        villageridentity$lastDialogueTick = 0L;
        villageridentity$trust.clear();
        villageridentity$lastGiftTicks.clear();
        if (nbt.method_10573(ROOT_KEY, 10)) {
            class_2487 identity = nbt.method_10562(ROOT_KEY);
            if (identity.method_10573(OWNED_HOME_KEY, 10)) {
                villageridentity$ownedHome = GlobalPosNbt.read(identity.method_10562(OWNED_HOME_KEY));
            }
            villageridentity$lastAlarmTick = identity.method_10537(LAST_ALARM_KEY);
            villageridentity$lastSocialTick = identity.method_10537(LAST_SOCIAL_KEY);
            villageridentity$lastDialogueTick = identity.method_10537(LAST_DIALOGUE_KEY);
            class_2499 trusts = identity.method_10554(TRUSTS_KEY, 10);
            for (int i = 0; i < trusts.size(); i++) {
                class_2487 trustNbt = trusts.method_10602(i);
                // Entries without a Player UUID are skipped, and saved trust is clamped into
                // MIN_TRUST..MAX_TRUST.
                if (trustNbt.method_25928(PLAYER_KEY)) {
                    int trust = Math.max(MIN_TRUST, Math.min(MAX_TRUST, trustNbt.method_10550(TRUST_KEY)));
                    villageridentity$trust.put(trustNbt.method_25926(PLAYER_KEY), trust);
                }
            }
            class_2499 gifts = identity.method_10554(GIFTS_KEY, 10);
            for (int i = 0; i < gifts.size(); i++) {
                class_2487 giftNbt = gifts.method_10602(i);
                if (giftNbt.method_25928(PLAYER_KEY)) {
                    villageridentity$lastGiftTicks.put(giftNbt.method_25926(PLAYER_KEY), giftNbt.method_10537(TICK_KEY));
                }
            }
            // Runs only when identity data was present, and pushes the freshly loaded maps into
            // TrustState under this villager's UUID.
            villageridentity$syncToPersistentState();
        }
    }

    @Override
    public class_4208 villageridentity$getOwnedHome() {
        return villageridentity$ownedHome;
    }

    @Override
    public void villageridentity$setOwnedHome(class_4208 home) {
        villageridentity$ownedHome = home;
    }

    @Override
    public long villageridentity$getLastAlarmTick() {
        return villageridentity$lastAlarmTick;
    }

    @Override
    public void villageridentity$setLastAlarmTick(long tick) {
        villageridentity$lastAlarmTick = tick;
    }

    @Override
    public long villageridentity$getLastSocialTick() {
        return villageridentity$lastSocialTick;
    }

    @Override
    public void villageridentity$setLastSocialTick(long tick) {
        villageridentity$lastSocialTick = tick;
    }

    @Override
    public long villageridentity$getLastDialogueTick() {
        return villageridentity$lastDialogueTick;
    }

    @Override
    public void villageridentity$setLastDialogueTick(long tick) {
        villageridentity$lastDialogueTick = tick;
    }

    @Override
    public long villageridentity$getLastGiftTick(UUID playerUuid) {
        // -1 stands for no recorded gift; without a class_3218 world only the local map answers.
        long fallback = villageridentity$lastGiftTicks.getOrDefault(playerUuid, -1L);
        class_3218 world = villageridentity$serverWorld();
        if (world == null) {
            return fallback;
        }
        // The local value is passed to TrustState as its fallback.
        return TrustState.get(world).getLastGiftTick(((class_1646) (Object) this).method_5667(),
                playerUuid, fallback);
    }

    @Override
    public void villageridentity$setLastGiftTick(UUID playerUuid, long tick) {
        // The local map is written first, so the tick is kept and saved even when there is no
        // class_3218 world.
        villageridentity$lastGiftTicks.put(playerUuid, tick);
        class_3218 world = villageridentity$serverWorld();
        if (world != null) {
            TrustState.get(world).setLastGiftTick(((class_1646) (Object) this).method_5667(), playerUuid, tick);
        }
    }

    @Override
    public int villageridentity$getTrust(UUID playerUuid) {
        // Players with no entry start at trust 0.
        int fallback = villageridentity$trust.getOrDefault(playerUuid, 0);
        class_3218 world = villageridentity$serverWorld();
        if (world == null) {
            return fallback;
        }
        int stored = TrustState.get(world).getTrust(((class_1646) (Object) this).method_5667(), playerUuid, fallback);
        // The value from TrustState is copied into the local map so the next NBT save writes it.
        villageridentity$trust.put(playerUuid, stored);
        return stored;
    }

    @Override
    public void villageridentity$setTrust(UUID playerUuid, int trust) {
        // Clamped into MIN_TRUST..MAX_TRUST before either store is written, so a value above
        // MAX_TRUST is stored as MAX_TRUST.
        int clamped = Math.max(MIN_TRUST, Math.min(MAX_TRUST, trust));
        villageridentity$trust.put(playerUuid, clamped);
        class_3218 world = villageridentity$serverWorld();
        if (world != null) {
            TrustState.get(world).setTrust(((class_1646) (Object) this).method_5667(), playerUuid, clamped);
        }
    }

    @Override
    public Map<UUID, Integer> villageridentity$getTrustMap() {
        // Returns the live local map, not a copy. Changes made through it skip clamping and do not
        // reach TrustState.
        return villageridentity$trust;
    }

    @Unique
    private class_3218 villageridentity$serverWorld() {
        class_1937 world = ((class_1646) (Object) this).method_37908();
        // Null for any other world type, which makes the trust and gift methods use only the local
        // maps.
        return world instanceof class_3218 serverWorld ? serverWorld : null;
    }

    @Unique
    private void villageridentity$syncToPersistentState() {
        class_3218 world = villageridentity$serverWorld();
        if (world == null) {
            return;
        }
        UUID villagerUuid = ((class_1646) (Object) this).method_5667();
        TrustState state = TrustState.get(world);
        state.mergeTrusts(villagerUuid, villageridentity$trust);
        state.mergeGifts(villagerUuid, villageridentity$lastGiftTicks);
    }
}
