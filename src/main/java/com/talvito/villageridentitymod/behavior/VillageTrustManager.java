/*
 * Keeps two trust scores per player: a personal one per villager in IdentityVillagerData and a
 * village-wide one in VillageIdentityState, keyed by the VillageKey that VillageResolver picks.
 * Trades raise both, with the village part rate-limited, and attacks lower both, rate-limited by
 * an in-memory map per villager and player. Killing a hostile raises trust in each village near it
 * once. effectiveTrust blends the two scores into a TrustTier that sets a trade discount.
 * applyTradeDiscounts may run repeatedly within one trade session without stacking, and
 * endTradeSession must mark the session's end.
 */
package com.talvito.villageridentitymod.behavior;

import com.talvito.villageridentitymod.profile.VillageBehaviorProfile;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfiles;
import com.talvito.villageridentitymod.state.VillageIdentityState;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.tracking.TrustTier;
import com.talvito.villageridentitymod.village.VillageKey;
import com.talvito.villageridentitymod.village.VillageResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1914;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class VillageTrustManager {
    /**
     * Minimum ticks between two attack penalties from the same player on the same villager.
     */
    private static final long ATTACK_TRUST_COOLDOWN_TICKS = 160L;
    private static final long VILLAGE_TRADE_COOLDOWN_TICKS = 2_400L;
    private static final long VILLAGE_DEFENSE_COOLDOWN_TICKS = 4_800L;
    private static final double DEFENSE_RADIUS = 32.0D;
    /**
     * Villager UUID to player UUID to the tick of the last attack penalty; kept only in memory and
     * pruned by cleanupTemporaryCooldowns.
     */
    private static final Map<UUID, Map<UUID, Long>> ATTACK_TRUST_COOLDOWNS = new HashMap<>();
    /**
     * Results of VillageKey.parse by string, including null results, so unparseable keys are not
     * parsed again.
     */
    private static final Map<String, VillageKey> PARSED_KEY_CACHE = new HashMap<>();
    /**
     * Weak keys let discarded offers drop out. The stored value is the special price last written
     * to that offer and the identity discount folded into it.
     */
    private static final Map<class_1914, int[]> APPLIED_IDENTITY_DISCOUNTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Villagers whose current trade session has had discounts applied. A villager leaves it when it
     * has no customer, as the game then resets its special prices.
     */
    private static final Set<class_1646> DISCOUNTED_TRADE_SESSIONS = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private VillageTrustManager() {
    }

    public static void onTrade(class_1646 villager, class_1657 player) {
        if (villager.method_37908().method_8608() || !(player instanceof class_3222 serverPlayer)) {
            return;
        }

        class_3218 world = (class_3218) villager.method_37908();
        VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
        // The gain is never below 1. Example: a multiplier of 1.0 gives round(2.0) = 2, while 0.2
        // gives round(0.4) = 0, which the max raises to 1.
        int personalGain = Math.max(1, Math.round(2.0F * profile.trustGainMultiplier()));
        ((IdentityVillagerData) villager).villageridentity$adjustTrust(serverPlayer.method_5667(), personalGain);

        VillageKey villageKey = VillageResolver.resolve(world, villager).key();
        VillageIdentityState villageState = VillageIdentityState.get(world);
        // Personal trust rises on every trade; village trust rises only when the trade event for
        // this player and village is off cooldown.
        if (villageState.canRunEvent(villageKey, serverPlayer.method_5667(), "trade", world.method_8510(), VILLAGE_TRADE_COOLDOWN_TICKS)) {
            int villageGain = Math.max(1, Math.round(1.0F * profile.villageTrustGainMultiplier()));
            villageState.adjustTrust(villageKey, serverPlayer.method_5667(), villageGain);
        }
    }

    public static void onAttacked(class_1646 villager, class_1309 attacker) {
        if (villager.method_37908().method_8608() || !(attacker instanceof class_3222 serverPlayer)) {
            return;
        }

        long now = villager.method_37908().method_8510();
        Map<UUID, Long> byPlayer = ATTACK_TRUST_COOLDOWNS.computeIfAbsent(villager.method_5667(), ignored -> new HashMap<>());
        long lastPenalty = byPlayer.getOrDefault(serverPlayer.method_5667(), Long.MIN_VALUE);
        // Long.MIN_VALUE marks a first attack. The explicit check matters because now -
        // Long.MIN_VALUE overflows to a negative number, which would pass the < test and skip the
        // first penalty. Example: penalty at 1000, hit at 1100 is skipped (100 < 160), hit at 1160
        // applies.
        if (lastPenalty != Long.MIN_VALUE && now - lastPenalty < ATTACK_TRUST_COOLDOWN_TICKS) {
            return;
        }
        // The timestamp is written before the penalties, so every attack inside the window is
        // ignored, not only repeated ones.
        byPlayer.put(serverPlayer.method_5667(), now);

        ((IdentityVillagerData) villager).villageridentity$adjustTrust(serverPlayer.method_5667(), -12);

        class_3218 world = (class_3218) villager.method_37908();
        VillageIdentityState villageState = VillageIdentityState.get(world);
        villageState.adjustTrust(VillageResolver.resolve(world, villager).key(), serverPlayer.method_5667(), -8);
    }

    public static void onHostileKilled(class_3218 world, class_1588 hostile, class_3222 player) {
        // First pass: villagers inside a box built from the hostile's bounds and DEFENSE_RADIUS.
        List<class_1297> villagers = world.method_8333(hostile, hostile.method_5829().method_1014(DEFENSE_RADIUS),
                entity -> entity instanceof class_1646);

        VillageIdentityState villageState = VillageIdentityState.get(world);
        long now = world.method_8510();
        HashSet<String> rewardedVillages = new HashSet<>();
        for (class_1297 entity : villagers) {
            class_1646 villager = (class_1646) entity;
            VillageKey key = VillageResolver.resolve(world, villager).key();
            // rewardedVillages holds key strings, so each village is rewarded at most once per
            // kill, even with many of its villagers nearby or when it also appears in the second
            // pass.
            if (!rewardedVillages.add(key.asString())) {
                continue;
            }

            VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
            rewardDefense(world, villageState, key, profile, player, now);
        }

        // Second pass: known villages in the same dimension whose anchor lies within 32 blocks of
        // the hostile (squared distance 1024) also count when none of their villagers were found.
        for (String knownKey : villageState.knownVillageKeys()) {
            VillageKey key = parsedKey(knownKey);
            // Keys that fail to parse come back null and are skipped.
            if (key == null || !key.dimension().equals(world.method_27983().method_29177()) || !rewardedVillages.add(key.asString())) {
                continue;
            }

            double distanceSquared = class_243.method_24953(key.anchor()).method_1025(hostile.method_19538());
            if (distanceSquared > DEFENSE_RADIUS * DEFENSE_RADIUS) {
                continue;
            }

            VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerTypeId(key.villagerType());
            rewardDefense(world, villageState, key, profile, player, now);
        }
    }

    public static int villageTrust(class_3218 world, class_1646 villager, class_3222 player) {
        VillageIdentityState villageState = VillageIdentityState.get(world);
        return villageState.getTrust(VillageResolver.resolve(world, villager).key(), player.method_5667());
    }

    public static int effectiveTrust(class_3218 world, class_1646 villager, class_3222 player) {
        int personalTrust = ((IdentityVillagerData) villager).villageridentity$getTrust(player.method_5667());
        int villageTrust = villageTrust(world, villager, player);
        // Personal trust weighs three times as much as village trust. Example: personal 100 and
        // village 20 give 75 + 5 = 80; personal -12 and village -8 give round(-9 - 2) = -11.
        return Math.round(personalTrust * 0.75F + villageTrust * 0.25F);
    }

    public static void applyTradeDiscounts(class_1646 villager) {
        // When method_8257 does not return a server player, no prices change.
        if (!(villager.method_8257() instanceof class_3222 player)) {
            return;
        }

        int effectiveTrust = effectiveTrust((class_3218) villager.method_37908(), villager, player);
        int identityDiscount = identityDiscountFor(villager, player, TrustTier.fromTrust(effectiveTrust));
        // add returns false when the villager is already in the set, meaning discounts were
        // already applied earlier in this session.
        boolean sameSession = !DISCOUNTED_TRADE_SESSIONS.add(villager);
        for (class_1914 offer : villager.method_8264()) {
            int currentSpecial = offer.method_19277();
            int[] applied = APPLIED_IDENTITY_DISCOUNTS.get(offer);
            // Add back the discount applied last time in this trade session, while the offer still
            // carries the special price written then, to recover the vanilla special price.
            // Repeated calls then land on the same result instead of stacking discounts; in a new
            // session the current special price is already the vanilla one.
            int previousIdentityDiscount = sameSession && applied != null && applied[0] == currentSpecial ? applied[1] : 0;
            int vanillaSpecial = currentSpecial + previousIdentityDiscount;
            int originalCost = offer.method_8246().method_7947();
            // Caps the discount so that cost plus the new special price stays at least 1. Example:
            // cost 10, vanilla special 0 and discount 2 give cap 9 and new special -2; cost 1 and
            // special 0 give cap 0, so no discount.
            int maxSafeDiscount = Math.max(0, originalCost + vanillaSpecial - 1);
            int safeDiscount = Math.min(identityDiscount, maxSafeDiscount);
            int newSpecial = vanillaSpecial - safeDiscount;
            if (currentSpecial != newSpecial) {
                offer.method_19273(newSpecial);
            }
            // Stores the written price and the discount so the next call in this session can undo
            // it. Example: {-2, 2} on a later call recovers 0 and writes -2 again, or nothing when
            // it is unchanged.
            if (safeDiscount > 0) {
                APPLIED_IDENTITY_DISCOUNTS.put(offer, new int[] {newSpecial, safeDiscount});
            } else {
                APPLIED_IDENTITY_DISCOUNTS.remove(offer);
            }
        }
    }

    /**
     * After this, the next applyTradeDiscounts treats the offers' current special prices as the
     * vanilla ones.
     */
    public static void endTradeSession(class_1646 villager) {
        DISCOUNTED_TRADE_SESSIONS.remove(villager);
    }

    public static String debugTrade(class_3218 world, class_1646 villager, class_3222 player) {
        int effectiveTrust = effectiveTrust(world, villager, player);
        TrustTier tier = TrustTier.fromTrust(effectiveTrust);
        int discount = identityDiscountFor(villager, player, tier);
        return "tradeTrust effective=" + effectiveTrust
                + ", identityDiscount=" + discount
                + ", hasCustomer=" + villager.method_18009();
    }

    public static int cleanupTemporaryCooldowns(long now) {
        int removed = 0;
        Iterator<Map.Entry<UUID, Map<UUID, Long>>> villagerIterator = ATTACK_TRUST_COOLDOWNS.entrySet().iterator();
        while (villagerIterator.hasNext()) {
            Map<UUID, Long> byPlayer = villagerIterator.next().getValue();
            Iterator<Map.Entry<UUID, Long>> playerIterator = byPlayer.entrySet().iterator();
            while (playerIterator.hasNext()) {
                long last = playerIterator.next().getValue();
                // Entries older than 160 * 20 = 3200 ticks go, well past the 160-tick window, so
                // pruning never lets a penalty through early. Returns the number of player entries
                // removed, and villagers left with none are dropped.
                if (now - last > ATTACK_TRUST_COOLDOWN_TICKS * 20L) {
                    playerIterator.remove();
                    removed++;
                }
            }
            if (byPlayer.isEmpty()) {
                villagerIterator.remove();
            }
        }
        return removed;
    }

    private static void rewardDefense(class_3218 world, VillageIdentityState villageState, VillageKey key,
                                      VillageBehaviorProfile profile, class_3222 player, long now) {
        // Village defense rewards have their own per-player, per-village cooldown in
        // VillageIdentityState.
        if (!villageState.canRunEvent(key, player.method_5667(), "defense", now, VILLAGE_DEFENSE_COOLDOWN_TICKS)) {
            return;
        }

        // Example: a spread weight of 0.5 gives round(1.5) = 2; a weight of 0.1 gives round(0.3) =
        // 0, raised to 1.
        int gain = Math.max(1, Math.round(3.0F * profile.communitySpreadWeight()));
        villageState.adjustTrust(key, player.method_5667(), gain);
    }

    private static VillageKey parsedKey(String value) {
        if (PARSED_KEY_CACHE.containsKey(value)) {
            return PARSED_KEY_CACHE.get(value);
        }
        VillageKey parsed = VillageKey.parse(value);
        // The whole cache is dropped once it holds more than 2048 entries, so it peaks at 2049
        // before the next new key clears it.
        if (PARSED_KEY_CACHE.size() > 2_048) {
            PARSED_KEY_CACHE.clear();
        }
        PARSED_KEY_CACHE.put(value, parsed);
        return parsed;
    }

    private static int identityDiscountFor(class_1646 villager, class_3222 player, TrustTier tier) {
        return switch (tier) {
            case CHERISHED -> 2;
            case TRUSTED -> 1;
            // Familiar players get 1 only for about a third of villager and player pairs. The pair
            // is fixed by its UUID hashes, so it stays the same across calls, and floorMod keeps
            // the result in 0 to 2 even for negative values.
            case FAMILIAR -> Math.floorMod(villager.method_5667().hashCode() ^ player.method_5667().hashCode(), 3) == 0 ? 1 : 0;
            default -> 0;
        };
    }
}
